/*
 * Runs one of two jobs, picked by the constructor. Kind 0 delivers a list of titles from a
 * RecordLoader to the MainActivity's search box. It either replaces the items of the existing
 * SearchResultAdapter or installs a new adapter with the activity as item click listener. Kind 1
 * logs a page render failure from a RenderHandler, with the page number and its cause.
 */
package app.library;

import android.util.Log;

import bn.tazkir.reader.InstantCompleteView;
import bn.tazkir.reader.MainActivity;
import bn.tazkir.reader.R;

import java.util.ArrayList;

import pdferror.PageRenderException;
import pdfrender.RenderHandler;

public final class SearchUpdateTask implements Runnable {

  public final int kind;
  public final Object target;
  public final Object argument;

  public SearchUpdateTask(bn.tazkir.reader.RecordLoader target, ArrayList argument) {
    kind = 0;
    this.target = target;
    this.argument = argument;
  }

  public SearchUpdateTask(RenderHandler target, PageRenderException argument) {
    kind = 1;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        bn.tazkir.reader.RecordLoader recordLoader = (bn.tazkir.reader.RecordLoader) target;
        ArrayList titles = (ArrayList) argument;
        // recordLoader.listener must be the MainActivity hosting R.id.search.
        MainActivity activity = (MainActivity) recordLoader.listener;
        InstantCompleteView searchView = activity.findViewById(R.id.search);
        SearchResultAdapter adapter = (SearchResultAdapter) searchView.getAdapter();
        if (adapter != null) {
          // When an adapter already exists, only its items field is swapped for the new list.
          adapter.items = titles;
        } else {
          // The activity is registered as the click listener only here, when the first adapter is
          // installed.
          searchView.setAdapter(new SearchResultAdapter(activity, titles));
          searchView.setOnItemClickListener(activity);
        }
        break;
      default:
        PageRenderException pageFragment = (PageRenderException) argument;
        // Any kind other than 0 is treated as a render failure, and its cause is passed to the log
        // as the throwable.
        Log.e("PDFView", "Cannot open page " + pageFragment.page, pageFragment.getCause());
    }
  }
}
