/*
 * Backs the library tabs: the page count and titles come from R.array.titles, and getItem builds a
 * new fragment for each position. Positions 3 and above all give a FavoritesFragment.
 */
package app.library;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import bn.tazkir.reader.BaseListFragment;
import bn.tazkir.reader.R;

public class TitlesPagerAdapter extends FragmentPagerAdapter {

  public final String[] titles;
  public final FragmentManager manager;

  public TitlesPagerAdapter(FragmentManager manager, Context context) {
    super(manager);
    this.manager = manager;
    titles = context.getResources().getStringArray(R.array.titles);
  }

  @Override
  public int getCount() {
    return titles.length;
  }

  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        return new bn.tazkir.reader.FileListFragment();
      case 1:
        return new FoldersFragment();
      case 2:
        return new RecentFilesFragment();
      default:
        return new FavoritesFragment();
    }
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles[position];
  }

  /**
   * A sort choice, the view toggle, a scan, a favourite or a delete changed list.db: every live
   * page requeries it.
   */
  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    // Every fragment the manager holds must be a BaseListFragment or the cast throws; each one
    // reloads its own list.
    for (Fragment page : manager.getFragments()) {
      ((BaseListFragment) page).reload();
    }
  }
}
