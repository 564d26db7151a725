package com.lormelix.cleopatraspyramid;

import static org.junit.Assert.*;

import android.app.Activity;

import com.adknowledge.superrewards.SuperRewardsImpl;
import com.adknowledge.superrewards.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	@Test
	public void earnedScarabsAreAddedOnceOnReturn() throws Exception {
		Start host = new Start().start();
		host.frames(2);
		host.press(10, 10);
		String device = Utils.getDeviceUID(host.activity);
		SuperRewardsImpl.earned.put(device, 40);
		host.controller.pause();
		host.resume();
		assertEquals(0, host.renderer.scarabbalance);
		host.press(240, 288);
		assertEquals(device, SuperRewardsImpl.openedFor);
		host.controller.pause();
		host.resume();
		assertEquals(40, host.renderer.scarabbalance);
		assertEquals(40, host.renderer.savedata[2]);
		// SRUserPoints reports the total minus the total it last saw, so raising 40 to 55 gives 15
		// new points; the second resume then sees 0 new, and the balance ends at 55, not 70.
		SuperRewardsImpl.earned.put(device, 55);
		host.press(240, 288);
		host.controller.pause();
		host.resume();
		host.controller.pause();
		host.resume();
		assertEquals(55, host.renderer.scarabbalance);
	}

	@Test
	public void shownPagesAreDispatchedToAnalytics() throws Exception {
		Start host = new Start().start();
		// The dispatch that logs these lines is expected within the first two frames.
		host.frames(2);
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(
				log -> log.msg.equals("dispatched to UA-XXXXXXX-X: page view Splash")));
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(
				log -> log.msg.equals("dispatched to UA-XXXXXXX-X: event Splash/Test1/Test2/1")));
	}

	@Test
	public void purchasesAreRestoredOnTheFirstStartOnly() throws Exception {
		Start host = new Start().start();
		assertEquals("Restoring purchases", ShadowToast.getTextOfLatestToast());
		assertTrue(host.activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("db_initialized", false));
		// The second start reads the same preferences, finds db_initialized set and skips the
		// restore, so the toast count stays 1.
		new Start().start();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void withNoStoreNothingIsRestored() {
		// Without Start, nothing answers the billing bind.
		Activity activity = Robolectric.buildActivity(cleopatraspyramid.class).setup().get();
		// Runs the work posted to the main looper before the checks.
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowLog.getLogsForTag("Debug").stream().anyMatch(log -> log.msg.equals("Billing not supported")));
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("db_initialized", false));
	}
}
