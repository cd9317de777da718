/*
 * Exercises the rows of the file list under Robolectric on a 2000dp-tall screen: opening,
 * starring, sharing and deleting a file, the size label that shows before an asynchronous
 * thumbnail, and the size format. PDFs are written with Fixtures before the activity starts, so
 * the start-up scan finds them. Rows are read from the view of the attached fragment whose class
 * matches exactly, after the main looper has idled. Favourite state is read straight from the
 * app's list.db.
 */
package bn.tazkir.reader;

import static app.library.FileListAdapter.formatSize;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.library.FavoritesFragment;
import app.library.ThumbnailTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FileRowsTest {
	MainActivity a;

	RecyclerView list(Class<?> c) {
		// Idles first so pending adapter updates are bound before a fragment's view is read.
		Fixtures.idle();
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f.getClass() == c)
				return (RecyclerView) f.getView();
		return null;
	}

	<T extends View> T row(int i, int id) {
		return list(FileListFragment.class).getChildAt(i).findViewById(id);
	}

	String names(RecyclerView l) {
		String s = "";
		for (int i = 0; i < l.getChildCount(); i++)
			s += ((TextView) l.getChildAt(i).findViewById(R.id.text)).getText() + ",";
		return s;
	}

	String favs() {
		// group_concat over the ordered names gives, for example, "a.pdf,b.pdf", or null when no
		// row has fav=1.
		return DatabaseUtils.stringForQuery(SQLiteDatabase.openDatabase(a.getFilesDir() + "/list.db", null, 0),
				"select group_concat(name) from (select name from data where fav=1 order by name)", null);
	}

	int icon(int i) {
		// Index 1 of getCompoundDrawables is the top drawable, where the row shows its icon or
		// thumbnail.
		return shadowOf(((TextView) row(i, R.id.text)).getCompoundDrawables()[1]).getCreatedFromResId();
	}

	@Test
	public void tapOpensViewer() throws Exception {
		File f = Fixtures.writePdf("a.pdf", 1, false);
		a = Fixtures.start();
		row(0, R.id.book).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		// Tapping the book opens PDFActivity with the file's file URI as data.
		assertEquals(PDFActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Uri.fromFile(f), i.getData());
	}

	@Test
	public void starFlipsFavouriteAndFavouritesPageListsStarred() throws Exception {
		for (String n : new String[] { "a", "b", "c" })
			Fixtures.writePdf(n + ".pdf", 1, false);
		a = Fixtures.start();
		String[] want = { "a.pdf", "a.pdf,b.pdf", "a.pdf,b.pdf,c.pdf", "b.pdf,c.pdf" };
		// Stars rows 0, 1, 2 and then row 0 again. The first three clicks turn favourites on one
		// by one, and the fourth turns a.pdf off, leaving "b.pdf,c.pdf".
		for (int i = 0; i < 4; i++) {
			ImageView star = row(i % 3, R.id.fav);
			star.performClick();
			assertEquals(i < 3 ? R.drawable.ic_fav_on : R.drawable.ic_fav, shadowOf(star.getDrawable()).getCreatedFromResId());
			assertEquals(want[i], favs());
		}
		((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(3);
		assertEquals("b.pdf,c.pdf,", names(list(FavoritesFragment.class)));
	}

	@Test
	public void shareSendsContentUri() throws Exception {
		// The file is written in subfolder d, below the storage root.
		File f = Fixtures.writePdf("d/a.pdf", 1, false);
		a = Fixtures.start();
		row(0, R.id.share).performClick();
		Intent c = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		Intent s = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, s.getAction());
		Uri u = s.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared stream is a content URI under the app's provider authority, and reading it
		// yields the file's full length.
		assertEquals("bn.tazkir.reader.provider", u.getAuthority());
		assertEquals(f.length(), a.getContentResolver().openInputStream(u).available());
	}

	AlertDialog deleteRow() {
		row(0, R.id.delete).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Null when the click showed no dialog and the row was deleted at once.
		return d.isShowing() ? d : null;
	}

	@Test
	public void deleteAsksUnlessToldNotTo() throws Exception {
		File f = Fixtures.writePdf("a.pdf", 1, false), g = Fixtures.writePdf("b.pdf", 1, false);
		a = Fixtures.start();
		AlertDialog d = deleteRow();
		// The title and the dialog's single list item are joined, so both texts are checked in one
		// assertion.
		assertEquals("Delete File?Don't ask again", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
				+ "" + d.getListView().getAdapter().getItem(0));
		d.getListView().performItemClick(null, 0, 0);
		// Ticking "Don't ask again" and then cancelling keeps the file and both rows. The next
		// delete still asks, so the tick was not saved.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, list(FileListFragment.class).getChildCount());
		assertTrue(f.exists());
		d = deleteRow();
		d.getListView().performItemClick(null, 0, 0);
		// Rebinding row 1 before confirming; the result shows the dialog still deletes the row it
		// was opened for, a.pdf.
		list(FileListFragment.class).getAdapter().notifyItemChanged(1);
		Fixtures.idle();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("b.pdf,", names(list(FileListFragment.class)));
		assertFalse(f.exists());
		// Confirming with the box ticked stores true under key h in preferences a.
		assertTrue(a.getSharedPreferences("a", 0).getBoolean("h", false));
		// From then on the delete button removes the file without a dialog: b.pdf goes and the
		// list empties.
		assertNull(deleteRow());
		assertFalse(g.exists());
		assertEquals(0, list(FileListFragment.class).getChildCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowShowsSizeThenThumbnail() throws Exception {
		File f = Fixtures.writePdf("a.pdf", 2, false);
		// 0.pdf holds no PDF data and sorts before a.pdf, so it takes row 0 and the real two-page
		// file is row 1.
		Files.write(new File(f.getParent(), "0.pdf").toPath(), "not a pdf".getBytes());
		CountDownLatch gate = new CountDownLatch(1);
		// Blocks the serial executor until the gate opens, so the size and the default icon are
		// checked before tasks queued behind it on that executor can run.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });
		a = Fixtures.start();
		TextView t = row(1, R.id.text);
		assertEquals(formatSize(f.length()), ((TextView) row(1, R.id.size)).getText());
		assertEquals(R.drawable.ic_pdf, icon(1));
		gate.countDown();
		int w = ThumbnailTask.thumbWidth;
		Fixtures.idleUntil(() -> ((BitmapDrawable) t.getCompoundDrawables()[1]).getBitmap().getWidth() == w);
		File cache = new File(a.getCacheDir(), f.getPath());
		// No open descriptor of this process may still point at the cached thumbnail file.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(cache.getCanonicalPath(), fd.getCanonicalPath());
		Bitmap b = BitmapFactory.decodeFile(cache.getPath());
		// The cached bitmap keeps the page's shape. PDFBox's default page is 612 by 792 points, so
		// width w gives height w*792/612 with integer division.
		assertEquals(w + "x" + w * 792 / 612, b.getWidth() + "x" + b.getHeight());
		int[] px = new int[w * b.getHeight()];
		b.getPixels(px, 0, w, 0, 0, w, b.getHeight());
		// Once the pixel values are sorted, the red channel of the first and last values shows
		// that the thumbnail holds both a dark area, the filled block, and a light one.
		Arrays.sort(px);
		assertTrue((px[0] >> 16 & 255) < 60 && (px[px.length - 1] >> 16 & 255) > 200);
		assertEquals(R.drawable.ic_pdf, icon(0));
		// The unreadable file gets no cached thumbnail and keeps the PDF icon.
		assertFalse(new File(a.getCacheDir(), f.getParent() + "/0.pdf").exists());
	}

	@Test
	public void formatSizeBoundaries() {
		// Below 1 MiB the size is whole KB rounded down: 1023 bytes is 0 KB and 1048575 is 1023
		// KB. From 1 MiB it has two decimals below 10 MB, one below 100 MB and none above. For
		// example, 16252928 bytes is exactly 15.5 MB, and 158003200 bytes, about 150.7 MB, shows
		// as 150 MB.
		String[] want = { "0 KB", "1023 KB", "1.00 MB", "5.00 MB", "10.0 MB", "15.5 MB", "100 MB", "150 MB" };
		long[] size = { 1023, 1048575, 1 << 20, 5242880, 10 << 20, 16252928, 100 << 20, 158003200 };
		for (int i = 0; i < size.length; i++)
			assertEquals(want[i], formatSize(size[i]));
	}
}
