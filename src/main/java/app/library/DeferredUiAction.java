/*
 * Runs one of three deferred UI jobs, picked by the constructor: opening an InstantCompleteView's
 * drop-down, merging a finished storage scan into list.db, or hiding a ScrollHandleView. The scan
 * merge rebuilds the data table from table t, using temp.db attached as db2. It then deletes
 * temp.db and tells the view pager's adapter that the data changed.
 */
package app.library;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import bn.tazkir.reader.InstantCompleteView;
import bn.tazkir.reader.MainActivity;
import bn.tazkir.reader.R;

import java.io.File;

import pdfscroll.ScrollHandleView;

public final class DeferredUiAction implements Runnable {

  public final int kind;
  public final Object target;

  public DeferredUiAction(InstantCompleteView target) {
    kind = 0;
    this.target = target;
  }

  public DeferredUiAction(bn.tazkir.reader.StorageScanner.ScanListener target) {
    kind = 1;
    this.target = target;
  }

  public DeferredUiAction(ScrollHandleView target) {
    kind = 2;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        ((InstantCompleteView) target).showDropDown();
        break;
      case 1:
        bn.tazkir.reader.StorageScanner.ScanListener scanListener =
            (bn.tazkir.reader.StorageScanner.ScanListener) target;
        // The scan listener must be the MainActivity itself; the cast throws otherwise.
        MainActivity activity = (MainActivity) scanListener;
        File temp = new File(activity.getFilesDir(), "/temp.db");
        String dbPath = activity.getFilesDir().getPath() + "/list.db";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("ATTACH DATABASE ? AS db2", new String[] {temp.getPath()});
        // Create, copy, drop and rename share one transaction, so a failure before commit keeps
        // the old data table. VACUUM follows the commit because SQLite rejects VACUUM inside a
        // transaction.
        db.execSQL("begin transaction");
        db.execSQL("create table data2(path TEXT,name TEXT,size integer,date integer,time integer,fav integer)");
        // the left outer join carries over time and fav for files already in the list
        db.execSQL("insert into data2 select a,b,c,d,time,fav from t left outer join data on path=a and name=b");
        db.execSQL("drop table data");
        db.execSQL("alter table data2 rename to data");
        db.execSQL("commit");
        db.execSQL("Vacuum");
        db.close();
        temp.delete();
        ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().notifyDataSetChanged();
        break;
      // Any kind other than 0 or 1 hides the handle; INVISIBLE keeps its layout space, unlike
      // GONE.
      default: ((ScrollHandleView) target).setVisibility(View.INVISIBLE);
    }
  }
}
