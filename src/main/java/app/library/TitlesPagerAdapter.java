package app.library;

import android.content.Context;

import bn.tazkir.reader.R;

/**
 * Page titles come from R.array.titles.
 */
public class TitlesPagerAdapter extends androidx.fragment.app.p_2 {

  public final String[] titles;

  public TitlesPagerAdapter(androidx.fragment.app.i_2 manager, Context context) {
    super(manager);
    titles = context.getResources().getStringArray(R.array.titles);
  }
}
