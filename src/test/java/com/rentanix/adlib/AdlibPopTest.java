/*
 * Runs the pop banner through AdlibManager, with the test calling the page's JavaScript bridge
 * itself because Robolectric runs no page script. showAdlibPop adds an AdlibPopView to the
 * activity's content view, which loads the pop page. Only the page's loadingEnd call lets it show
 * and send 1 to the handler; hideAdlibPop removes it and sends a second message. Clicks through
 * the bridge or plain links open their target in an outside activity, and a key with no pop ad
 * yields -1. The clock is advanced with runFor so that the show and hide animations finish.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rentanix.adlib.platform.AdlibAdPlatform;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Pop banner through AdlibManager against the ad-server stand-in; the test plays the pop page's part. */
public class AdlibPopTest extends SdkTestBase {

	private Activity activity;
	private AdlibManager manager;

	private void start(String key) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new AdlibManager(key);
		manager.onCreate(activity);
		waitFor(() -> AdlibAdPlatform.getInstance().isInitializedConfig(activity, key)
				&& AdlibAdPlatform.getInstance().getUDID() != null);
	}

	private AdlibPopView pop() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			// The pop is looked for only among the direct children of the content view, so null
			// means it is not attached there.
			if (content.getChildAt(i) instanceof AdlibPopView) return (AdlibPopView) content.getChildAt(i);
		}
		return null;
	}

	/** Runs the main looper with its clock moved on, so that the pop's animations end. */
	private static void runFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void popShownAfterLoadingEndAndClosedByHide() {
		start("testkey");
		manager.setAdlibPopFrameColor(Color.parseColor("#333333"));
		manager.setAdlibPopCloseButtonStyle(22);
		manager.setAdlibPopAnimationType(12, 12);
		manager.showAdlibPop(activity, 1, 10, handler);
		waitFor(() -> pop() != null);

		// The pop request carries prod "4".
		assertEquals("4", server.lastParams("/smart").get("prod"));
		WebView web = find(pop(), WebView.class);
		assertNotNull(web);
		// The pop page URL is the server's /pop path with the media key and prod added as query
		// parameters.
		assertEquals(server.baseUrl() + "/pop?key=testkey&prod=4", shadowOf(web).getLastLoadedUrl());
		runFor(2000);
		// Even after two seconds of animation time nothing has been sent, so the pop waits for the
		// page and not for a timer.
		assertTrue("not shown before the page's loadingEnd", messages.isEmpty());

		// the page's onload: gotoAds.loadingEnd()
		((AdlibPopView.AndroidBridge) shadowOf(web).getJavascriptInterface("gotoAds")).loadingEnd();
		runFor(2000);
		// After loadingEnd and the animation, exactly one message, 1, has arrived.
		assertEquals(Arrays.asList(1), messages);

		// the close button's image came out of the SDK's assets
		assertTrue(new File(AdlibConfig.getResourcePath(activity) + "pop_button/close_bk.png").length() > 0);

		manager.hideAdlibPop();
		runFor(2000);
		// Hiding adds 8626 after the 1, and no other message arrives.
		assertEquals(Arrays.asList(1, 8626), messages);
		assertNull(pop());
	}

	@Test
	public void popClicksOpenTheirTargetOutsideThePop() {
		start("testkey");
		manager.showAdlibPop(activity, 1, 10, handler);
		waitFor(() -> pop() != null);
		WebView web = find(pop(), WebView.class);
		String page = shadowOf(web).getLastLoadedUrl();
		((AdlibPopView.AndroidBridge) shadowOf(web).getJavascriptInterface("gotoAds")).loadingEnd();
		runFor(2000);

		// the page's go2 with an app-store type: the landing is opened, the click URL only requested
		((AdlibPopView.AndroidBridge) shadowOf(web).getJavascriptInterface("gotoAds"))
				.go2(server.baseUrl() + "/clk?prod=4", "market://details?id=com.example.game", "market");
		// A short run lets the activity start posted by go2 happen.
		runFor(100);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The landing URL becomes the data of an ACTION_VIEW intent, so the store page opens
		// outside the pop.
		assertEquals("market://details?id=com.example.game", started.getDataString());
		// The click URL is only requested in the background, once, and not opened.
		waitFor(() -> server.hits("/clk") == 1);

		// a plain link on the page goes to the browser; the pop keeps its own page
		String link = server.baseUrl() + "/landing?from=link";
		// shouldOverrideUrlLoading returns true, so the WebView itself does not load the link.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		// The last loaded URL is still the pop page, showing the link did not replace it.
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(link, started.getDataString());
	}

	@Test
	public void noPopAdGivesMinusOne() {
		start("noad");
		manager.showAdlibPop(activity, 2, 0, handler);
		waitFor(() -> !messages.isEmpty());

		assertEquals(1, server.hits("/smart"));	// the server was asked and had no pop
		// With no pop ad the handler gets only -1 and no pop view is added.
		assertEquals(Arrays.asList(-1), messages);
		assertNull(pop());
	}
}
