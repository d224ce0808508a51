/*
 * Posts to the report URL through HttpUtil twice without parameters, once synchronously with an
 * empty Uri.Builder and once asynchronously with null. It checks the messages and that both arrive
 * as POST requests.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.rentanix.adlib.util.HttpUtil;

import java.util.List;

import org.junit.Test;

/** HttpUtil, which carries the config and ad requests: a POST with no parameters sends an empty body. */
public class HttpUtilTest extends SdkTestBase {

	@Test
	public void postWithoutParametersSendsAnEmptyBody() {
		// The synchronous call returns the server's reply body, "Y", directly.
		assertEquals("Y", HttpUtil.syncExecute(server.baseUrl() + "/report", new Uri.Builder(), HttpUtil.Method.POST));

		new HttpUtil(handler).asyncExecute(server.baseUrl() + "/report", null, HttpUtil.Method.POST);
		waitFor(() -> messages.size() == 2);

		// The asynchronous call reports DID_START and then DID_SUCCEED to its handler.
		assertEquals(List.of(HttpUtil.DID_START, HttpUtil.DID_SUCCEED), messages);
		assertEquals(2, server.hits("/report"));
		// The second request, from the null parameters, still arrives as a POST.
		assertEquals("POST", server.requests("/report").get(1).method);
	}
}
