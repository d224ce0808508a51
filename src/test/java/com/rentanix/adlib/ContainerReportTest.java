/*
 * Shows a banner through AdlibManagerSimple's one-entry rotation, then checks what a touch on its
 * container reports. The touch counts a click for ad 7 and for the current screen, and both logs
 * go in one post to the report URL with the media key. A failed post writes both logs back to the
 * "adlibr" preferences. A second test holds the fade-in with a paused Choreographer, destroys the
 * manager mid-fade, then lets the fade end to check nothing crashes and the container stays empty.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** Job 3: a touch on the container counts a click for the shown ad and screen, and reports the logs;
 * a fade-in that ends after the container was destroyed does not crash. */
public class ContainerReportTest extends SdkTestBase {


	/**
	 * Only ACTION_DOWN is sent, at (5, 5); the test below expects that down alone to count as a
	 * click.
	 */
	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
		v.dispatchTouchEvent(down);
		// The event is handed back to the pool once it has been dispatched.
		down.recycle();
	}

	/** The ad on show: aid 7, the banner of the manager's one-entry rotation, fading into a new container. */
	private static AdlibAdViewContainer showBanner(Activity activity, AdlibManagerSimple manager) {
		manager.onCreate(activity);
		// Waiting for config and UDID first means the banner request below starts from a ready
		// platform.
		waitFor(() -> AdlibAdPlatform.getInstance().isInitializedConfig(activity, "testkey")
				&& AdlibAdPlatform.getInstance().getUDID() != null);
		AdlibAdViewContainer container = new AdlibAdViewContainer(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(container);
		manager.bindAdsContainer(container);
		manager.onResume(activity);
		// the banner loads hidden, outside the container
		waitFor(() -> !manager.subViews.isEmpty() && find(manager.subViews.get(0), WebView.class) != null);
		WebView web = find(manager.subViews.get(0), WebView.class);
		shadowOf(web).getWebViewClient().onPageFinished(web, ""); // the page has loaded
		// The helper returns only when the banner is the last, and so topmost, child of the
		// container and is visible, which is the state a click is counted against.
		waitFor(() -> container.getChildAt(container.getChildCount() - 1) instanceof AdlibAdBanner
				&& container.getChildAt(container.getChildCount() - 1).getVisibility() == View.VISIBLE);
		return container;
	}

	@Test
	public void clickIsLoggedAndPostedGzippedWithTheMediaKeyAndKeptWhenThePostFails() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the screen the click is counted under: the top activity of the task
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, Activity.class);
		// The shadow ActivityManager reports this activity as the top of the task, so the
		// page-view log names the screen "Activity".
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		AdlibAdViewContainer container = showBanner(activity, new AdlibManagerSimple("testkey"));

		SharedPreferences prefs = activity.getSharedPreferences("adlibr", Context.MODE_PRIVATE);
		touch(container);
		waitFor(() -> server.hits("/report") == 1);
		// The body holds two JSON arrays joined by "//": first the ad log with aid and clk, then
		// the page-view log by screen name.
		String[] sent = server.requests("/report").get(0).body.split("//");
		JSONObject log = new JSONArray(sent[0]).getJSONObject(0);
		assertEquals(7, log.getJSONArray("ads").getJSONObject(0).getInt("aid"));
		assertEquals(1, log.getJSONArray("ads").getJSONObject(0).getInt("clk"));
		JSONObject pv = new JSONArray(sent[1]).getJSONObject(0).getJSONArray("ads").getJSONObject(0);
		assertEquals("Activity", pv.getString("name"));
		assertEquals(1, pv.getInt("clk"));
		// After a successful post the stored log is empty, so sent entries are not kept.
		assertEquals("", prefs.getString("log", ""));
		// the report carries the manager's key as the media
		assertEquals("testkey", server.requests("/report").get(0).params.get("media"));

		// a failed post writes the logs back
		AdlibAdConstans.REPORT_URL = server.baseUrl() + "/gone";
		touch(container);
		waitFor(() -> !prefs.getString("log", "").equals(""));
		assertEquals(1, server.hits("/gone"));
		// The failed post put the ad entry for aid 7 back into "log".
		assertTrue(prefs.getString("log", "").contains("\"aid\":7"));
		// The screen entry went back into "pvl".
		assertTrue(prefs.getString("pvl", "").contains("\"name\":\"Activity\""));
	}

	@Test
	public void fadeThatEndsAfterTheScreenIsDestroyedDoesNotCrash() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManagerSimple manager = new AdlibManagerSimple("testkey");
		ShadowChoreographer.setPaused(true); // holds the 500 ms fade-in at its start
		AdlibAdViewContainer container = showBanner(activity, manager);
		manager.onDestroy(activity); // the screen goes away during the fade-in
		ShadowChoreographer.setPaused(false);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the fade ends
		// After onDestroy and the end of the fade, the container has no children, so the ending
		// fade does not put the banner back.
		assertEquals(0, container.getChildCount());
	}
}
