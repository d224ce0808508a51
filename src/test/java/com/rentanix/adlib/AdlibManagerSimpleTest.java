/*
 * Drives AdlibManagerSimple through its preloaded interstitial and its banner rotation. Each test
 * first waits until the platform has both the config for "testkey" and a UDID. The interstitial
 * test then loads an ad and checks a ten-minute freshness window. It checks that a show consumes
 * the ad and that the dialog activity reports the show. The banner test watches the one entry load
 * hidden in manager.subViews. When its page finishes, the entry moves visibly into the bound
 * container.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 8: AdlibManagerSimple's preloaded interstitial and its one-entry banner rotation. */
public class AdlibManagerSimpleTest extends SdkTestBase {

	private Activity activity;
	private AdlibManagerSimple manager;

	private void start() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new AdlibManagerSimple("testkey");
		manager.onCreate(activity);
		// Both conditions are awaited so that the ad requests below start from a platform that has
		// its config and its device id.
		waitFor(() -> AdlibAdPlatform.getInstance().isInitializedConfig(activity, "testkey")
				&& AdlibAdPlatform.getInstance().getUDID() != null);
	}

	@Test
	public void preloadedInterstitialIsShownOnceAndExpiresAfterTenMinutes() throws Exception {
		start();
		manager.requestInterstitial(handler);
		waitFor(() -> !messages.isEmpty());

		// The first message after a successful load is 1.
		assertEquals(1, (int) messages.get(0));
		// The interstitial request carries prod "2", the same value the full interstitial in
		// AdlibManagerTest sends.
		assertEquals("2", server.lastParams("/smart").get("prod"));
		assertTrue(manager.isLoadedInterstitial());
		// a second request while the ad is fresh asks nothing
		manager.requestInterstitial(handler);
		// The hit count stays at 1, so a fresh preloaded ad stops a new request.
		assertEquals(1, server.hits("/smart"));

		// an ad loaded more than 10 minutes ago is gone
		manager.preInterstitialObj.put("adDate", System.currentTimeMillis() - 10 * 60 * 1000L - 1000);
		assertFalse(manager.isLoadedInterstitial());
		manager.showInterstitial();
		// With the expired ad nothing is started, which proves showInterstitial checks freshness
		// and not just presence.
		assertNull(shadowOf(activity).getNextStartedActivity());

		manager.requestInterstitial(handler);
		waitFor(() -> messages.size() == 2);
		manager.showInterstitial();
		// The second call starts no activity, as the check below shows: the first show consumes
		// the preloaded ad.
		manager.showInterstitial();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdlibDialogActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("preload", false));
		// The intent marks itself as a preload and carries adMode 21, which the dialog activity
		// gets from the manager.
		assertEquals(21, intent.getIntExtra("adMode", 0));
		assertNull("started once", shadowOf(activity).getNextStartedActivity());
		assertFalse(manager.isLoadedInterstitial());

		// the dialog activity shows the preloaded ad and tells the request's handler
		Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup();
		waitFor(() -> messages.contains(AdlibManagerCore.INTERSTITIAL_SHOWED));
	}

	@Test
	public void bannerRotationHasTheOneAdlibEntry() {
		start();
		AdlibAdViewContainer container = new AdlibAdViewContainer(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(container);
		manager.bindAdsContainer(container);
		manager.onResume(activity, handler);
		// the banner loads hidden, outside the container
		waitFor(() -> !manager.subViews.isEmpty() && find(manager.subViews.get(0), WebView.class) != null);

		// The banner request carries prod "1".
		assertEquals("1", server.lastParams("/smart").get("prod"));
		WebView web = find(manager.subViews.get(0), WebView.class);
		shadowOf(web).getWebViewClient().onPageFinished(web, ""); // the page has loaded
		waitFor(() -> messages.contains(AdlibManagerCore.DID_SUCCEED));
		// The last child of the container is the one on top, so the shown banner is read from
		// there.
		View shown = container.getChildAt(container.getChildCount() - 1);
		assertTrue(shown instanceof AdlibAdBanner);
		assertEquals(View.VISIBLE, shown.getVisibility());
		// The last request has no house parameter, so the entry shown is aid 7 and not the house
		// banner.
		assertNull("aid 7, not the house banner 711", server.lastParams("/smart").get("house"));
	}
}
