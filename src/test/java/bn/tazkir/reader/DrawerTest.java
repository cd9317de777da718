/*
 * Drives MainActivity's navigation drawer and its in-app update handling under Robolectric. Each
 * row is clicked through click, which opens the drawer without animation, clicks the row, advances
 * the main looper one second, settles the drawer, checks that it closed and returns whatever
 * activity was started. The update test feeds FakeAppUpdateManager results to the activity's
 * onSuccess and onStateUpdate callbacks. It tracks failing Play calls through the running PlayCore
 * log count that failed returns.
 */
package bn.tazkir.reader;

import static android.content.DialogInterface.*;
import static android.view.Gravity.START;
import static com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallState;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	/**
	 * Set by each test from Fixtures.start before any helper reads it.
	 */
	MainActivity a;

	/** Clicks a row of the open drawer; computeScroll stands in for the draw pass that settles it. */
	Intent click(int row) {
		DrawerLayout d = a.findViewById(R.id.drawer_layout);
		d.openDrawer(START, false);
		((RecyclerView) a.findViewById(R.id.drawer_list)).getChildAt(row).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		d.computeScroll();
		Fixtures.idle();
		// Every row click must close the drawer, so a row that leaves it open fails here before
		// its intent is looked at.
		assertFalse(d.isDrawerOpen(START));
		// Null when the row started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	String play() {
		return a.getString(R.string.play_link);
	}

	/** Play calls that failed for want of the Play Store. */
	long failed() {
		// Counts over the whole test's log, so callers compare running totals, not deltas.
		return ShadowLog.getLogsForTag("PlayCore").stream().filter(l -> l.msg.endsWith("onError(-9)")).count();
	}

	/** A new one each time: an AppUpdateInfo starts one flow only. */
	AppUpdateInfo info(FakeAppUpdateManager fake) {
		return fake.getAppUpdateInfo().getResult();
	}

	@Test
	public void drawerRowsShareContactPrivacyExit() throws Exception {
		a = Fixtures.start();
		RecyclerView list = a.findViewById(R.id.drawer_list);
		String[] items = a.getResources().getStringArray(R.array.home_items);
		// Row 0 is not a TextView, so the labelled rows begin at index 1 and icons[0] only keeps
		// the indices in line with items.
		assertFalse(list.getChildAt(0) instanceof TextView);
		int[] icons = { 0, R.drawable.share, R.drawable.star, R.drawable.ic_facebook, R.drawable.warning, R.drawable.ic_exit };
		for (int i = 1; i < 6; i++) {
			TextView row = (TextView) list.getChildAt(i);
			assertEquals(items[i], row.getText().toString());
			// Index 0 of getCompoundDrawables is the start drawable, which must come from the
			// row's icon resource.
			assertEquals(icons[i], shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
		}
		Intent share = click(1);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(play(), share.getStringExtra(Intent.EXTRA_TEXT));
		// Row 4 views the address held in items[0].
		assertEquals(items[0], click(4).getDataString());
		// From here every started intent must resolve, so each link is registered before its
		// click. After only the https link resolves, that link opens; once the facewebmodal link
		// also resolves, it wins; once the messenger link resolves, it wins over both.
		shadowOf(a.getApplication()).checkActivities(true);
		for (String u : new String[] { "https://facebook.com/sample.page",
				"fb://facewebmodal/f?href=https://facebook.com/sample.page", "fb-messenger://user/123456789012345" }) {
			shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(u)), new ResolveInfo());
			assertEquals(u, click(3).getDataString());
		}
		// The exit row starts nothing and finishes the activity.
		assertNull(click(5));
		assertTrue(a.isFinishing());
	}

	@Test
	public void rateWithoutPlayStoreOpensPlayPage() throws Exception {
		a = Fixtures.start();
		Intent page = click(2);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Row 2 views the Play link from R.string.play_link.
		assertEquals(play(), page.getDataString());
	}

	@Test
	public void updateFlowReadyDialogAndInstall() throws Exception {
		a = Fixtures.start();
		assertEquals(1, failed()); // setupContent asked, no crash
		FakeAppUpdateManager fake = new FakeAppUpdateManager(a);
		fake.setUpdateAvailable(5, FLEXIBLE);
		// A flexible update being available makes onSuccess start the update flow through an
		// intent sender under request code 2, with no activity started.
		a.onSuccess(info(fake));
		assertEquals(2, shadowOf(a).getLastIntentSenderRequest().requestCode);
		assertNull(shadowOf(a).getNextStartedActivity());
		// When the intent sender throws, onSuccess opens the Play link instead.
		shadowOf(a).setThrowIntentSenderException(true);
		a.onSuccess(info(fake));
		assertEquals(play(), shadowOf(a).getNextStartedActivity().getDataString());
		InstallState[] state = { null };
		// The listener records each state and forwards it, so the downloaded state can be replayed
		// to onStateUpdate later.
		fake.registerListener(s -> a.onStateUpdate(state[0] = s));
		fake.startUpdateFlowForResult(info(fake), FLEXIBLE, a, 2);
		fake.userAcceptsUpdate();
		fake.downloadStarts();
		fake.downloadCompletes();
		// Walking the fake through accept, start and complete leads to exactly one dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog ready = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button closes the dialog without starting anything.
		ready.getButton(BUTTON_NEGATIVE).performClick();
		Fixtures.idle();
		assertFalse(ready.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// At this point exactly one more Play call has failed than at start-up.
		assertEquals(2, failed());
		// Replaying the downloaded state shows the dialog again, so the other button can be tried.
		a.onStateUpdate(state[0]);
		ready = (AlertDialog) ShadowDialog.getLatestDialog();
		// The neutral button also closes it and adds no failed Play call.
		ready.getButton(BUTTON_NEUTRAL).performClick();
		Fixtures.idle();
		assertFalse(ready.isShowing());
		assertEquals(2, failed());
		a.onSuccess(info(fake));
		// This onSuccess adds one more failing Play call, taking the count to 3.
		assertEquals(3, failed());
	}
}
