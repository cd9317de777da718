/*
 * Backs a filterable search list of file entries, each carrying a folder and a name, with a delete
 * icon on every row. `items` holds all entries and `visibleItems` the current subset that getCount
 * and getView read; SearchFilter builds a new subset from `items` and swaps it in on publish. A
 * delete removes the file, its database row matched by folder and name, and the entry from both
 * lists, then refreshes the view pager's adapter and this one.
 */
package app.library;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import bn.tazkir.reader.MainActivity;
import bn.tazkir.reader.R;

import model.FileEntry;

import java.io.File;
import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter implements Filterable,
		View.OnClickListener, DialogInterface.OnClickListener {
	public final MainActivity activity;
	public ArrayList<FileEntry<String, String>> items;
	public FileEntry<String, String> selectedItem;
	/**
	 * Starts as the same list object as items and becomes a separate copy after the first filter,
	 * which is why a delete removes the entry from both.
	 */
	public ArrayList<FileEntry<String, String>> visibleItems;
	public final SearchFilter searchFilter;

	public SearchResultAdapter(MainActivity activity, ArrayList<FileEntry<String, String>> items) {
		this.activity = activity;
		this.items = items;
		visibleItems = items;
		searchFilter = new SearchFilter();
	}

	public final void deleteSelected() {
		// The file and its database row are both found by the folder and name pair.
		File file = new File(selectedItem.path, selectedItem.name);
		file.delete();
		File filesDir = activity.getFilesDir();
		SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(
				filesDir.getPath() + "/list.db", null,
				SQLiteDatabase.OPEN_READWRITE);
		openDatabase.execSQL("delete from data where path=? and name=?",
				new String[] { selectedItem.path, selectedItem.name });
		openDatabase.close();
		((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()
				.notifyDataSetChanged();
		// Removing from both keeps the filtered view current without rerunning the filter; when
		// both fields hold the same list, the second remove finds nothing and changes nothing.
		items.remove(selectedItem);
		visibleItems.remove(selectedItem);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return visibleItems.size();
	}

	@Override
	public Filter getFilter() {
		return searchFilter;
	}

	@Override
	public Object getItem(int position) {
		// Returns the entry's name rather than the entry itself.
		return visibleItems.get(position).name;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileEntry<String, String> item = visibleItems.get(position);
		// Reuses convertView when given; the listener and tag are set again on every call, so a
		// recycled row's delete icon points at its current entry.
		if (convertView == null)
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_search, parent, false);
		((TextView) convertView.findViewById(R.id.text)).setText(item.name);
		View deleteBtn = convertView.findViewById(R.id.icon);
		deleteBtn.setOnClickListener(this);
		deleteBtn.setTag(item);
		return convertView;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onClick(View v) {
		// The tag set in getView tells which entry's icon was tapped.
		selectedItem = (FileEntry<String, String>) v.getTag();
		// With activity.skipDeleteDialog set, the entry is deleted at once without the confirmation
		// dialog.
		if (activity.skipDeleteDialog) {
			deleteSelected();
		} else {
		    // The dialog shows the file name and uses this adapter as the Delete handler.
		    new AlertDialog.Builder(activity).setTitle("Delete File?").setPositiveButton(R.string.delete,
                    this).setMessage(selectedItem.name).setNegativeButton(R.string.cancel, null).show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		deleteSelected();
		notifyDataSetChanged();
	}

	public class SearchFilter extends Filter {
		/**
		 * Filter runs this on a worker thread and hands the result to publishResults on the UI
		 * thread.
		 */
		@Override
		public FilterResults performFiltering(CharSequence charSequence) {
			ArrayList<FileEntry<String, String>> filtered;
			FilterResults filterResults = new FilterResults();
			// Null or empty text shows every entry, as a new list copied from items.
			if (charSequence == null || charSequence.length() == 0)
				filtered = new ArrayList<>(items);
			else {
				// Case-insensitive prefix match, first on the whole name and then on each piece
				// split at a space, underscore or hyphen; e.g. "gui" matches "user_guide.pdf"
				// through its piece "guide.pdf".
				String keyword = charSequence.toString().toLowerCase();
				int count = items.size();
				filtered = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					FileEntry<String, String> item = items.get(i);
					String name = ((String) item.name).toLowerCase();
					if (name.startsWith(keyword))
						filtered.add(item);
					else {
						// Match the keyword against the start of each word in the name
						String[] split = name.split("[ _-]");
						for (String keyword1 : split) {
							if (keyword1.startsWith(keyword)) {
								filtered.add(item);
								// Stops at the first matching piece so an entry is added only
								// once.
								break;
							}
						}
					}
				}
			}
			filterResults.values = filtered;
			filterResults.count = filtered.size();
			return filterResults;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void publishResults(CharSequence charSequence, FilterResults filterResults) {
			// An empty result invalidates the list instead of only refreshing it.
			visibleItems = (ArrayList<FileEntry<String, String>>) filterResults.values;
			if (filterResults.count > 0)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();
		}
	}
}
