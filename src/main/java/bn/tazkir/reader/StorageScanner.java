/*
 * Finds storage roots when constructed and, when run, records every .pdf file under them in a
 * fresh temp.db. On API 19 and above the roots come from external storage and
 * getExternalFilesDirs. Older versions instead parse the output of the mount command. After
 * committing, run posts a DeferredUiAction for the activity to the main thread. dataDir is static,
 * set by the constructor and cleared at the end of run, so run relies on a prior construction.
 */
package bn.tazkir.reader;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;

import app.library.DeferredUiAction;

public class StorageScanner extends Thread {
	public interface ScanListener {
	};

	/**
	 * A set, so a root found by more than one route is scanned once.
	 */
	public final HashSet<String> roots = new HashSet<>();
	public static String dataDir;
	public final ScanListener listener;

	public StorageScanner(MainActivity activity) {
		dataDir = activity.getFilesDir().getPath();
		roots.add(Environment.getExternalStorageDirectory().getPath());
		if (Build.VERSION.SDK_INT >= 19) {
			File[] dirs = activity.getExternalFilesDirs(null);
			if (dirs != null)
				for (File dir : dirs) {
					String path = dir.getPath();
					// "/storage/1234-5678/Android/data/pkg/files" is cut back to
					// "/storage/1234-5678".
					int androidDir = path.indexOf("/Android/");
					if (androidDir == -1)
						roots.add(path);
					else
						roots.add(path.substring(0, androidDir));
				}
		} else {
			StringBuilder builder = new StringBuilder();
			try {
				Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
				InputStream stream = process.getInputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = stream.read(buffer)) != -1)
					builder.append(new String(buffer, 0, read));
				stream.close();
				// Waiting only after the output is drained, so a full pipe cannot block the child.
				process.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Keeps lines without "asec" that mention vold, one of the listed filesystems, and rw.
			// From those, every token starting with '/' and not containing "vold" is added as a
			// root.
			String[] lines = builder.toString().split("\n");
			for (String line : lines)
				if (!line.toLowerCase().contains("asec"))
					if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*"))
						for (String part : line.split(" "))
							if (part.startsWith("/") && !part.toLowerCase().contains("vold"))
								roots.add(part);
		}
		listener = activity;
	}

	/**
	 * Recurses depth-first. Directories whose listing returns null are skipped, and the ".pdf"
	 * match is case-sensitive.
	 */
	public final void scanDirectory(File dir, SQLiteDatabase db) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				scanDirectory(file, db);
			else if (file.getPath().endsWith(".pdf"))
				db.execSQL("insert into t values(?,?,?,?)",
						new Object[] { dir.getPath(), file.getName(), file.length(), file.lastModified() });
		}
	}

	@Override
	public void run() {
		// The table is created fresh each run, so an old file would make create table fail.
		File dbFile = new File(dataDir + "/temp.db");
		if (dbFile.exists())
			dbFile.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile.getPath(), null);
		// All inserts from every root share one transaction, committed only after the last root.
		db.execSQL("begin transaction");
		db.execSQL("create table t(a TEXT,b TEXT,c integer,d integer)");
		for (String root : roots)
			scanDirectory(new File(root), db);
		db.execSQL("commit");
		db.close();
		new Handler(Looper.getMainLooper()).post(new DeferredUiAction(listener));
		dataDir = null;
	}
}
