/*
 * Builds a vertical layout with an AdlibAdViewContainer at the top, creates one AdlibManager for
 * KEY and binds the container to it. The activity's onResume, onPause and onDestroy each forward
 * to the manager method of the same name. Every SDK message goes to the printer handler on the
 * main looper. showInterstitial and showImageAd are called from outside once the activity is set
 * up, and the image ad view is added to the same layout as the banner.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;

import com.rentanix.adlib.AdlibAdListener;
import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.AdlibManager;

/**
 * A host app's screen: the SDK's manager through the activity's lifecycle, a rolling banner in an
 * AdlibAdViewContainer, a full interstitial on request and an image ad view. It prints what the SDK
 * delivers.
 */
public class ExampleActivity extends Activity {
	static final String KEY = "testkey";

	AdlibManager manager;
	AdlibAdViewContainer banner;
	AdlibImageAdView imageAd;

	/**
	 * Bound to the main looper, so SDK code on other threads can post to it; it prints the message
	 * code and object and nothing else.
	 */
	private final Handler printer = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("  handler: what=" + msg.what + (msg.obj != null ? " obj=" + msg.obj : ""));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		banner = new AdlibAdViewContainer(this);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the banner spans the full width and wraps
		// its own height.
		layout.addView(banner, new LinearLayout.LayoutParams(-1, -2));
		setContentView(layout);

		manager = new AdlibManager(KEY);
		manager.onCreate(this);
		manager.setAdsHandler(printer);
		manager.bindAdsContainer(banner);
	}

	void showInterstitial() {
		manager.loadFullInterstitialAd(this, printer);
	}

	void showImageAd() {
		imageAd = new AdlibImageAdView(this, KEY);
		imageAd.setAdListener(new AdlibAdListener() {
			public void onReceiveAd() {
				// Reads the imageAd field, which showImageAd set before loadAd; a second call to
				// showImageAd replaces the field that this listener reads.
				System.out.println("  image ad: received, clicks go to " + imageAd.getClickUrl());
			}

			public void onFailedToReceiveAd() {
				System.out.println("  image ad: none");
			}
		});
		imageAd.loadAd(320, 480);
		((LinearLayout) banner.getParent()).addView(imageAd);
	}

	@Override
	protected void onResume() {
		super.onResume();
		manager.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		manager.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The manager is torn down before super.onDestroy, the reverse of onCreate, where super
		// ran first.
		manager.onDestroy(this);
		super.onDestroy();
	}
}
