/*
 * Shows the PDF records stored in list.db in the app's files directory, ordered by a saved sort
 * choice. onCreateView picks a linear or staggered-grid layout from the activity's listView flag,
 * backs a FileListAdapter with the cursor from loadCursor, and starts a RecordLoader over that
 * same cursor.
 */
package bn.tazkir.reader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.library.FileListAdapter;

public class FileListFragment extends BaseListFragment {
	@Override
	public Cursor loadCursor() {
		Context context = getContext();
		// Opened read-only, because this fragment only queries the table.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getFilesDir().getPath() + "/list.db", null,
				SQLiteDatabase.OPEN_READONLY);
		// Sort id from preference "c" in file "a", falling back to R.id.a_z.
		int sort = context.getSharedPreferences("a", Context.MODE_PRIVATE).getInt("c", R.id.a_z);
		// Each of the first five ids maps to a column and direction; any other value, including an
		// unknown id, ends as "date desc".
		String order = sort == R.id.a_z ? "name" : sort == R.id.z_a ? "name desc" : sort == R.id.small_large
				? "size" : sort == R.id.large_small ? "size desc" : sort == R.id.old_new ? "date" : "date desc";
		// order only ever holds one of the fixed strings above. Column 0 joins directory and name
		// with '/', which RecordLoader splits again.
		return db.rawQuery("select path||'/'||name,size,fav,rowid from data order by " + order, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainActivity context = (MainActivity) inflater.getContext();
		RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.recycler_view, container, false);
		if (context.listView)
			recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
		else
			recyclerView.setLayoutManager(new StaggeredGridLayoutManager(context.columnCount, RecyclerView.VERTICAL));
		Cursor cursor = loadCursor();
		recyclerView.setAdapter(new FileListAdapter(context, cursor));
		RecordLoader loader = new RecordLoader(context, cursor);
		loader.start();
		return recyclerView;
	}
}
