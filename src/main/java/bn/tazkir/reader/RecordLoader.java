/*
 * Background thread that reads a cursor whose column 0 is a full path. It splits each path into
 * directory and file name, then posts the collected FileEntry list to the main thread inside a
 * SearchUpdateTask.
 */
package bn.tazkir.reader;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import model.FileEntry;
import app.library.SearchUpdateTask;

public class RecordLoader extends Thread {
	public interface LoadListener {
	};

	public final LoadListener listener;
	public final Cursor cursor;

	public RecordLoader(LoadListener listener, Cursor cursor) {
		this.listener = listener;
		this.cursor = cursor;
	}

	@Override
	public void run() {
		ArrayList<FileEntry> records = new ArrayList<>();
		// Reading starts from the cursor's current position.
		while (cursor.moveToNext()) {
			String name = cursor.getString(0);
			int separator = name.lastIndexOf('/');
			// For "/sdcard/a.pdf" the separator is 7, giving directory "/sdcard" and name "a.pdf".
			records.add(new FileEntry(name.substring(0, separator), name.substring(separator + 1)));
		}
		new Handler(Looper.getMainLooper()).post(new SearchUpdateTask(this, records));
	}
}
