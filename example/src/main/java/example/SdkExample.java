/*
 * Drives ExampleActivity through a whole run under Robolectric against a local AdServer. It points
 * the SDK's static config and report URLs at that server and resets the platform singleton. It
 * then steps through the banner, the start interstitial, a full interstitial, an image ad and the
 * exit flow, printing what appears. The SDK works on background threads and posts to the main
 * looper, so each step waits with run: the looper clock moves with real time until a condition
 * holds or ten seconds pass. closeStartedAds acts as Android for each activity the SDK starts, and
 * find walks the view tree for the banner's WebView.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.AdServer;

/**
 * Runs ExampleActivity, the host app's part, under Robolectric against the ad-server stand-in and
 * prints what the SDK delivers. Run: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

	@Test
	public void app() throws Exception {
		AdServer server = AdServer.start();
		// These URLs are static fields, so every manager in this JVM talks to this server from
		// here on.
		AdlibAdConstans.CONFIG_URL = server.baseUrl() + "/ad/config/init";
		AdlibAdConstans.REPORT_URL = server.baseUrl() + "/report";
		// a new process: the Unity example may have run first in this JVM and left its first manager
		AdlibAdPlatform.getInstance().destroy();
		try {
			System.out.println("== app starts (key " + ExampleActivity.KEY + ")");
			// setup runs create, start and resume, so the manager's onCreate and onResume have
			// both run when this returns.
			ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
			ExampleActivity activity = app.get();
			// Waits at most 10 s for the platform to hold a config for KEY. If none arrives, the
			// later steps still run and print whatever they find.
			run(() -> AdlibAdPlatform.getInstance().isInitializedConfig(activity, ExampleActivity.KEY));
			System.out.println("  config from the stand-in: " + server.hits("/ad/config/init") + " request");

			System.out.println("== banner");
			// The SDK adds the banner's WebView only after the config arrives, so it is polled for
			// instead of looked up once.
			run(() -> find(activity.banner) != null);
			WebView page = find(activity.banner);
			// Robolectric renders no page: say it has finished, as the WebView would
			shadowOf(page).getWebViewClient().onPageFinished(page, "");
			// Half a second for the container to react to onPageFinished before its visibility is
			// read.
			run(500);
			System.out.println("  shown in the container: " + (page.getVisibility() == View.VISIBLE)
					+ ", page: " + shadowOf(page).getLastLoadDataWithBaseURL().data);

			// a start interstitial follows the first resume when the config is there in time
			closeStartedAds(activity);

			System.out.println("== full interstitial");
			activity.showInterstitial();
			// peek leaves the intent queued, so closeStartedAds can still take it.
			run(() -> shadowOf(activity).peekNextStartedActivity() != null);
			closeStartedAds(activity);

			System.out.println("== image ad");
			activity.showImageAd();
			// Waits for the image ad's reply; the 500 ms after it lets the impression request
			// reach the server before /imp hits are counted.
			run(() -> activity.imageAd.isLoaded());
			run(500);
			System.out.println("  impressions sent: " + server.hits("/imp"));

			System.out.println("== app ends");
			// finish comes before pause, so the activity is finishing during onPause, the case in
			// which the manager shows the end dialog and end interstitial.
			activity.finish();
			app.pause().stop().destroy();
			// the exit interstitial: the campaign's exit dialog asks for a newer app version
			run(() -> shadowOf(activity).peekNextStartedActivity() != null);
			closeStartedAds(activity);
		} finally {
			server.stop();
		}
	}

	/** Opens each activity the SDK started, as Android would, prints it and closes it. */
	private static void closeStartedAds(ExampleActivity activity) {
		Intent started;
		// getNextStartedActivity removes each intent as it returns it, so an ad that starts
		// another activity when it closes is handled in the same loop.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("  activity started: " + started.getComponent().getShortClassName()
					+ " type=" + started.getStringExtra("type") + " position=" + started.getStringExtra("position"));
			// Building AdlibDialogActivity from the SDK's own intent gives it the extras it reads.
			// finish and pause end it, and 300 ms lets its messages run before the next intent is
			// taken.
			ActivityController<AdlibDialogActivity> ad = Robolectric.buildActivity(AdlibDialogActivity.class, started).setup();
			ad.get().finish();
			ad.pause();
			run(300);
		}
	}

	/**
	 * Searches only the container's children, depth first, so the container itself never matches;
	 * returns null while no WebView has been added yet.
	 */
	private static WebView find(ViewGroup container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			WebView w = findIn(container.getChildAt(i));
			if (w != null) return w;
		}
		return null;
	}

	private static WebView findIn(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findIn(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	private static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		// A fixed wait built on the condition form, so the looper keeps running throughout it.
		run(() -> System.currentTimeMillis() >= end);
	}

	/** Lets the main looper run, its clock in step with real time, until the condition holds (10 s at most). */
	private static void run(BooleanSupplier until) {
		// When the cap runs out the wait just ends, so a condition that never holds does not fail
		// the test.
		long end = System.currentTimeMillis() + 10000;
		while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
			// idleFor moves the paused looper clock 20 ms and runs whatever became due, and the
			// sleep gives background threads the same 20 ms of real time. Example: run(500) makes
			// about 25 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait at once, and the condition may still be false.
				return;
			}
		}
	}
}
