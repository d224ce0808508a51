/*
 * Exercises AdlibManager end to end against the test server. The tests cover the config fetch and
 * its cache in SharedPreferences, and the retry for a reply without data. They cover the rolling
 * banner on success, on a failed pass and while offline, each with the handler's messages and the
 * backfill view. They also cover the schedule values read from a cached config, and the full
 * interstitial's messages from arrival to close. Last comes the daily cap on the start
 * interstitial. Each test builds its own activity, and the manager's lifecycle calls follow the
 * host's order: onCreate, bindAdsContainer, onResume, then onPause and onDestroy.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rentanix.adlib.platform.AdlibAdPlatform;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AdlibManagerTest extends SdkTestBase {

	private Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void startWithKeyFetchesAndCachesConfig() {
		Activity activity = activity();
		AdlibManager manager = new AdlibManager("testkey");
		manager.onCreate(activity);
		// The cached config for the key turns non-empty only after the init request has answered
		// and been stored.
		waitFor(() -> !AdlibAdPlatform.getInstance().getMediaConfig(activity, "config_data", "testkey").equals(""));

		assertEquals(1, server.hits("/ad/config/init"));
		// The cache time is kept in the "com.adlibr" preferences under the entry name joined to
		// the media key with "|".
		assertTrue(activity.getSharedPreferences("com.adlibr", 0).contains("config_data_utime|testkey"));

		// a second manager within the interval uses the cache
		new AdlibManager("testkey").onCreate(activity);
		// Still one hit: a second manager for the same key within the refresh interval reads the
		// stored config.
		assertEquals(1, server.hits("/ad/config/init"));
	}

	@Test
	public void configWithoutDataIsAskedForOnceMore() {
		new AdlibManager("nodata").onCreate(activity());
		// The "nodata" key answers without data, and the test ends once the second init request
		// has reached the server.
		waitFor(() -> server.hits("/ad/config/init") == 2);
	}

	@Test
	public void rollingBannerShowsExchangeAd() {
		Activity activity = activity();
		AdlibAdViewContainer container = new AdlibAdViewContainer(activity);
		activity.setContentView(container);
		AdlibManager manager = new AdlibManager("testkey");
		// The handler is set before onCreate and onResume, so every message of the first banner
		// pass is recorded.
		manager.setAdsHandler(handler);
		manager.onCreate(activity);
		manager.bindAdsContainer(container);
		manager.onResume(activity);

		waitFor(() -> find(container, WebView.class) != null);
		// At least one banner request carried prod "1"; other requests to /smart may have come
		// first.
		assertTrue(server.requests("/smart").stream().anyMatch(r -> "1".equals(r.params.get("prod"))));
		WebView web = find(container, WebView.class);
		// Robolectric renders nothing: play the page's end
		shadowOf(web).getWebViewClient().onPageFinished(web, "");
		waitFor(() -> messages.contains(AdlibManager.DID_SUCCEED));

		// The WebView found after success is the same one that loaded, now visible in the
		// container.
		assertTrue(find(container, WebView.class) == web && web.getVisibility() == View.VISIBLE);
		manager.onPause(activity);
		manager.onDestroy(activity);
	}

	@Test
	public void failedBannerPassSendsBannerFailedAndShowsBackfill() {
		Activity activity = activity();
		AdlibAdViewContainer container = new AdlibAdViewContainer(activity);
		activity.setContentView(container);
		View backfill = new View(activity);
		// For "noad" the server has no banner, so the pass fails.
		AdlibManager manager = new AdlibManager("noad");
		manager.setAdsHandler(handler);
		manager.setBannerBackfillView(backfill);
		manager.onCreate(activity);
		manager.bindAdsContainer(container);
		manager.onResume(activity);

		waitFor(() -> messages.contains(AdlibManager.BANNER_FAILED));
		assertTrue(messages.contains(AdlibManager.DID_ERROR));
		// After the failed pass the backfill view is a direct child of the bound container.
		assertTrue(backfill.getParent() == container);
		manager.onDestroy(activity);
	}

	@Test
	public void offlineBannerShowsBackfill() {
		Activity activity = activity();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline before the manager starts.
		shadowOf(cm).setActiveNetworkInfo(null);
		AdlibAdViewContainer container = new AdlibAdViewContainer(activity);
		activity.setContentView(container);
		View backfill = new View(activity);
		AdlibManager manager = new AdlibManager("testkey");
		manager.setAdsHandler(handler);
		manager.setBannerBackfillView(backfill);
		manager.onCreate(activity);
		manager.bindAdsContainer(container);
		manager.onResume(activity);

		// Offline, the manager puts the backfill view into the container and sends DID_ERROR
		// without any ad.
		waitFor(() -> backfill.getParent() == container);
		assertTrue(messages.contains(AdlibManager.DID_ERROR));
		manager.onDestroy(activity);
	}

	@Test
	public void scheduleKeepsBannerAndHalfBannerUse() throws Exception {
		AdlibManager manager = new AdlibManager("k");
		// setCacheConfig parses the given JSON into the manager's config; the xschedule values
		// come back through getBanner_use (80) and getHalf_use (30).
		AdlibAdPlatform.getInstance().setCacheConfig(activity(),
				new JSONObject("{\"xschedule\":{\"banner_use\":80,\"half_use\":30}}"), "k", manager);
		assertEquals(80, manager.getAdConfig().getBanner_use());
		assertEquals(30, manager.getAdConfig().getHalf_use());
	}

	@Test
	public void fullInterstitialReportsArrivalShowClickAndClose() {
		Activity activity = activity();
		AdlibManager manager = new AdlibManager("testkey");
		manager.onCreate(activity);
		// The interstitial is loaded only after the config and UDID are in place.
		waitFor(() -> AdlibAdPlatform.getInstance().isInitializedConfig(activity, "testkey") && AdlibAdPlatform.getInstance().getUDID() != null);
		manager.loadFullInterstitialAd(activity, handler);

		// Message 1 means the ad arrived, and the manager has by then started AdlibDialogActivity.
		waitFor(() -> messages.contains(1));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdlibDialogActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("2", server.lastParams("/smart").get("prod"));

		// setup runs the dialog activity's create and resume, which posts INTERSTITIAL_SHOWED to
		// the handler.
		ActivityController<AdlibDialogActivity> dialog = Robolectric.buildActivity(AdlibDialogActivity.class, started).setup();
		assertTrue(messages.contains(AdlibManager.INTERSTITIAL_SHOWED));
		View content = ((ViewGroup) dialog.get().findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) content).getChildAt(0).performClick();
		dialog.get().finish();
		dialog.pause();
		// finish and pause queue the close report on the main looper; idling it delivers
		// INTERSTITIAL_CLOSED before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// The full list pins the order: arrival, show, click, close, and nothing else.
		assertEquals(List.of(1, AdlibManager.INTERSTITIAL_SHOWED, AdlibManager.DID_CLICK, AdlibManager.INTERSTITIAL_CLOSED), messages);
	}

	@Test
	public void fullInterstitialWithoutAdFails() {
		Activity activity = activity();
		AdlibManager manager = new AdlibManager("noad");
		manager.onCreate(activity);
		manager.loadFullInterstitialAd(activity, handler);

		waitFor(() -> messages.contains(AdlibManager.INTERSTITIAL_FAILED));
		// Without an ad no dialog activity is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void startInterstitialShowsOncePerDayWithDailyRule() {
		Activity activity = activity();
		AdlibManager manager = new AdlibManager("dailykey");
		manager.onCreate(activity);
		// The "dailykey" config turns on the daily frequency rule, and onResume is called only
		// once that flag is read.
		waitFor(() -> manager.getAdConfig().isInters_daily_freq());
		manager.onResume(activity);

		// onResume alone starts the start interstitial; no load call is made.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The start interstitial is tagged with the position "@start".
		assertEquals("@start", started.getStringExtra("position"));
		Robolectric.buildActivity(AdlibDialogActivity.class, started).setup();
		// Once shown, the daily rule makes interstitials unavailable.
		assertFalse(manager.isAvailableInters());

		// the next start of the app on the same day shows none and tells the handler
		AdlibAdPlatform.getInstance().destroy();
		AdlibManager next = new AdlibManager("dailykey");
		next.onCreate(activity);
		waitFor(() -> AdlibAdPlatform.getInstance().getUDID() != null);
		next.loadFullInterstitialAd(activity, handler);
		waitFor(() -> messages.contains(1));
		// The load above started a dialog activity; taking it off the queue here leaves the final
		// null check about onResume alone.
		shadowOf(activity).getNextStartedActivity();
		int smartHits = server.hits("/smart");
		next.onResume(activity);
		waitFor(() -> messages.contains(AdlibManager.INTERSTITIAL_FAILED));
		// The hit count is unchanged, so the daily rule refuses the start interstitial before any
		// ad request and reports INTERSTITIAL_FAILED.
		assertEquals(smartHits, server.hits("/smart"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
