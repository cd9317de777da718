/*
 * Robolectric tests of the folders page. page writes one PDF for each folder and file index,
 * starts MainActivity through Fixtures, switches the pager to its second page and returns the
 * FoldersFragment list. Each test then clicks or taps rows and reads back the visible names, the
 * started intents, the dialogs and expandedPosition.
 */
package app.library;

import static android.os.Looper.getMainLooper;
import static java.time.Duration.ofMillis;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.*;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import bn.tazkir.reader.*;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FoldersPageTest {
	MainActivity a;

	@Test
	public void foldersOpenOneAtATimeAndReopenAfterReload() throws Exception {
		RecyclerView l = page(3, 2);
		assertEquals("f0 f1 f2", texts(l));
		// Opening f1 inserts its files after it and plays the rotate payload on its icon.
		click(l, 1);
		assertEquals("f0 f1 0.pdf 1.pdf f2", texts(l));
		assertNotNull(row(l, 1).findViewById(R.id.icon).getAnimation());
		// Position 3 is child 1 of folder 1, so the intent names f1/1.pdf.
		row(l, 3).performClick();
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "f1/1.pdf")), shadowOf(a).getNextStartedActivity().getData());
		// f1 closes and f0 opens in one click; a second click on f0 leaves all folders closed.
		click(l, 0);
		assertEquals("f0 0.pdf 1.pdf f1 f2", texts(l));
		click(l, 0);
		assertEquals("f0 f1 f2", texts(l));
		click(l, 1);
		row(l, 2).findViewById(R.id.delete).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Ticking the box and then cancelling must not stick, because the dismiss listener rereads
		// the stored flag.
		d.getListView().performItemClick(null, 0, 0);
		d.getButton(-2).performClick();
		Fixtures.idle();
		row(l, 2).findViewById(R.id.delete).performClick();
		assertNotSame(d, ShadowDialog.getLatestDialog());
		// Rebinding another file row moves childCursor, so Delete must act on the row saved in
		// deletePosition.
		l.getAdapter().notifyItemChanged(3);
		Fixtures.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
		// A negative position only idles the looper, letting the refresh after the delete run.
		click(l, -1);
		assertEquals("f0 f1 1.pdf f2", texts(l));
	}

	@Test
	public void aThumbnailFinishedAfterItsFolderClosedChangesNoOtherRow() throws Exception {
		RecyclerView l = page(2, 2);
		click(l, 0);
		CountDownLatch made = new CountDownLatch(1), gate = new CountDownLatch(1), done = new CountDownLatch(1);
		// The executor is serial, so this task runs after f0's thumbnail tasks and marks them
		// done.
		AsyncTask.SERIAL_EXECUTOR.execute(made::countDown);
		made.await();
		click(l, 0);
		for (int i = 0; i < 2; i++)
			new File(a.getCacheDir(), Environment.getExternalStorageDirectory() + "/f1/" + i + ".pdf").delete();
		// Blocks the executor until f0 is open and its file occupies position 2.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });
		click(l, 1);
		click(l, 0);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		Drawable d = ((TextView) row(l, 2).findViewById(R.id.text)).getCompoundDrawables()[0];
		gate.countDown();
		done.await();
		Fixtures.idle();
		// The late callback finds a different path at position 2 and leaves the icon alone.
		assertSame(d, ((TextView) row(l, 2).findViewById(R.id.text)).getCompoundDrawables()[0]);
	}

	@Test
	public void openingAFolderNearTheBottomScrollsItToTheTop() throws Exception {
		RecyclerView l = page(8, 3);
		click(l, 5);
		// The delayed scroll puts the opened folder's row at the top of the list.
		assertEquals(0, row(l, 5).getTop());
	}

	@Test
	public void openFolderScrolledAboveTheTopIsPinnedAndATapOnItClosesIt() throws Exception {
		RecyclerView l = page(8, 3);
		PinnedHeaderDecoration d = (PinnedHeaderDecoration) l.getItemDecorationAt(0);
		click(l, 0);
		draw(l);
		assertFalse(d.isPinned());
		// onDrawOver has not measured the header yet, so its height is still 0.
		assertEquals(0, d.headerView.getHeight());
		l.scrollBy(0, 100);
		draw(l);
		assertTrue(d.isPinned());
		assertTrue(d.headerView.getHeight() > 20);
		assertEquals("f0", name(d.headerView));
		tap(l);
		assertEquals(-1, ((FolderListAdapter) l.getAdapter()).expandedPosition);
		// The intercepted gesture never reached a row, so no file opened.
		assertNull(shadowOf(a).getNextStartedActivity());
		int under = l.getChildAdapterPosition(l.findChildViewUnder(5, 10));
		// With the folder closed nothing is pinned, so this tap reaches the row under it and opens
		// that folder.
		tap(l);
		assertEquals(under, ((FolderListAdapter) l.getAdapter()).expandedPosition);
	}

	RecyclerView page(int folders, int files) throws Exception {
		for (int f = folders; f-- > 0;)
			for (int i = files; i-- > 0;)
				Fixtures.writePdf("f" + f + "/" + i + ".pdf", 1, false);
		a = Fixtures.start();
		((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(1);
		Fixtures.idle();
		for (Fragment g : a.getSupportFragmentManager().getFragments())
			if (g instanceof FoldersFragment)
				return (RecyclerView) g.getView();
		return null;
	}

	View row(RecyclerView l, int position) {
		return l.findViewHolderForAdapterPosition(position).itemView;
	}

	void click(RecyclerView l, int position) {
		if (position >= 0)
			row(l, position).performClick();
		// 100 ms covers the delayed ScrollRestoreRunnable post from toggleExpanded.
		shadowOf(getMainLooper()).idleFor(ofMillis(100));
	}

	void tap(RecyclerView l) {
		// Action codes 0 and 1 are ACTION_DOWN and ACTION_UP at (5, 10), inside the header's
		// height.
		for (int e = 0; e < 2; e++)
			l.dispatchTouchEvent(MotionEvent.obtain(0, 0, e, 5, 10, 0));
		Fixtures.idle();
	}

	void draw(RecyclerView l) {
		l.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
	}

	String name(View v) {
		// Only the last path segment is kept, so a folder row's path and a file row's name compare
		// alike.
		return new File(((TextView) v.findViewById(R.id.text)).getText() + "").getName();
	}

	String texts(RecyclerView l) {
		String s = "";
		// Only attached children are read, so rows scrolled out of view are left out.
		for (int i = 0; i < l.getChildCount(); i++)
			s += " " + name(l.getChildAt(i));
		return s.trim();
	}
}
