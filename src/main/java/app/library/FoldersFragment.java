/*
 * Folder tab of the library pager. Its list is built after layout by a posted DeferredAction.
 * reload requeries the folder paths and reopens the folder index that was open. It collapses that
 * folder first, so the removed rows are counted against the old cursors.
 */
package app.library;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import bn.tazkir.reader.R;

public class FoldersFragment extends bn.tazkir.reader.BaseListFragment {

  @Override
  public void onViewCreated(View v, Bundle savedState) {
    v.post(new DeferredAction(this, v));
  }

  @Override
  public void reload() {
    if (getView() == null) {
      return;
    }
    RecyclerView list = getView().findViewById(R.id.main_list);
    FolderListAdapter adapter = (FolderListAdapter) list.getAdapter();
    // A scan can finish before DeferredAction has built the adapter, which then reads list.db itself.
    if (adapter == null) {
      return;
    }
    // Collapse with the old cursors, requery, then reopen the same index if it still exists.
    // Position 4 is not reopened when only 3 folders remain.
    int position = adapter.expandedPosition;
    if (position != -1) {
      adapter.toggleExpanded(position);
    }
    String dbPath = adapter.activity.getFilesDir().getPath() + "/list.db";
    SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
    adapter.folderCursor = db.rawQuery("select distinct path from data order by path", null);
    adapter.notifyDataSetChanged();
    if (position == -1 || position >= adapter.folderCursor.getCount()) {
      return;
    }
    adapter.toggleExpanded(position);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    return inflater.inflate(R.layout.recycler_view, container, false);
  }
}
