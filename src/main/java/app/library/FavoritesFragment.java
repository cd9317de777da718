/*
 * Lists the files flagged as favourites (fav=1) in the local list.db, ordered by the sort choice
 * saved in preferences, in a RecyclerView through FileListAdapter. onCreateView picks a vertical
 * list or a staggered grid from the activity's flags and then calls loadCursor to build the
 * adapter.
 */
package app.library;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bn.tazkir.reader.BaseListFragment;
import bn.tazkir.reader.MainActivity;
import bn.tazkir.reader.R;

public class FavoritesFragment extends BaseListFragment {
	@Override
	public Cursor loadCursor() {
		// Opened read-only because this method only queries.
		SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(
				getActivity().getFilesDir().getPath() + "/list.db", null, SQLiteDatabase.OPEN_READONLY);
		// The sort choice is stored as a menu item id under key "c" of preferences file "a"; with
		// nothing saved it defaults to name A to Z, and any id not matched below falls through to
		// newest date first.
		int sortCriteria = getActivity().getSharedPreferences("a", 0).getInt("c", R.id.a_z);
		String query;
		// Every query returns the same four columns in the same order (the full path built from
		// folder, slash and file name, then size, the fav flag and rowid) because FileListAdapter
		// reads them by index 0 to 3.
		if (sortCriteria == R.id.a_z)
			query = "select path||'/'||name,size,fav,rowid from data where fav=1 order by name";
		else if (sortCriteria == R.id.z_a)
			query = "select path||'/'||name,size,fav,rowid from data  where fav=1 order by name desc";
		else if (sortCriteria == R.id.small_large)
			query = "select path||'/'||name,size,fav,rowid from data where fav=1 "
					+ " order by size";
		else if (sortCriteria == R.id.large_small)
			query = "select path||'/'||name,size,fav,rowid from data where fav=1 "
					+ " order by size desc";
		else if (sortCriteria == R.id.old_new)
			query = "select path||'/'||name,size,fav,rowid from data where fav=1 "
					+ " order by date";
		else
			query = "select path||'/'||name,size,fav,rowid from data where fav=1 "
					+ " order by date desc";
		return openDatabase.rawQuery(query, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						   Bundle savedInstanceState) {
		RecyclerView recyclerView = (RecyclerView) inflater.inflate(
				R.layout.recycler_view, container, false);
		MainActivity activity = (MainActivity) inflater.getContext();
		// listView true gets the vertical linear manager and false the staggered grid of
		// columnCount columns. FileListAdapter chooses its row layout from the same flag.
		if (activity.listView)
			recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayout.VERTICAL, false));
		else
			recyclerView.setLayoutManager(
					new StaggeredGridLayoutManager(activity.columnCount,
							StaggeredGridLayoutManager.VERTICAL));
		// loadCursor runs on each view creation, so a recreated view reflects the current
		// favourites and sort order.
		recyclerView.setAdapter(new FileListAdapter(activity, loadCursor()));
		return recyclerView;
	}
}
