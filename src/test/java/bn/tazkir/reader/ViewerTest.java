/*
 * Tests the PDF viewer under Robolectric with native graphics. Each test writes PDFs through
 * Fixtures, starts MainActivity, and taps a row of the first fragment's list. The intent that
 * click starts is used to build PDFActivity, and the loopers are then run until rendering settles.
 * The field v holds the PDFView of the activity opened last, and settle and the assertions read
 * it. Every controller is kept in open so that end can destroy it after the test.
 */
package bn.tazkir.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.view.*;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import bn.tazkir.reader.pdfviewer.PDFView;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import pdfscroll.ScrollHandleView;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	/**
	 * A test can open several viewers, so every controller is kept here for end to destroy.
	 */
	List<ActivityController<?>> open = new ArrayList<>();
	PDFView v;

	@After
	public void end() {
		for (ActivityController<?> c : open)
			c.destroy();
	}

	/**
	 * The click must start an activity, because getNextStartedActivity supplies the intent. setup
	 * runs the activity through create, start and resume before settle.
	 */
	PDFActivity tap(MainActivity m, int row) {
		((RecyclerView) m.getSupportFragmentManager().getFragments().get(0).getView()).getChildAt(row).performClick();
		ActivityController<PDFActivity> c = Robolectric.buildActivity(PDFActivity.class, shadowOf(m).getNextStartedActivity());
		open.add(c);
		PDFActivity a = c.setup().get();
		v = a.findViewById(R.id.pdf_view);
		settle();
		return a;
	}

	void settle() {
		// Even rounds run the main looper and odd rounds run the looper behind the view's handler,
		// for at most nine rounds. This lets work passed back and forth between the two threads
		// finish. The loop stops as soon as the view has no handler.
		for (int i = 0; i < 9 && v.handler != null; i++)
			shadowOf(i % 2 == 0 ? getMainLooper() : v.handler.getLooper()).idle();
	}

	void wait(int ms) {
		// Moves the main looper's clock forward by ms, which runs every delayed task due within
		// that time.
		shadowOf(getMainLooper()).idleFor(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	Bitmap frames(PDFActivity a) {
		// Takes twenty steps of 50 ms, one second in all, so animations finish. It redraws the
		// whole window into a 320 by 470 bitmap at each step and returns the last frame.
		Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			wait(50);
			a.getWindow().getDecorView().draw(new Canvas(b));
		}
		return b;
	}

	PDFActivity book() throws Exception {
		Fixtures.writePdf("Docs/book.pdf", 3, true);
		return tap(Fixtures.start(), 0);
	}

	static String text(View row) {
		return ((TextView) row.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void openingListsFileOnRecentPageNewestFirst() throws Exception {
		Fixtures.writePdf("Docs/a.pdf", 1, false);
		Fixtures.writePdf("Docs/b.pdf", 1, false);
		MainActivity m = Fixtures.start();
		// A second of clock passes between the two opens, so b.pdf is opened later than a.pdf. The
		// Recent page, pager item 2, is then expected to show b.pdf first.
		tap(m, 0);
		wait(1000);
		tap(m, 1);
		((ViewPager) m.findViewById(R.id.view_pager)).setCurrentItem(2);
		Fixtures.idle();
		RecyclerView r = (RecyclerView) m.getSupportFragmentManager().getFragments().get(2).getView();
		assertEquals("b.pdf a.pdf", text(r.getChildAt(0)) + " " + text(r.getChildAt(1)));
	}

	@Test
	public void pagesRenderAndABrokenPageIsLogged() throws Exception {
		File f = Fixtures.writePdf("Docs/book.pdf", 3, true);
		try (PDDocument d = PDDocument.load(f)) {
			try (PDPageContentStream s = new PDPageContentStream(d, d.getPage(1), PDPageContentStream.AppendMode.APPEND, false)) {
				// A shading fill built from an empty dictionary is appended to page index 1. The
				// viewer is then expected to log "Cannot open page 1" for that page.
				s.shadingFill(new PDShadingType2(new COSDictionary()));
			}
			d.save(new File(f.getParent(), "a.pdf"));
		}
		PDFActivity a = tap(Fixtures.start(), 0);
		// Scrolling to maxScroll reaches the last page, so all three pages get loaded.
		v.scrollTo(0, v.maxScroll);
		settle();
		assertEquals(3, v.l);
		assertEquals("Cannot open page 1", ShadowLog.getLogsForTag("PDFView").get(0).msg);
		for (int p = 0; p < 6; p++)
			assertEquals(p / 2 != 1, v.find(p / 2, p % 2 == 0) != null);
		assertEquals(Color.BLACK, frames(a).getPixel(160, 150));
	}

	@Test
	public void jumpToBringsPageTopUp() throws Exception {
		PDFActivity a = book();
		// Page tops are 414 pixels apart. The unanimated jump moves the scroll to 828 at once,
		// while the animated jump needs a second of frames to reach 414.
		assertArrayEquals(new int[] { 0, 414, 828 }, v.pageTops);
		v.jumpTo(2, false);
		assertEquals(828, v.getScrollY());
		v.jumpTo(1, true);
		frames(a);
		assertEquals(414, v.getScrollY());
	}

	@Test
	public void scrollHandleFollowsAndHides() throws Exception {
		ScrollHandleView h = book().findViewById(R.id.scroll_handle);
		v.scrollTo(0, 828);
		assertEquals("3", h.getText().toString());
		assertEquals(View.VISIBLE, h.getVisibility());
		// At the last page the handle sits at the bottom edge, so its offset is the view height
		// minus its own height.
		assertEquals(v.getHeight() - h.getHeight(), h.getTranslationY(), 0);
		wait(600);
		// Moving to y = h/2 - translationY puts the handle's centre at the view top. That scrolls
		// back to page 1 and moves the handle to 0. The handle is still visible 600 ms after the
		// drag and hidden by 1000 ms.
		h.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, h.getHeight() / 2f - h.getTranslationY(), 0));
		assertEquals(0, v.getScrollY());
		assertEquals("1", h.getText().toString());
		assertEquals(0, h.getTranslationY(), 0);
		wait(600);
		assertEquals(View.VISIBLE, h.getVisibility());
		wait(400);
		assertEquals(View.INVISIBLE, h.getVisibility());
	}

	@Test
	public void bookmarksExpandAndJump() throws Exception {
		PDFActivity a = book();
		RecyclerView r = a.findViewById(R.id.bookmark_list);
		DrawerLayout d = a.findViewById(R.id.drawer_layout);
		d.openDrawer(Gravity.START, false);
		View row = r.getChildAt(0);
		row.performClick();
		Fixtures.idle();
		assertEquals(3, r.getChildCount());
		assertEquals("Page 3", text(r.getChildAt(2)));
		// mToDegrees, read by reflection, is the end angle of the icon's rotation: 90 after
		// expanding and 0 after collapsing. Expanding adds two rows under the first one. Tapping
		// "Page 3" scrolls to 828 and closes the drawer.
		assertEquals(90f, ReflectionHelpers.getField(row.findViewById(R.id.icon).getAnimation(), "mToDegrees"), 0);
		r.getChildAt(2).performClick();
		frames(a);
		assertEquals(828, v.getScrollY());
		assertFalse(d.isDrawerOpen(Gravity.START));
		row.performClick();
		Fixtures.idle();
		assertEquals(1, r.getChildCount());
		assertEquals(0f, ReflectionHelpers.getField(row.findViewById(R.id.icon).getAnimation(), "mToDegrees"), 0);
	}

	@Test
	public void missingOrNonPdfFileLeavesViewEmpty() throws Exception {
		File f = Fixtures.writePdf("Docs/a.pdf", 1, false);
		// b.pdf holds a single non-PDF byte, and a.pdf is deleted only after MainActivity has
		// listed it. Rows 0 and 1 therefore open a missing file and an unreadable one. Each must
		// leave no pages and log one "Cannot open" message under PDFActivity, at index i.
		Files.write(new File(f.getParent(), "b.pdf").toPath(), "x".getBytes());
		MainActivity m = Fixtures.start();
		f.delete();
		for (int i = 0; i < 2; i++) {
			tap(m, i);
			assertEquals(0, v.l + v.pageCount);
			assertTrue(ShadowLog.getLogsForTag("PDFActivity").get(i).msg.startsWith("Cannot open"));
		}
	}
}
