/*
 * Robolectric tests of the dialog flow: a campaign fetch saves dialog ids, configs and pages,
 * AdlibDialogManager schedules them, and AdlibManager starts AdlibDialogActivity with a did extra.
 * Tests let real time pass with waitFor and runFor, read started Intents from the shadow activity,
 * and seed storage directly with cacheDialog and setMediaConfig when they need exact schedule
 * rules.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rentanix.adlib.dlg.AdlibDialogManager;
import com.rentanix.adlib.dlg.AdlibDialogView;
import com.rentanix.adlib.platform.AdlibAdPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class AdlibDialogTest extends SdkTestBase {

	/**
	 * Consumes started Intents until one has a did extra and returns it, or null once none are
	 * left; skipped Intents, such as interstitials, are lost.
	 */
	private Intent nextDialogIntent(Activity activity) {
		Intent i;
		while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
			if (i.getStringExtra("did") != null) return i;
		}
		return null;
	}

	@Test
	public void startDialogFromCampaignShowsRenderedPageAndHandlesItsActions() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManager first = new AdlibManager("testkey");
		first.onCreate(activity);
		first.onResume(activity);
		// the first start downloads the campaign's pages
		waitFor(() -> AdlibConfig.getInstance().isExistDialog("d1") && AdlibConfig.getInstance().isExistDialog("d2"));

		// Resetting the platform makes the second manager start as a new launch with d1 and d2
		// already saved.
		AdlibAdPlatform.getInstance().destroy();
		AdlibManager manager = new AdlibManager("testkey");
		manager.onCreate(activity);
		manager.onResume(activity);
		Intent[] shown = new Intent[1];
		// The one-slot array lets the lambda hand back the Intent it found, since captured locals
		// must be effectively final.
		waitFor(() -> (shown[0] = nextDialogIntent(activity)) != null);
		assertEquals("d1", shown[0].getStringExtra("did"));

		// Replaying the manager's Intent builds the dialog activity it asked for.
		ActivityController<AdlibDialogActivity> dialog = Robolectric.buildActivity(AdlibDialogActivity.class, shown[0]).setup();
		ViewGroup content = dialog.get().findViewById(android.R.id.content);
		// The content root holds the AdlibDialogView, whose first child is its web view.
		AdlibDialogView view = (AdlibDialogView) content.getChildAt(0);
		WebView web = (WebView) view.getChildAt(0);
		// The page text is read from the shadow's record of the last loadDataWithBaseURL call.
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("App testkey") && page.contains("/img/300x250.png") && page.contains("dlg=d1"));

		// the page's links reach the activity through the view's handler
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "adlib://open?url=http%3A%2F%2F127.0.0.1%2Flanding");
		ShadowLooper.idleMainLooper();
		// The url value arrives decoded and becomes the data of the next activity the dialog
		// starts.
		assertEquals("http://127.0.0.1/landing", shadowOf(dialog.get()).getNextStartedActivity().getDataString());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "adlib://close");
		// Moves the looper 200 ms ahead so a delayed close can run before isFinishing is checked.
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(dialog.get().isFinishing());
	}

	@Test
	public void firstFetchOfACampaignSavesItsDialogs() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new AdlibManager("testkey").onCreate(activity);
		// onCreate alone is enough: the fetch fills the schedule without a resume.
		waitFor(() -> !AdlibDialogManager.getInstance().getDialogs("@start").isEmpty());

		// The campaign id and the JSON list of dialog ids are stored per key in media config.
		assertEquals("c1", AdlibAdPlatform.getInstance().getMediaConfig(activity, "campaign", "testkey"));
		assertEquals("[\"d1\",\"d2\"]", AdlibAdPlatform.getInstance().getMediaConfig(activity, "dialog", "testkey"));
		assertTrue(AdlibConfig.getInstance().isExistDialog("d1"));
		assertNotNull(AdlibDialogManager.getInstance().getDlgConfig(activity, "d1"));
		assertEquals("d1", AdlibDialogManager.getInstance().getDialogs("@start").get(0).getId());
	}

	/** Adds the dids and interstitial positions of the activities started since the last call. */
	private List<String> started(Activity activity, List<String> seen) {
		Intent i;
		while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
			// Adds the did for a dialog, otherwise the position extra, so one list holds both
			// kinds in start order.
			seen.add(i.getStringExtra("did") != null ? i.getStringExtra("did") : i.getStringExtra("position"));
		}
		return seen;
	}

	/**
	 * Uses waitFor as a timed pause whose condition turns true after ms of wall time.
	 */
	private static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void exitInterstitialShowsWhenTheExitDialogsVersionConditionFails() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManager manager = new AdlibManager("testkey");
		manager.onCreate(activity);
		manager.onResume(activity);
		// d2 at @exit asks for version >= 1; the app's versionCode here is 0
		waitFor(() -> !AdlibDialogManager.getInstance().getDialogs("@start").isEmpty());
		// Gives the start-up activities a second to be started before the exit check.
		runFor(1000);
		// seen keeps the start-up entries, and later calls append to it.
		List<String> seen = started(activity, new ArrayList<String>());

		// The activity is already finishing when onPause runs, which is the exit case under test.
		activity.finish();
		manager.onPause(activity);
		waitFor(() -> started(activity, seen).contains("@exit"));
		// d2 never shows, while the @exit interstitial does.
		assertFalse(seen.contains("d2"));
	}

	@Test
	public void startDialogShowsOnceWhenTheScheduleIsBuiltBeforeOnResume() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new AdlibManager("testkey").onCreate(activity);
		// The first manager only builds the schedule.
		waitFor(() -> !AdlibDialogManager.getInstance().getDialogs("@start").isEmpty());
		AdlibAdPlatform.getInstance().destroy();

		AdlibManager manager = new AdlibManager("testkey");
		manager.onCreate(activity);
		// The schedule is ready before any resume, the case pending in AdlibDialogManager covers.
		waitFor(() -> !AdlibDialogManager.getInstance().getDialogs("@start").isEmpty());
		manager.onResume(activity);
		// A pause and a second resume must not show d1 again.
		manager.onPause(activity);
		manager.onResume(activity);
		runFor(1500);
		// d1 goes before the start interstitial, and a later resume doesn't show it again
		assertEquals(List.of("d1"), started(activity, new ArrayList<String>()));
	}

	@Test
	public void invalidInterstitialOnlyReportsItsClose() {
		// Registered under the amc value the Intents carry, so each close is reported to handler.
		AdlibAdPlatform.getInstance().addInterstitialHandler("amc", handler);
		// Both adMode values, each with data that is not JSON, must end the activity.
		for (int mode : new int[] {21, 5}) {
			Intent intent = new Intent().putExtra("type", "interstitial").putExtra("amc", "amc")
					.putExtra("adMode", mode).putExtra("data", "not json");
			AdlibDialogActivity dialog = Robolectric.buildActivity(AdlibDialogActivity.class, intent).create().get();
			ShadowLooper.idleMainLooper();
			assertTrue(dialog.isFinishing());
		}
		// Exactly one INTERSTITIAL_CLOSED per activity and nothing else.
		assertEquals(java.util.List.of(AdlibManager.INTERSTITIAL_CLOSED, AdlibManager.INTERSTITIAL_CLOSED), messages);
	}

	private void cacheDialog(Activity activity, String did, String config) throws Exception {
		// An empty ok file under dlg/<did> in the cache path, together with the saved config, is
		// what cacheDialog sets up for each dialog.
		File dir = new File(AdlibConfig.getInstance().getCachePath() + "dlg/" + did);
		dir.mkdirs();
		new FileOutputStream(new File(dir, "ok")).close();
		AdlibDialogManager.getInstance().setDlgConfig(activity, did, config);
	}

	/**
	 * Counts how many of chances calls to chkDialog report true.
	 */
	private int showings(AdlibManager manager, Activity activity, String position, int chances) {
		int n = 0;
		for (int i = 0; i < chances; i++) {
			if (manager.chkDialog(activity, position)) n++;
		}
		return n;
	}

	@Test
	public void scheduleRulesDecideWhetherADialogShows() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibConfig.getInstance().setContext(activity);
		AdlibManager manager = new AdlibManager("rules");
		cacheDialog(activity, "count", "{\"position\":\"@count\",\"count\":2,\"frequency\":1,\"version\":\"\",\"daily\":\"N\"}");
		cacheDialog(activity, "freq", "{\"position\":\"@freq\",\"count\":0,\"frequency\":3,\"version\":\"\",\"daily\":\"N\"}");
		cacheDialog(activity, "daily", "{\"position\":\"@daily\",\"count\":0,\"frequency\":1,\"version\":\"\",\"daily\":\"Y\"}");
		cacheDialog(activity, "newer", "{\"position\":\"@ver\",\"count\":0,\"frequency\":1,\"version\":\">=5\",\"daily\":\"N\"}");
		cacheDialog(activity, "older", "{\"position\":\"@ver\",\"count\":0,\"frequency\":1,\"version\":\"<5\",\"daily\":\"N\"}");
		// uncached gets a config but no ok file.
		AdlibDialogManager.getInstance().setDlgConfig(activity, "uncached", "{\"position\":\"@exit\",\"count\":0,\"frequency\":1,\"version\":\"\",\"daily\":\"N\"}");
		AdlibAdPlatform.getInstance().setMediaConfig(activity, "dialog", "rules",
				"[\"count\",\"freq\",\"daily\",\"newer\",\"older\",\"uncached\"]");
		// Called directly, without a manager start, so the schedule comes only from the data
		// seeded above.
		AdlibDialogManager.getInstance().getDlgSchedule(activity, "rules");

		// count 2: four chances give two showings.
		assertEquals(2, showings(manager, activity, "@count", 4));
		// frequency 3: six chances give two showings.
		assertEquals(2, showings(manager, activity, "@freq", 6));
		// daily Y: three chances give one showing.
		assertEquals(1, showings(manager, activity, "@daily", 3));
		// Without its ok file, uncached never shows at @exit.
		assertEquals(0, showings(manager, activity, "@exit", 1));

		// With version code 3 only the "<5" rule holds, so older is the dialog chkDialog starts.
		AdlibConfig.getInstance().mVerCode = 3;
		// Drains earlier Intents so that the next one read is the @ver dialog.
		while (shadowOf(activity).getNextStartedActivity() != null) { }
		assertTrue(manager.chkDialog(activity, "@ver"));
		assertEquals("older", shadowOf(activity).getNextStartedActivity().getStringExtra("did"));

		// a dialog scheduled at a position goes before the interstitial there
		assertFalse(AdlibDialogManager.getInstance().intersOK("@count"));
		assertTrue(AdlibDialogManager.getInstance().intersOK("@start"));
	}
}
