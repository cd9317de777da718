package app.library;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bn.tazkir.reader.MainActivity;
import bn.tazkir.reader.R;

public class RecentFilesFragment extends bn.tazkir.reader.BaseListFragment {

  @Override
  public void onResume() {
    super.onResume();
    reload();
  }

  @Override
  public Cursor loadCursor() {
    String dbPath = getContext().getFilesDir().getPath() + "/list.db";
    SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
    // The 10 most recently opened files, newest first. Rows with time 0 or NULL are excluded.
    // Columns match FolderListAdapter's file query.
    return db.rawQuery("select path||'/'||name,size,fav,rowid from data where time!=0 order by time desc limit 10", null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    MainActivity activity = (MainActivity) inflater.getContext();
    RecyclerView list = (RecyclerView) inflater.inflate(R.layout.recycler_view, container, false);
    // listView true gives the single-column list, and false gives a staggered grid with
    // columnCount columns.
    if (activity.listView) {
      list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
    } else {
      list.setLayoutManager(new StaggeredGridLayoutManager(activity.columnCount, RecyclerView.VERTICAL));
    }
    list.setAdapter(new FileListAdapter(activity, loadCursor()));
    return list;
  }
}
