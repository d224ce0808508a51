package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.rentanix.adlib.platform.AdlibAdPlatform;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AdlibManagerTest extends SdkTestBase {

	@Test
	public void startWithKeyFetchesAndCachesConfig() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdlibManager manager = new AdlibManager("testkey");
		manager.onCreate(activity);
		waitFor(() -> !AdlibAdPlatform.getInstance().getMediaConfig(activity, "config_data", "testkey").equals(""));

		assertEquals(1, server.hits("/ad/config/init"));
		assertTrue(activity.getSharedPreferences("com.adlibr", 0).contains("config_data_utime|testkey"));

		// a second manager within the interval uses the cache
		new AdlibManager("testkey").onCreate(activity);
		assertEquals(1, server.hits("/ad/config/init"));
	}
}
