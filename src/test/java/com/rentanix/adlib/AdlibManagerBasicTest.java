/*
 * Checks that AdlibManagerBasic, once created on an activity, passes the result of its config
 * request to the host's Handler as one message: the config as a JSON string, an error for an
 * unknown key, or, for a reply without data, the second reply after one more request. Each test
 * builds a fresh activity, starts the manager and waits until the main-looper handler has recorded
 * a message.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 9: AdlibManagerBasic hands the config, or the error, to the host's handler. */
public class AdlibManagerBasicTest extends SdkTestBase {

	private final List<Message> got = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) takes a copy because the looper recycles the delivered message
			// after handleMessage returns, which would reset what and obj on the stored one.
			got.add(Message.obtain(msg));
		}
	};

	private void start(String key) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new AdlibManagerBasic(key, handler).onCreate(activity);
		// Returns as soon as the first message has arrived, so each test reads got.get(0) and
		// counts any later ones.
		waitFor(() -> !got.isEmpty());
	}

	@Test
	public void handlerGetsTheConfig() throws Exception {
		start("testkey");
		assertEquals(2, got.get(0).what);
		JSONObject config = new JSONObject((String) got.get(0).obj);
		// The request URL in the xsmart section is built on the test server's base URL.
		assertEquals(server.baseUrl() + "/smart", config.getJSONObject("xsmart").getString("request_url"));
	}

	@Test
	public void handlerGetsTheErrorForAnUnknownKey() {
		start("unknownkey");
		assertEquals(1, got.get(0).what);
		// Exactly one message arrives: an unknown key yields the error alone, with no retry
		// reaching the handler.
		assertEquals(1, got.size());
	}

	@Test
	public void replyWithoutDataIsAskedAgain() {
		start("nodata");
		// 3 made the manager ask once more; the second answer (again no data) went to the host
		assertEquals(2, server.hits("/ad/config/init"));
		// Two requests to the config endpoint still give the host a single message.
		assertEquals(1, got.size());
		assertEquals(3, got.get(0).what);
	}
}
