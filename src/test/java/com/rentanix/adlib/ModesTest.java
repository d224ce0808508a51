package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.rentanix.adlib.platform.AdlibAdPlatform;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 15: test mode asks the config's demo URL for ads, alpha mode takes the config from the alpha gateway. */
public class ModesTest extends SdkTestBase {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void testModeRequestsAdsFromTheDemoUrl() {
		// "noad" has no live ads; the demo URL has one for every known key
		AdlibManagerSimple manager = new AdlibManagerSimple("noad");
		manager.setAdlibTestMode(true);
		manager.onCreate(activity);
		waitFor(() -> AdlibAdPlatform.getInstance().isInitializedConfig(activity, "noad")
				&& AdlibAdPlatform.getInstance().getUDID() != null);
		manager.requestInterstitial(handler);
		waitFor(() -> !messages.isEmpty());

		assertEquals(List.of(1), messages);
		assertEquals(1, server.hits("/smart/demo"));
		assertEquals(0, server.hits("/smart"));
	}

	@Test
	public void alphaModeTakesTheConfigFromTheAlphaGateway() {
		AdlibManagerBasic manager = new AdlibManagerBasic("testkey", handler);
		manager.setAdlibAlphaMode(true);
		manager.onCreate(activity);
		waitFor(() -> !messages.isEmpty());

		assertEquals(List.of(2), messages);
		assertEquals(1, server.hits("/alpha/ad/config/init"));
		assertEquals(0, server.hits("/ad/config/init"));
	}
}
