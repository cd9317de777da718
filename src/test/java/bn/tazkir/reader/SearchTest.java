/*
 * Tests the search box, an InstantCompleteView whose SearchResultAdapter holds every listed file
 * in items and the filtered results in visibleItems. start writes three PDFs, one in subfolder d,
 * then waits for the scan and for every RecordLoader thread. type sets the text and waits until
 * visibleItems is a different object, so each filter run is seen by its result.
 */
package bn.tazkir.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.library.SearchResultAdapter;

import java.io.File;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	MainActivity a;
	InstantCompleteView box;
	SearchResultAdapter ad;
	/**
	 * Old_book.pdf, the file the open and delete tests check.
	 */
	File f;

	void start() throws Exception {
		Fixtures.writePdf("Big Atlas.pdf", 1, false);
		Fixtures.writePdf("d/my-Notes.pdf", 1, false);
		f = Fixtures.writePdf("Old_book.pdf", 1, false);
		a = Fixtures.start();
		settle();
		box = a.findViewById(R.id.search);
		ad = (SearchResultAdapter) box.getAdapter();
	}

	void settle() {
		Fixtures.idle();
		Fixtures.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RecordLoader));
		Fixtures.idle();
	}

	String type(String s, boolean refocus) {
		Object o = ad.visibleItems;
		// With refocus, the text is set without filtering and clearing focus is what starts the
		// filter; otherwise setText filters directly.
		box.setText(s, !refocus);
		if (refocus)
			box.clearFocus();
		// visibleItems is compared by identity, so the wait ends only when a filter pass puts in a
		// new list.
		Fixtures.idleUntil(() -> ad.visibleItems != o);
		Fixtures.idle();
		return shown();
	}

	String shown() {
		return ad.visibleItems.stream().map(e -> e.name).collect(Collectors.joining(","));
	}

	@Test
	public void focusFiltersWithTextAndOpensDropdown() throws Exception {
		start();
		assertFalse(box.isPopupShowing());
		// Clearing focus with text in the box filters it and shows the dropdown, which is closed
		// after start.
		assertEquals("Old_book.pdf", type("o", true));
		assertTrue(box.isPopupShowing());
	}

	@Test
	public void firstPageFeedsEveryFileAndTypingFilters() throws Exception {
		start();
		File d = f.getParentFile();
		// items keeps all three files ordered by full path, case-sensitive, so the file in d comes
		// after both root files.
		assertEquals(d + "/Big Atlas.pdf," + d + "/Old_book.pdf," + d + "/d/my-Notes.pdf",
				ad.items.stream().map(e -> e.path + "/" + e.name).collect(Collectors.joining(",")));
		// Matching ignores case: "OLD" finds Old_book.pdf.
		assertEquals("Old_book.pdf", type("OLD", false));
		Fixtures.writePdf("old2.pdf", 1, false);
		a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		Fixtures.waitForScan();
		settle();
		// After the refresh and rescan the new file is found too, so the search items follow the
		// new list.
		assertEquals("Old_book.pdf,old2.pdf", type("Ol", false));
	}

	@Test
	public void filterRules() throws Exception {
		start();
		// Only word starts match. "bo" begins the word after the underscore in Old_book and "n"
		// the word after the hyphen in my-Notes. "aT" begins Atlas after the space, ignoring case.
		// "ok" lies inside "book" but starts no word, so it finds nothing. Empty text shows every
		// file.
		assertEquals("Old_book.pdf", type("bo", false));
		assertEquals("my-Notes.pdf", type("n", false));
		assertEquals("Big Atlas.pdf", type("aT", false));
		assertEquals("", type("ok", false));
		assertEquals("Big Atlas.pdf,Old_book.pdf,my-Notes.pdf", type("", false));
	}

	@Test
	public void tappingResultClearsBoxAndOpensFile() throws Exception {
		start();
		type("old", true);
		// The dropdown's ListView is reached through the box's private mPopup field.
		ListView list = ((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).getListView();
		list.performItemClick(ad.getView(0, null, list), 0, 0);
		// Choosing a result empties the box and opens that file's URI.
		assertEquals("", box.getText().toString());
		assertEquals(Uri.fromFile(f), shadowOf(a).getNextStartedActivity().getData());
	}

	int listed() {
		for (Fragment p : a.getSupportFragmentManager().getFragments())
			if (p instanceof FileListFragment)
				return ((RecyclerView) p.getView()).getAdapter().getItemCount();
		return -1;
	}

	void delete(int row, boolean ask) {
		// Each result row has an icon view whose click deletes that row's file.
		ad.getView(row, null, null).findViewById(R.id.icon).performClick();
		if (ask) {
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Delete File?", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		settle();
	}

	@Test
	public void deleteAsksThenRemovesFileRowAndEntry() throws Exception {
		start();
		// Empty text followed by a focus change shows all three files, so row 1 is Old_book.pdf.
		type("", true);
		delete(1, true);
		assertFalse(f.exists());
		// The deleted file is gone from the file list, which now has 2 rows, and from the shown
		// results.
		assertEquals(2, listed());
		assertEquals("Big Atlas.pdf,my-Notes.pdf", shown());
		a.skipDeleteDialog = true;
		Object dialog = ShadowDialog.getLatestDialog();
		delete(0, false);
		// With skipDeleteDialog set, no new dialog appears and the delete still goes ahead.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals(1, listed());
		assertEquals("my-Notes.pdf", shown());
		// A fresh empty filter shows the deleted entries are also gone from the search items.
		assertEquals("my-Notes.pdf", type("", true));
	}
}
