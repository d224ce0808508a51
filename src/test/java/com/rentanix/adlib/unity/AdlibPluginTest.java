package com.rentanix.adlib.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.AdlibPopView;
import com.rentanix.adlib.SdkTestBase;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Unity entry points against the ad-server stand-in; the test plays Unity's part. */
public class AdlibPluginTest extends SdkTestBase {

	private Activity activity;

	@Before
	public void setUp() {
		AdlibPlugin.instance = null;
		UnityPlayer.SENT.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void initialize(String json) {
		AdlibPlugin.Initialize(activity, json);
		AdlibPlugin.setCallbackHandlerName("AdlibCallback");
	}

	/** Initialize with the key, then wait as a game would for the SDK's config and device id. */
	private void initializeWithKey(String key) {
		initialize("{\"ADLIB\":\"" + key + "\"}");
		waitFor(() -> AdlibAdPlatform.getInstance().isInitializedConfig(activity, key)
				&& AdlibAdPlatform.getInstance().getUDID() != null);
	}

	/** The methods UnitySendMessage got, all for the callback object. */
	private static List<String> sent() {
		List<String> methods = new ArrayList<String>();
		for (String[] call : UnityPlayer.SENT) {
			assertEquals("AdlibCallback", call[0]);
			methods.add(call[1]);
		}
		return methods;
	}

	private ViewGroup content() {
		return activity.findViewById(android.R.id.content);
	}


	private static void runFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void bannerShownInContentViewAndRemovedByHideBanner() {
		initializeWithKey("testkey");
		AdlibPlugin.ShowBanner("BANNER", false, false, 10);

		AdlibAdViewContainer avc = find(content(), AdlibAdViewContainer.class);
		assertNotNull(avc);
		assertEquals(content(), avc.getParent().getParent());
		waitFor(() -> server.hits("/smart") > 0);
		assertEquals("1", server.lastParams("/smart").get("prod"));

		AdlibPlugin.HideBanner();
		assertNull(find(content(), AdlibAdViewContainer.class));
	}

	@Test
	public void interstitialCallbacksReachUnity() {
		initializeWithKey("testkey");
		AdlibPlugin.LoadInterstitialAd();
		waitFor(() -> sent().contains("OnReceivedInterstitialAd"));

		Intent started = shadowOf(activity).getNextStartedActivity();
		ActivityController<AdlibDialogActivity> dialog = Robolectric.buildActivity(AdlibDialogActivity.class, started).setup();
		dialog.get().finish();
		dialog.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("OnReceivedInterstitialAd", "OnClosedInterstitialAd"), sent());
		assertEquals("ADLIBr", UnityPlayer.SENT.get(0)[2]);
	}

	@Test
	public void popCallbacksReachUnity() {
		initializeWithKey("testkey");
		AdlibPlugin.ShowPopBanner("#333333", "BLACK", true, false, "TOP", 10);
		waitFor(() -> find(content(), AdlibPopView.class) != null);

		// Robolectric runs no page script: do what the pop page's onload does
		WebView web = find(find(content(), AdlibPopView.class), WebView.class);
		((AdlibPopView.AndroidBridge) shadowOf(web).getJavascriptInterface("gotoAds")).loadingEnd();
		runFor(2000);
		AdlibPlugin.HidePopBanner();
		runFor(2000);
		assertEquals(Arrays.asList("OnReceivedPopBanner", "OnClosedPopBanner"), sent());
		assertNull(find(content(), AdlibPopView.class));
	}

	@Test
	public void failuresReachUnity() {
		initializeWithKey("noad");
		AdlibPlugin.LoadInterstitialAd();
		AdlibPlugin.ShowPopBanner("#333333", "WHITE", false, false, "BOTTOM", 0);
		waitFor(() -> sent().size() == 2);

		assertTrue(sent().containsAll(Arrays.asList("OnFailedToReceiveInterstitialAd", "OnFailedToReceivePopBanner")));
	}

	@Test
	public void rewardLinkCallsAreHarmless() {
		initializeWithKey("testkey");
		int children = content().getChildCount();
		AdlibPlugin.ShowRewardLink("slot", "RIGHT_TOP", 10, 10);
		AdlibPlugin.ShowRewardLinkWithPixel("slot", "LEFT_BOTTOM", 10, 10);
		AdlibPlugin.HideRewardLink();
		runFor(1000);

		assertEquals(children, content().getChildCount());
		assertTrue(sent().isEmpty());
	}

	@Test
	public void pauseAndResumeReachTheManager() {
		// dailykey: no dialogs; its interstitials show at the start and at the exit
		initializeWithKey("dailykey");
		AdlibPlugin.Resume();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("@start", shadowOf(activity).getNextStartedActivity().getStringExtra("position"));

		activity.finish();
		AdlibPlugin.Pause();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("@exit", shadowOf(activity).getNextStartedActivity().getStringExtra("position"));
	}

	@Test
	public void initializeWithoutAdlibKeySetsNothingUpAndEachKeyedCallKeysItsNewManager() {
		initialize("{\"ADMOB\":\"a1\"}");
		int children = content().getChildCount();
		AdlibPlugin.ShowBanner("BANNER", false, true, 0);
		AdlibPlugin.LoadInterstitialAd();
		AdlibPlugin.ShowPopBanner("#333333", "BLACK", true, true, "TOP", 0);
		AdlibPlugin.Resume();
		runFor(1000);

		assertNull(AdlibPlugin.instance().manager);
		assertSame(activity, AdlibPlugin.instance().activity);
		assertEquals("", AdlibPlugin.instance().admobId);
		assertEquals(children, content().getChildCount());
		assertEquals(0, server.hits("/ad/config/init"));
		assertTrue(sent().isEmpty());

		// each keyed call gives its own new manager the key, also after a first keyed call
		initializeWithKey("dailykey");
		initializeWithKey("testkey");
		assertEquals("testkey", AdlibPlugin.instance().manager.getAdlibKey());
		assertEquals("testkey", server.lastParams("/ad/config/init").get("key"));
		assertEquals("testkey", activity.getSharedPreferences("adlibr", 0).getString("api", ""));
	}
}
