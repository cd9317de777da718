/*
 * Base fragment that refreshes a RecyclerView list. reload reads the hosting MainActivity's
 * listView flag and columnCount, fixes the layout manager, and gives the existing adapter the
 * cursor returned by loadCursor, which subclasses override. Only FileListFragment instances also
 * start a RecordLoader over that same cursor.
 */
package bn.tazkir.reader;

import android.database.Cursor;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.library.FileListAdapter;

public class BaseListFragment extends Fragment {
	/**
	 * Does nothing without a view; otherwise swaps the layout manager only when its type disagrees
	 * with listView, then rebinds a fresh cursor.
	 */
	public void reload() {
		View view = getView();
		if (view == null)
			return;
		MainActivity context = (MainActivity) view.getContext();
		RecyclerView recyclerView = view.findViewById(R.id.main_list);
		if (context.listView && recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager)
			recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
		if (!context.listView && recyclerView.getLayoutManager() instanceof LinearLayoutManager)
			recyclerView.setLayoutManager(new StaggeredGridLayoutManager(context.columnCount, RecyclerView.VERTICAL));
		FileListAdapter adapter = (FileListAdapter) recyclerView.getAdapter();
		Cursor cursor = loadCursor();
		adapter.cursor = cursor;
		adapter.notifyDataSetChanged();
		// The loader reads the cursor the adapter now holds, on its own thread, moving it forward
		// as it goes.
		if (this instanceof FileListFragment)
			new RecordLoader(context, cursor).start();
	}

	/**
	 * Hook for subclasses; the base returns null, so reload on a plain BaseListFragment hands the
	 * adapter no cursor.
	 */
	public Cursor loadCursor() {
		return null;
	}
}
