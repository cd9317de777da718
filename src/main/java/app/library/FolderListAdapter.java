/*
 * Shows the library grouped by folder: one row per distinct path in list.db, with the files of at
 * most one expanded folder listed right below it. folderCursor covers the folder paths and
 * childCursor covers the expanded folder's files. expandedPosition (-1 for none) maps each adapter
 * position to one of the two cursors. File rows can open, favourite, share or delete a file;
 * favourite and delete write list.db and then notify the view pager's adapter. Missing thumbnails
 * come from ThumbnailTask and arrive in onThumbnailReady as payload rebinds.
 */
package app.library;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import bn.tazkir.reader.MainActivity;
import bn.tazkir.reader.PDFActivity;
import bn.tazkir.reader.R;

import java.io.File;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter implements ThumbnailTask.ThumbnailCallback, DialogInterface.OnClickListener,
        DialogInterface.OnMultiChoiceClickListener {

  public final MainActivity activity;
  public final LinearLayoutManager layoutManager;
  /**
   * File rows take the positions right after this one. With the folder at 2 holding 4 files,
   * positions 3 to 6 are files, and the next folder sits at position 7.
   */
  public int expandedPosition = -1;
  /**
   * childCursor columns are 0 full path, 1 size, 2 fav and 3 rowid; childCursor is null while no
   * folder is open.
   */
  public Cursor folderCursor, childCursor;
  public TextView titleView;
  /** childCursor row whose Delete opened the dialog; rows bound behind the dialog move the cursor. */
  public int deletePosition;

  @Override
  public void onThumbnailReady(int position, String path) {
    // A folder opened or closed since the task started may have made this position a folder row
    // or another file's row.
    if (getItemViewType(position) != 1) {
      return;
    }
    // Adapter position to file index: subtract the folder row, then one more. Position 5 with the
    // folder at 2 gives file row 2.
    childCursor.moveToPosition(position - expandedPosition - 1);
    if (!path.equals(new File(activity.getCacheDir(), childCursor.getString(0)).getPath())) {
      return;
    }
    // The path goes as the payload, so only the row's icon is rebound, not the whole row.
    notifyItemChanged(position, path);
  }

  @Override
  public int getItemCount() {
    int count = 0;
    if (childCursor != null) {
      count = childCursor.getCount();
    }
    // Row count is the folder count plus the open folder's file count.
    return folderCursor.getCount() + count;
  }

  @Override
  public int getItemViewType(int position) {
    int count = 0;
    if (childCursor != null) {
      count = childCursor.getCount();
    }
    // Type 1 (file) covers positions after the open folder up to its file count; every other
    // position is a folder row. With -1 and no child cursor, count is 0, and no position satisfies
    // both bounds.
    return (position > expandedPosition && position <= expandedPosition + count) ? 1 : 0;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindFileRow((FileViewHolder) holder, position);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
    FileViewHolder vh = (FileViewHolder) holder;
    // A folder row's payload is an animation id from toggleExpanded; a file row's is a thumbnail
    // path from onThumbnailReady. iconView, set only on folder holders, decides which one is read.
    if (payloads.size() == 0) {
      bindFileRow(vh, position);
    } else if (vh.iconView != null) {
      for (Object id : payloads) {
        // Clears the 45-degree static rotation set by bindFileRow, so the animation alone sets the
        // arrow's angle.
        vh.iconView.setRotation(0);
        vh.iconView.setAnimation(AnimationUtils.loadAnimation(activity, (int) id));
      }
    } else {
      for (String path : (List<String>) payloads) {
        Drawable d = Drawable.createFromPath(path);
        // If the thumbnail cannot be decoded, it is skipped and the current icon stays.
        if (d == null) {
          continue;
        }
        d.setColorFilter(activity.darkColorFilter);
        int w = ThumbnailTask.thumbWidth / 3;
        d.setBounds(0, 0, w, d.getIntrinsicHeight() * w / d.getIntrinsicWidth());
        vh.titleView.setCompoundDrawables(d, null, null, null);
      }
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new FileViewHolder(
        LayoutInflater.from(activity).inflate(viewType == 0 ? R.layout.drawer_head : R.layout.file_list, parent, false));
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Moves back to the row that was stored when the dialog opened, before deleting.
    childCursor.moveToPosition(deletePosition);
    deleteSelectedFile();
    // skipDeleteDialog holds the dialog's "Don't ask again" checkbox. Storing the flag makes
    // later deletes skip the dialog.
    if (activity.skipDeleteDialog) {
      SharedPreferences data = activity.getSharedPreferences("a", Context.MODE_PRIVATE);
      data.edit().putBoolean("h", true).apply();
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    // The tick lives only in memory here; it reaches preferences only if Delete is then pressed.
    activity.skipDeleteDialog = isChecked;
  }

  public FolderListAdapter(MainActivity activity, LinearLayoutManager layoutManager) {
    this.activity = activity;
    this.layoutManager = layoutManager;
    String dbPath = activity.getFilesDir().getPath() + "/list.db";
    SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
    // The query is read-only; folder rows are the distinct path values in sorted order.
    folderCursor = db.rawQuery("select distinct path from data order by path", null);
  }

  public final void deleteSelectedFile() {
    // Precondition: childCursor is on the file's row. The row is removed by rowid whatever the
    // file delete returned.
    new File(childCursor.getString(0)).delete();
    String dbPath = activity.getFilesDir().getPath() + "/list.db";
    SQLiteDatabase db =
        SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
    db.execSQL("delete from data where rowid=?", new Object[] {childCursor.getInt(3)});
    db.close();
    ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().notifyDataSetChanged();
  }

  /**
   * Collapses any open folder first, then opens the tapped one unless it was the folder just
   * closed. If the tapped row lies below the open folder, its position is reduced by the removed
   * file rows. With folder 1 open and holding 3 files, the row at 5 becomes folder 2.
   */
  public void toggleExpanded(int position) {
    if (expandedPosition != -1) {
      notifyItemChanged(expandedPosition, R.anim.rotate_back);
      notifyItemRangeRemoved(expandedPosition + 1, childCursor.getCount());
      if (position > expandedPosition) {
        position -= childCursor.getCount();
      }
    }
    // Equal here means the tapped folder was the one already open, so it stays closed.
    if (position == expandedPosition) {
      expandedPosition = -1;
      childCursor = null;
    } else {
      notifyItemChanged(position, R.anim.rotate);
      folderCursor.moveToPosition(position);
      titleView.setText(folderCursor.getString(0));
      String dbPath = activity.getFilesDir().getPath() + "/list.db";
      SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
      String[] selectionArgs = new String[] {folderCursor.getString(0)};
      // The columns must stay in this order, because bindFileRow and the click handlers read them
      // by index.
      childCursor = db.rawQuery("select path||'/'||name,size,fav,rowid from data where path=? order by name", selectionArgs);
      notifyItemRangeInserted(position + 1, childCursor.getCount());
      // Posted 100 ms later with this adapter and the folder's position, after the insert has been
      // queued.
      new Handler(Looper.getMainLooper()).postDelayed(new ScrollRestoreRunnable(this, position), 100);
      expandedPosition = position;
    }
  }

  public void bindFileRow(FileViewHolder vh, int position) {
    if (vh.iconView != null) {
      // The open folder's icon is shown turned 45 degrees, and every other folder's at 0.
      if (position == expandedPosition) {
        vh.iconView.setRotation(45);
      } else {
        vh.iconView.setRotation(0);
      }
      // A folder below the open one sits past its file rows, so the file count is subtracted to
      // reach its folderCursor index.
      if (position > expandedPosition && childCursor != null) {
        position -= childCursor.getCount();
      }
      folderCursor.moveToPosition(position);
      vh.titleView.setText(folderCursor.getString(0));
      return;
    }
    childCursor.moveToPosition(position - expandedPosition - 1);
    File file = new File(childCursor.getString(0));
    vh.sizeView.setText(FileListAdapter.formatSize(childCursor.getInt(1)));
    vh.favButton.setImageResource(
        childCursor.getInt(2) == 0 ? R.drawable.ic_fav : R.drawable.ic_fav_on);
    vh.titleView.setText(file.getName());
    // Cached thumbnails are keyed by full path, as in FileListAdapter.
    File thumbnail = new File(activity.getCacheDir(), file.getPath());
    Drawable d;
    if (thumbnail.exists()) {
      d = Drawable.createFromPath(thumbnail.getPath());
    } else {
      // The task runs on the serial executor, one at a time, and carries this position back to
      // onThumbnailReady. The generic PDF icon shows until then.
      new ThumbnailTask(activity, this, position)
          .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new File[] {file, thumbnail});
      d = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_pdf, null);
    }
    // createFromPath gives null for an unreadable file, which leaves the row without an icon.
    if (d == null) {
      return;
    }
    d.setColorFilter(activity.darkColorFilter);
    int w = ThumbnailTask.thumbWidth / 3;
    // The icon is a third of the thumbnail width, with height kept in proportion. With thumbWidth
    // 300 and a 200×300 image, it is 100×150.
    d.setBounds(0, 0, w, d.getIntrinsicHeight() * w / d.getIntrinsicWidth());
    vh.titleView.setCompoundDrawables(d, null, null, null);
  }

  public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView titleView, sizeView;
    public ImageView iconView, favButton;

    /**
     * The kind of holder is told by layout: only the file layout has a fav view. Folder holders
     * set iconView only, and file holders leave iconView null.
     */
    public FileViewHolder(View page) {
      super(page);
      titleView = page.findViewById(R.id.text);
      page.setOnClickListener(this);
      favButton = page.findViewById(R.id.fav);
      if (favButton == null) {
        iconView = page.findViewById(R.id.icon);
        return;
      }
      sizeView = page.findViewById(R.id.size);
      favButton.setOnClickListener(this);
      page.findViewById(R.id.share).setOnClickListener(this);
      page.findViewById(R.id.delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      int position = getAdapterPosition();
      if (iconView != null) {
        toggleExpanded(position);
        return;
      }
      childCursor.moveToPosition(position - expandedPosition - 1);
      // A view with id book opens the file. fav and share are matched next, and any other clicked
      // view is treated as delete.
      if (v.getId() == R.id.book) {
        activity.startActivity(
            new Intent(activity, PDFActivity.class)
                .setData(Uri.fromFile(new File(childCursor.getString(0)))));
      } else if (v.getId() == R.id.fav) {
        int fav = childCursor.getInt(2) == 0 ? 1 : 0;
        int id = childCursor.getInt(3);
        ((ImageView) v).setImageResource(fav == 0 ? R.drawable.ic_fav : R.drawable.ic_fav_on);
        String dbPath = activity.getFilesDir().getPath() + "/list.db";
        SQLiteDatabase db =
            SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("update data set fav=? where rowid=?", new Object[] {fav, id});
        db.close();
        ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().notifyDataSetChanged();
      } else if (v.getId() == R.id.share) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        // getUriForFile throws if no FileProvider with this authority covers the file.
        Uri path =
            FileProvider.getUriForFile(activity, "bn.tazkir.reader.provider",
                new File(childCursor.getString(0)));
        intent.putExtra(Intent.EXTRA_STREAM, path);
        activity.startActivity(Intent.createChooser(intent, "Share via"));
      } else {
        // With the don't-ask flag set, the file is deleted straight away, without the dialog.
        if (activity.skipDeleteDialog) {
          deleteSelectedFile();
          return;
        }
        deletePosition = childCursor.getPosition();
        new AlertDialog.Builder(activity)
            .setTitle("Delete File?")
            .setPositiveButton("Delete", FolderListAdapter.this)
            .setMultiChoiceItems(new String[] {"Don't ask again"}, null, FolderListAdapter.this)
            // Closing the dialog takes back a tick that Delete did not keep.
            .setOnDismissListener(d -> activity.skipDeleteDialog = activity.getSharedPreferences("a", Context.MODE_PRIVATE).getBoolean("h", false))
            .setNegativeButton("Cancel", null)
            .create()
            .show();
      }
    }
  }
}
