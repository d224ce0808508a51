/*
 * Calls AdlibPlugin's static entry points in the order a game would, on a plain Robolectric
 * activity, with the SDK's config and report URLs pointed at a local AdServer. The condition form
 * of run advances the main looper 20 ms at a time alongside real sleeps until the condition holds
 * or ten seconds pass. run(ms) only jumps the looper clock and gives background threads no time.
 * Interstitials are closed by building AdlibDialogActivity from the intent the SDK started. The
 * pop page's load is completed by calling its JavaScript bridge directly.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.AdlibPopView;
import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.unity.AdlibPlugin;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.AdServer;

/**
 * Plays Unity's part: a game calls the plugin's entry points in order, on an activity under
 * Robolectric, against the ad-server stand-in. The stand-in for UnityPlayer prints every
 * UnitySendMessage. Run: mvn -o -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void game() throws Exception {
		AdServer server = AdServer.start();
		AdlibAdConstans.CONFIG_URL = server.baseUrl() + "/ad/config/init";
		AdlibAdConstans.REPORT_URL = server.baseUrl() + "/report";
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

			step("Initialize, setCallbackHandlerName");
			// The key is passed as JSON under ADLIB, and the config wait below checks the same
			// testkey.
			AdlibPlugin.Initialize(activity, "{\"ADLIB\":\"testkey\"}");
			AdlibPlugin.setCallbackHandlerName("AdlibCallback");
			run(() -> AdlibAdPlatform.getInstance().isInitializedConfig(activity, "testkey"));

			step("ShowBanner");
			AdlibPlugin.ShowBanner("BANNER", false, false, 0);
			// The banner counts as requested only once the server has seen a /smart call; prod is
			// read from the parameters of the last such call.
			run(() -> server.hits("/smart") > 0);
			System.out.println("  banner requested: prod=" + server.lastParams("/smart").get("prod"));

			step("LoadInterstitialAd");
			AdlibPlugin.LoadInterstitialAd();
			run(() -> shadowOf(activity).peekNextStartedActivity() != null);
			// Android shows the interstitial activity; the player closes it
			Intent started = shadowOf(activity).getNextStartedActivity();
			ActivityController<AdlibDialogActivity> inters = Robolectric.buildActivity(AdlibDialogActivity.class, started).setup();
			inters.get().finish();
			inters.pause();
			// run(() -> true) still makes one round, because the do-while idles the looper before
			// it tests the condition, so messages from the closed interstitial get handled.
			run(() -> true);

			step("ShowPopBanner");
			AdlibPlugin.ShowPopBanner("#333333", "BLACK", true, true, "TOP", 10);
			// Searched from the window's decor view, so the pop view is found wherever in the tree
			// the SDK placed it.
			run(() -> find(activity.getWindow().getDecorView(), AdlibPopView.class) != null);
			// Robolectric runs no page script: do what the pop page's onload does
			WebView page = find(find(activity.getWindow().getDecorView(), AdlibPopView.class), WebView.class);
			((AdlibPopView.AndroidBridge) shadowOf(page).getJavascriptInterface("gotoAds")).loadingEnd();
			// Moves the looper clock 2 s in one go so delayed main-thread work runs; no real time
			// passes.
			run(2000);

			step("HidePopBanner");
			AdlibPlugin.HidePopBanner();
			run(2000);

			step("ShowRewardLink, HideRewardLink (reward links are discontinued: nothing shows)");
			AdlibPlugin.ShowRewardLink("slot", "RIGHT_TOP", 10, 10);
			AdlibPlugin.HideRewardLink();
			run(500);

			step("HideBanner, Pause, Resume");
			AdlibPlugin.HideBanner();
			AdlibPlugin.Pause();
			AdlibPlugin.Resume();
			// Pause and Resume back to back, then one second of looper time for the work they
			// posted.
			run(1000);
		} finally {
			server.stop();
		}
	}

	private static void step(String s) {
		System.out.println("Unity -> " + s);
	}

	/** Runs the main looper in step with real time while background threads work, until done (10 s at most). */
	private static void run(BooleanSupplier done) throws InterruptedException {
		// The loop body always runs at least once, even when done is already true.
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
	}

	private static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Depth-first search that includes v itself; the first match in child order wins, and null
	 * means none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
