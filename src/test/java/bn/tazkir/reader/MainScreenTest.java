/*
 * Tests MainActivity's main screen: the request for all-files access, the four-page pager, the
 * storage scan and its refresh, the sort and layout menu choices, and thumbnails in night mode.
 * Menus are built by passing a PopupMenu's menu to onCreateOptionsMenu, and choices go to
 * onOptionsItemSelected, so no toolbar is clicked. names waits until no RecordLoader thread is
 * alive. It then checks that the file list's cursor and the search adapter's items hold the same
 * paths in the same order, and returns the first letter of each file name.
 */
package bn.tazkir.reader;

import static bn.tazkir.reader.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.*;
import androidx.viewpager.widget.ViewPager;
import app.library.*;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	static RecyclerView list(MainActivity a, Class<?> c) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f.getClass() == c)
				return (RecyclerView) f.getView();
		// Null when that page's fragment is not attached.
		return null;
	}

	static SQLiteDatabase db(MainActivity a) {
		// Opens the app's list.db in its files folder, so tests can read and change rows behind
		// the activity.
		return SQLiteDatabase.openDatabase(a.getFilesDir() + "/list.db", null, 0);
	}

	static Menu menu(MainActivity a) {
		// The PopupMenu only supplies a Menu to inflate into; it is never shown, so a null anchor
		// is enough.
		Menu m = new PopupMenu(a, null).getMenu();
		a.onCreateOptionsMenu(m);
		return m;
	}

	static void pick(MainActivity a, Menu m, int id) {
		a.onOptionsItemSelected(m.findItem(id));
	}

	static ViewPager pager(MainActivity a) {
		return a.findViewById(R.id.view_pager);
	}

	static String names(MainActivity a) {
		// Loader threads post their results to the main looper, so the test waits until none is
		// alive and then runs what they posted.
		idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof RecordLoader));
		idle();
		Cursor c = ((FileListAdapter) list(a, FileListFragment.class).getAdapter()).cursor;
		var s = ((SearchResultAdapter) ((InstantCompleteView) a.findViewById(R.id.search)).getAdapter()).items;
		// The list and the search box must hold the same number of records before they are
		// compared row by row.
		assertEquals(c.getCount(), s.size());
		String n = "";
		for (int i = 0; c.moveToPosition(i); i++) {
			// Only the first letter is kept, so a.pdf and c.pdf give "ac".
			n += new File(c.getString(0)).getName().charAt(0);
			// Search entries keep folder and name apart; joined with a slash they must equal the
			// cursor's path in column 0.
			assertEquals(c.getString(0), s.get(i).path + "/" + s.get(i).name);
		}
		return n;
	}

	static MainActivity startWithoutAccess() {
		grantAccess();
		// Overrides the mode grantAccess just set, keeping its storage volume but leaving the app
		// without access at start.
		shadowOf(getApplication().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), "bn.tazkir.reader", 2);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void storageAccessIsAskedForThenSetsUpOrLeaves() {
		MainActivity a = startWithoutAccess();
		// Coming back from the request with result code 0 and still no access shows the
		// access_needed toast and finishes.
		a.onActivityResult(2296, 0, null);
		idle();
		assertEquals(a.getString(R.string.access_needed), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		a = startWithoutAccess();
		// Cancelling the permission dialog also finishes the activity.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertTrue(a.isFinishing());
		a = startWithoutAccess();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.permission_note), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		// No pages are built while access is missing.
		assertNull(pager(a).getAdapter());
		// The positive button opens the system all-files access page and asks for a result under
		// the same request code.
		d.getButton(-1).performClick();
		idle();
		var r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, r.intent.getAction());
		assertEquals(2296, r.requestCode);
		grantAccess();
		// With access granted, result -1 sets up the screen, and after the scan the pager has its
		// four pages.
		a.onActivityResult(2296, -1, null);
		waitForScan();
		assertEquals(4, pager(a).getAdapter().getCount());
	}

	@Test
	public void pagerChangeReloadsEveryLivePage() throws Exception {
		writePdf("a.pdf", 1, false);
		MainActivity a = start();
		// Jumping to page 3 without smooth scrolling builds the favourites page, which is empty
		// while no row is starred.
		pager(a).setCurrentItem(3, false);
		idle();
		assertEquals(0, list(a, FavoritesFragment.class).getAdapter().getItemCount());
		db(a).execSQL("update data set fav=1,time=5");
		// Rows are changed directly in the database; notifyDataSetChanged on the pager adapter
		// must reload both the recent and the favourites pages.
		pager(a).getAdapter().notifyDataSetChanged();
		assertEquals(1, list(a, RecentFilesFragment.class).getAdapter().getItemCount());
		assertEquals(1, list(a, FavoritesFragment.class).getAdapter().getItemCount());
	}

	@Test
	public void scanListsPdfsAndRefreshMergesKeepingFavAndTime() throws Exception {
		writePdf("a.pdf", 1, false);
		File b = writePdf("d/b.pdf", 1, false);
		MainActivity a = start();
		// The scan finds a.pdf at the root and b.pdf in folder d, listed as "ab".
		assertEquals("ab", names(a));
		db(a).execSQL("update data set fav=1,time=7 where name='a.pdf'");
		// Before the refresh, b.pdf is removed, c.pdf is added and a.pdf is starred with time 7.
		b.delete();
		writePdf("c.pdf", 1, false);
		pick(a, menu(a), R.id.refresh);
		assertEquals("Scanning files", ShadowToast.getTextOfLatestToast());
		waitForScan();
		assertEquals("ac", names(a));
		// The refresh drops b and adds c, while a.pdf's row keeps fav 1 and time 7.
		assertEquals("1 7", DatabaseUtils.stringForQuery(db(a), "select fav||' '||time from data where name='a.pdf'", null));
	}

	@Test
	public void sortChoiceIsSavedCheckedAndOrdersThePage() throws Exception {
		// Files a, b and c have 1, 3 and 2 pages and are dated 2, 3 and 1 million ms. More pages
		// make a larger file, so size order is a, c, b and date order is c, a, b.
		int[] pages = { 1, 3, 2 }, dates = { 2, 3, 1 };
		for (int i = 0; i < 3; i++)
			writePdf((char) ('a' + i) + ".pdf", pages[i], false).setLastModified(dates[i] * 1000000L);
		MainActivity a = start();
		int[] ids = { R.id.a_z, R.id.z_a, R.id.small_large, R.id.large_small, R.id.old_new, R.id.new_old };
		String[] want = { "abc", "cba", "acb", "bca", "cab", "bac" };
		// i runs from 1 to 6, and 6 % 6 = 0, so A to Z is picked last, after the other orders have
		// changed the list, and each choice is tried once.
		for (int i = 1; i <= 6; i++) {
			pick(a, menu(a), ids[i % 6]);
			// The chosen menu id is saved under key c in preferences a.
			assertEquals(ids[i % 6], a.getSharedPreferences("a", 0).getInt("c", 0));
			assertEquals(want[i % 6], names(a));
			Menu m = menu(a);
			pick(a, m, R.id.short_by);
			// After the sort entry is picked on a fresh menu, the saved choice's item is checked.
			assertTrue(m.findItem(ids[i % 6]).isChecked());
		}
	}

	@Test
	public void listViewTogglesLayoutIconAndSavedChoice() throws Exception {
		writePdf("a.pdf", 1, false);
		MainActivity a = start();
		// The first pick switches to list view and the second switches back.
		for (boolean listView : new boolean[] { true, false }) {
			Menu m = menu(a);
			pick(a, m, R.id.list_view);
			MenuItem it = m.findItem(R.id.list_view);
			assertEquals(listView, a.listView);
			assertEquals(listView, it.isChecked());
			// The default given to getBoolean is the opposite of the expected value, so this
			// passes only if key d was written.
			assertEquals(listView, a.getSharedPreferences("a", 0).getBoolean("d", !listView));
			// The icon shows the layout a further pick would switch to: grid while in list view.
			assertEquals(listView ? R.drawable.ic_grid : R.drawable.ic_list, shadowOf(it.getIcon()).getCreatedFromResId());
			assertEquals(listView, list(a, FileListFragment.class).getLayoutManager() instanceof LinearLayoutManager);
		}
	}

	static Drawable thumb(MainActivity a) {
		// The top compound drawable of the first row, where its icon or thumbnail is shown.
		return ((TextView) list(a, FileListFragment.class).getChildAt(0).findViewById(R.id.text)).getCompoundDrawables()[1];
	}

	@Test
	@Config(qualifiers = "+night")
	public void nightModeUsesDarkThemeAndInvertsThumbnails() throws Exception {
		writePdf("a.pdf", 1, false);
		MainActivity a = start();
		// The night qualifier gives DarkTheme and a colour filter for thumbnails.
		assertEquals(R.style.DarkTheme, a.getThemeResId());
		assertNotNull(a.darkColorFilter);
		// Waits until the rendered thumbnail has replaced the PDF icon.
		idleUntil(() -> shadowOf(thumb(a)).getCreatedFromResId() != R.drawable.ic_pdf);
		assertSame(a.darkColorFilter, thumb(a).getColorFilter());
		// Rebinding the pages keeps the same filter object on the new thumbnail.
		pager(a).getAdapter().notifyDataSetChanged();
		idle();
		assertSame(a.darkColorFilter, thumb(a).getColorFilter());
	}
}
