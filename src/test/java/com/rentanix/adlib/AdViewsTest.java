/*
 * Robolectric tests that drive the image, dynamic and match-parent views against the server
 * SdkTestBase provides, then check what the views show, report and request. Each test builds a
 * fresh Activity and waits until the platform has its config and UDID. handler collects the
 * messages a request posts, and listener records ad events in the order they arrive.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.dynamic.AdlibAdDynamicRequest;
import com.rentanix.adlib.platform.interstitial.AdlibAdInterstitialPreRequest;
import com.rentanix.adlib.platform.interstitial.match.AdlibIntersMatchParentSmart;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 10, 11 and 13: the image ad view, the dynamic ad request and the match-parent interstitial view. */
public class AdViewsTest extends SdkTestBase {

	private final List<Message> got = new ArrayList<Message>();
	/**
	 * Bound to the main looper, so messages are handled only as that looper runs.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) copies the message, since the looper recycles the original once
			// handleMessage returns.
			got.add(Message.obtain(msg));
		}
	};
	private final List<String> events = new ArrayList<String>();
	private final AdlibAdListener listener = new AdlibAdListener() {
		public void onReceiveAd() {
			events.add("received");
		}

		public void onFailedToReceiveAd() {
			events.add("failed");
		}
	};
	private Activity activity;

	/**
	 * AdlibManagerBasic supplies the AdlibManagerCore the request classes take.
	 */
	private AdlibManagerCore start(String key) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManagerCore manager = new AdlibManagerBasic(key);
		manager.onCreate(activity);
		waitForConfig(key);
		return manager;
	}

	private void waitForConfig(String key) {
		waitFor(() -> AdlibAdPlatform.getInstance().isInitializedConfig(activity, key)
				&& AdlibAdPlatform.getInstance().getUDID() != null);
	}

	/** Like waitFor, but the main looper's clock stands still: an image load gets all the time it needs. */
	private static void waitStill(BooleanSupplier condition) {
		// The deadline is wall time because the looper's clock is never moved forward here.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// idle runs only tasks that are already due, leaving delayed ones waiting.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The sleep gives the request and image threads real time to finish.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Searches direct children only and returns the first ImageView, or null when there is none.
	 */
	private static ImageView image(ViewGroup v) {
		for (int i = 0; i < v.getChildCount(); i++) {
			if (v.getChildAt(i) instanceof ImageView) return (ImageView) v.getChildAt(i);
		}
		return null;
	}

	private ViewGroup content() {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}

	@Test
	public void imageAdViewShowsTheAdOpensItsLandingAndCountsTheImpressionOnAttach() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibImageAdView view = new AdlibImageAdView(activity, "testkey");
		view.setAdListener(listener);
		waitForConfig("testkey");
		view.loadAd(300, 400);
		waitStill(() -> view.isLoaded());
		// Then 500 ms of looper time lets posts delayed up to that long run before the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals(List.of("received"), events);
		assertEquals("2", server.lastParams("/smart").get("prod"));
		assertEquals("300", server.lastParams("/smart").get("width"));
		assertNotNull(image(view).getDrawable());
		// No impression is counted before the view is attached.
		assertEquals(0, server.hits("/imp"));

		content().addView(view);
		// Attaching the view to the content root is what sends the impression.
		waitFor(() -> server.hits("/imp") == 1);
		assertEquals("testkey", server.lastParams("/imp").get("key"));

		view.openBrowser();
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// The landing URL carries the key and the same prod value the /smart request sent.
		assertEquals(server.baseUrl() + "/clk?key=testkey&prod=2", browse.getDataString());
	}

	@Test
	public void imageAdViewWithoutAdTellsTheListener() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibImageAdView view = new AdlibImageAdView(activity, "noad");
		view.setAdListener(listener);
		waitForConfig("noad");
		view.loadAd(320, 480);
		// Waits for any event, so a stray "received" would fail the assertion below rather than
		// time out.
		waitFor(() -> !events.isEmpty());

		assertEquals(List.of("failed"), events);
	}

	@Test
	public void dynamicRequestHandsAViewWithTheAd() {
		AdlibManagerCore manager = start("testkey");
		// The requested 320 by 100 size shows up in the /smart request; height is checked below.
		new AdlibAdDynamicRequest(activity, manager, 1, 320, 100, false).query(handler);
		waitFor(() -> !got.isEmpty());

		// what 1 carries the built AdlibDynamicView in obj.
		assertEquals(1, got.get(0).what);
		AdlibDynamicView view = (AdlibDynamicView) got.get(0).obj;
		assertNotNull(image(view).getDrawable());
		assertEquals("#FFFFFF", view.getBgColor());
		assertEquals("DYN", server.lastParams("/smart").get("e_client"));
		assertEquals("100", server.lastParams("/smart").get("height"));
	}

	@Test
	public void matchParentViewShowsTheAdItIsGiven() throws Exception {
		AdlibManagerCore manager = start("testkey");
		new AdlibAdInterstitialPreRequest(activity, manager, false, false, false).query(handler);
		waitFor(() -> !got.isEmpty());
		// The pre-request's reply is a JSONObject; its adData goes to the view unchanged.
		Object ad = ((JSONObject) got.get(0).obj).get("adData");

		AdlibIntersMatchParentSmart view = new AdlibIntersMatchParentSmart(activity, "testkey");
		content().addView(view);
		// checkValidation must accept the data before show is called.
		assertTrue(view.checkValidation(ad));
		view.show();
		ImageView image = image(view);
		waitFor(() -> image.getDrawable() != null);

		// Child 0 is the progress bar, hidden once the image has loaded.
		assertEquals(View.GONE, ((ProgressBar) view.getChildAt(0)).getVisibility());
		waitFor(() -> server.hits("/imp") == 1);
	}
}
