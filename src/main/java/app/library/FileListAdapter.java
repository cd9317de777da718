/*
 * Binds rows of a cursor over the data table (full path, size, fav flag, rowid) to list rows or
 * grid cards that show name, size, favourite state and a thumbnail. A missing thumbnail is
 * rendered by ThumbnailTask on a serial executor, and its callback rebinds just that row with the
 * image path as payload. Row buttons open, favourite, share or delete the file. Deletes and
 * favourite changes write list.db and refresh the view pager's adapter rather than requerying this
 * cursor. Delete can pass through a confirmation dialog whose button and checkbox handlers are
 * this adapter.
 */
package app.library;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import bn.tazkir.reader.MainActivity;
import bn.tazkir.reader.PDFActivity;
import bn.tazkir.reader.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class FileListAdapter extends RecyclerView.Adapter implements
		ThumbnailTask.ThumbnailCallback, DialogInterface.OnClickListener,
		DialogInterface.OnMultiChoiceClickListener {
	public MainActivity activity;
	/**
	 * Binding and click handling share this cursor, and each repositions it with moveToPosition
	 * before reading, so no code may rely on where it was left.
	 */
	public Cursor cursor;
	/** Row whose Delete opened the dialog; rows bound behind the dialog move the cursor. */
	public int deletePosition;

	public FileListAdapter(MainActivity activity, Cursor cursor) {
		this.activity = activity;
		this.cursor = cursor;
	}

	/**
	 * Shifting right by 10 gives whole KB, truncated; below 1024 KB it prints KB, otherwise MB
	 * with two, one or no decimals as the size grows, e.g. 5,000,000 bytes gives 4882 KB and then
	 * "4.77 MB".
	 */
	public static String formatSize(long j) {
		int i = (int) (j >> 10);
		if (i < 1024) {
			return String.format(Locale.US, "%d KB", i);
		}
		float f = i / 1024f;
		if (f < 10) {
			return String.format(Locale.US, "%.2f MB", f);
		}
		if (f < 100) {
			return String.format(Locale.US, "%.1f MB", f);
		}
		return String.format(Locale.US, "%d MB", (int) f);
	}

	@Override
	public void onThumbnailReady(int pageIndex, String path) {
		// pageIndex is the row's adapter position at bind time; passing the path as payload routes
		// to the three-argument onBindViewHolder, which swaps only the drawable.
		notifyItemRangeChanged(pageIndex, 1, path);
	}

	@Override
	public int getItemCount() {
		return cursor.getCount();
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 selects the file_list layout and type 0 the file_grid layout in
		// onCreateViewHolder.
		return activity.listView ? 1 : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((FileViewHolder) holder, position);
	}

	// A payload carries the path of a freshly rendered thumbnail
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List list) {
		FileViewHolder vh = (FileViewHolder) holder;
		// An empty payload list means a full bind.
		if (list.size() == 0)
			bindItem(vh, position);
		else {
			Drawable thumb = Drawable.createFromPath((String) list.get(0));
			if (thumb != null) {
				thumb.setColorFilter(activity.darkColorFilter);
				// List rows use a third of the thumbnail width on the left of the name, and grid
				// cards the full width above it; the height keeps the aspect ratio, e.g. a 600x800
				// image at width 120 becomes 120x160.
				if (activity.listView) {
					int thumbWidth = ThumbnailTask.thumbWidth / 3;
					thumb.setBounds(0, 0, thumbWidth,
							thumb.getIntrinsicHeight() * thumbWidth / thumb.getIntrinsicWidth());
					vh.nameView.setCompoundDrawables(thumb, null, null, null);
				} else {
					int thumbWidth = ThumbnailTask.thumbWidth;
					thumb.setBounds(0, 0, thumbWidth,
							thumb.getIntrinsicHeight() * thumbWidth / thumb.getIntrinsicWidth());
					vh.nameView.setCompoundDrawables(null, thumb, null, null);
				}
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new FileViewHolder(LayoutInflater.from(activity).inflate(
				viewType == 1 ? R.layout.file_list : R.layout.file_grid, parent, false));
	}

	/**
	 * Acts on the cursor's current row, so callers must position it first. Deletes the file and
	 * its row by rowid, then calls the pager adapter's notifyDataSetChanged().
	 */
	public final void deleteCurrent() {
		// Column 0 holds the full path built by the query.
		new File(cursor.getString(0)).delete();
		SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(
				activity.getFilesDir().getPath() + "/list.db", null,
				SQLiteDatabase.OPEN_READWRITE);
		// Deleting by rowid from column 3 removes exactly this row.
		openDatabase.execSQL("delete from data where rowid=?",
				new Object[]{cursor.getInt(3)});
		openDatabase.close();
		((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()
				.notifyDataSetChanged();
	}

	public void bindItem(FileViewHolder vh, int position) {
		// Moves the shared cursor to this row before reading columns 0 to 2.
		cursor.moveToPosition(position);
		File file = new File(cursor.getString(0));
		vh.sizeView.setText(formatSize(cursor.getInt(1)));
		// A fav value of 0 shows the empty icon, and any other value the filled one.
		vh.favIcon.setImageResource(
				cursor.getInt(2) == 0 ? R.drawable.ic_fav : R.drawable.ic_fav_on);
		vh.nameView.setText(file.getName());
		Drawable thumb;
		// Cache file mirrors the PDF's full path, so same-named files in other folders keep their own.
		File thumbFile = new File(activity.getCacheDir(), file.getPath());
		if (thumbFile.exists()) {
			thumb = Drawable.createFromPath(thumbFile.getPath());
		} else {
			// Each bind that finds no cache file starts a render task, queued one at a time on the
			// serial executor, and the generic PDF icon shows until onThumbnailReady rebinds the
			// row.
			new ThumbnailTask(activity, this, position).executeOnExecutor(
					AsyncTask.SERIAL_EXECUTOR, new File[]{file, thumbFile});
			thumb = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_pdf, null);
		}
		// Nothing is drawn when the drawable cannot be created.
		if (thumb == null)
			return;
		thumb.setColorFilter(activity.darkColorFilter);
		// Same sizing as the payload bind: a third of the width on the left for lists, the full
		// width on top for grids.
		if (activity.listView) {
			int thumbWidth = ThumbnailTask.thumbWidth / 3;
			thumb.setBounds(0, 0, thumbWidth,
					thumb.getIntrinsicHeight() * thumbWidth / thumb.getIntrinsicWidth());
			vh.nameView.setCompoundDrawables(thumb, null, null, null);
		} else {
			int thumbWidth = ThumbnailTask.thumbWidth;
			thumb.setBounds(0, 0, thumbWidth,
					thumb.getIntrinsicHeight() * thumbWidth / thumb.getIntrinsicWidth());
			vh.nameView.setCompoundDrawables(null, thumb, null, null);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// deleteCurrent reads the path and rowid from the cursor's current row, so the row saved
		// when the dialog opened is restored first.
		cursor.moveToPosition(deletePosition);
		deleteCurrent();
		// Stores preference "h" in "a" only when the dialog's checkbox left skipDeleteDialog set.
		if (activity.skipDeleteDialog) {
			activity.getSharedPreferences("a", 0).edit().putBoolean("h", true).apply();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// The "Don't ask again" checkbox sets skipDeleteDialog, which makes later deletes skip the
		// dialog.
		activity.skipDeleteDialog = isChecked;
	}

	public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView nameView;
		public TextView sizeView;
		public ImageView favIcon;

		public FileViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.text);
			sizeView = itemView.findViewById(R.id.size);
			itemView.setOnClickListener(this);
			itemView.findViewById(R.id.share).setOnClickListener(this);
			itemView.findViewById(R.id.delete).setOnClickListener(this);
			favIcon = itemView.findViewById(R.id.fav);
			favIcon.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// Every button shares this handler: the cursor is set to the clicked row first and the
			// view id picks the action, and ids other than book, fav and share reach the delete
			// branch.
			cursor.moveToPosition(getAdapterPosition());
			if (view.getId() == R.id.book) {
				activity.startActivity(new Intent(activity, PDFActivity.class)
						.setData(Uri.fromFile(new File(cursor.getString(0)))));
			} else if (view.getId() == R.id.fav) {
				// Toggles the flag, so 0 becomes 1 and any other value becomes 0; the icon is set
				// here at once because this cursor is not requeried.
				int fav = cursor.getInt(2) == 0 ? 1 : 0;
				int rowId = cursor.getInt(3);
				((ImageView) view).setImageResource(fav == 0 ? R.drawable.ic_fav : R.drawable.ic_fav_on);
				SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(
						activity.getFilesDir().getPath() + "/list.db", null,
						SQLiteDatabase.OPEN_READWRITE);
				openDatabase.execSQL("update data set fav=? where rowid=?",
						new Object[]{fav, rowId});
				openDatabase.close();
				((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()
						.notifyDataSetChanged();
			} else if (view.getId() == R.id.share) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("application/pdf");
				MainActivity activity = FileListAdapter.this.activity;
				File file = new File(cursor.getString(0));
				// FileProvider turns the file into a content URI for the receiving app and throws
				// IllegalArgumentException when the file is outside the provider's configured
				// paths.
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
						"bn.tazkir.reader.provider", file));
				activity.startActivity(Intent.createChooser(intent, "Share via"));
			} else {
				// With skipDeleteDialog set, the current row is deleted at once; otherwise its
				// position is kept for the dialog's Delete handler.
				if (activity.skipDeleteDialog) {
					deleteCurrent();
				} else {
					deletePosition = cursor.getPosition();
					// This adapter handles both Delete, through the two-argument onClick, and the
					// checkbox, through the three-argument onClick.
					new AlertDialog.Builder(FileListAdapter.this.activity)
							.setTitle("Delete File?")
							.setPositiveButton("Delete", FileListAdapter.this)
							.setMultiChoiceItems(new String[]{"Don't ask again"}, null,
									FileListAdapter.this)
							// Closing the dialog takes back a tick that Delete did not keep.
							.setOnDismissListener(d -> activity.skipDeleteDialog = activity.getSharedPreferences("a", 0).getBoolean("h", false))
							.setNegativeButton("Cancel", null).show();
				}
			}
		}
	}
}
