/*
 * Starts the main activity through Fixtures and checks the opening screen: a tab strip with four
 * tabs titled All PDFs, Folders, Recent and Favourites, a view pager whose adapter also has four
 * pages, and a drawer list of six rows whose second row reads Share and whose sixth reads Exit.
 */
package bn.tazkir.reader;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsFourTitledPagesAndTheDrawer() throws Exception {
		MainActivity activity = Fixtures.start();
		TabLayout tabs = activity.findViewById(R.id.tabs);
		assertEquals(4, tabs.getTabCount());
		String[] titles = { "All PDFs", "Folders", "Recent", "Favourites" };
		for (int i = 0; i < 4; i++)
			assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
		assertEquals(4, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
		RecyclerView drawer = activity.findViewById(R.id.drawer_list);
		assertEquals(6, drawer.getAdapter().getItemCount());
		// getChildAt counts only rows the RecyclerView has already laid out, so these checks need
		// the drawer laid out once start returns.
		assertEquals("Share", ((TextView) drawer.getChildAt(1)).getText().toString());
		assertEquals("Exit", ((TextView) drawer.getChildAt(5)).getText().toString());
	}
}
