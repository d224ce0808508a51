/*
 * Sends one POST. post stores the URL, body and params and queues this object with
 * ConnectionManager, which later calls run. run builds the query string, writes the body as given,
 * reads the whole reply and answers on the handler. It then tells ConnectionManager the request is
 * done. Each object carries one request, so a second post before run overwrites the stored fields.
 */
package com.rentanix.adlib;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.util.ConnectionManager;
import com.rentanix.adlib.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Posts a gzip-compressed body in the background. The params go in the query string, the body
 * is sent as is with Content-Encoding: gzip. The handler gets DID_SUCCEED with the reply text (its
 * lines joined), or DID_ERROR on a failure (a reply other than 200, or an exception).
 */
public class AdlibHttpConnection implements Runnable {

	/**
	 * Used as msg.what. For DID_SUCCEED, obj is the reply String; for DID_ERROR, obj is either a
	 * "responseCode:N" String or the Exception.
	 */
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	private Handler handler;
	private String requestURL;
	private ByteArrayEntity body;
	private ArrayList<NameValuePair> params;

	public AdlibHttpConnection(Handler _handler) {
		this.handler = _handler;
	}

	public void post(String url, ByteArrayEntity body, ArrayList<NameValuePair> params) {
		this.requestURL = url;
		this.body = body;
		this.params = params;
		ConnectionManager.getInstance().push(this);
	}

	@Override
	public void run() {
		String urlStr = requestURL;
		HttpURLConnection conn = null;
		try {
			String query = "";
			if (params != null) {
				for (NameValuePair p : params) {
					// Example: params a=1 and b="x y" give a=1&b=x+y; a null value is sent as an
					// empty string.
					if (query.length() > 0) query += "&";
					query += URLEncoder.encode(p.getName(), "UTF-8") + "=" + URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8");
				}
			}
			if (query.length() > 0) {
				urlStr = requestURL + (requestURL.indexOf("?") > 0 ? "&" : "?") + query;
			}

			conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setConnectTimeout(AdlibAdConstans.HTTP_CONNECTION_TIMEOUT);
			conn.setReadTimeout(AdlibAdConstans.HTTP_READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			// The body is written unchanged, so the caller must pass gzip bytes; this header only
			// declares them.
			conn.setRequestProperty("Content-Encoding", "gzip");

			OutputStream os = conn.getOutputStream();
			// With a null body the POST is still sent, just empty.
			if (body != null) body.writeTo(os);
			os.flush();
			os.close();

			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				String response = "";
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				while ((line = br.readLine()) != null) {
					// Lines are joined with no separator, so line breaks in the reply are lost.
					response += line;
				}
				br.close();
				LogUtil.getInstance().privateLog(AdlibHttpConnection.class, "[POST]requestURL : " + urlStr + "\nresponse : " + response);
				if (handler != null) handler.sendMessage(Message.obtain(handler, DID_SUCCEED, response));
			} else {
				LogUtil.getInstance().privateLog(AdlibHttpConnection.class, "[POST]requestURL : " + urlStr + "\nresponseCode : " + responseCode);
				if (handler != null) handler.sendMessage(Message.obtain(handler, DID_ERROR, "responseCode:" + responseCode));
			}
		} catch (Exception e) {
			LogUtil.getInstance().privateErrorLog(AdlibHttpConnection.class, "[POST]requestURL : " + urlStr + "\npost exception : " + e.toString());
			// Any exception thrown while building, sending or reading, including timeouts and bad
			// URLs, ends as DID_ERROR with the exception as obj.
			if (handler != null) handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		} finally {
			if (conn != null) conn.disconnect();
		}
		// Reached after success and after caught failures alike, so ConnectionManager hears the
		// request ended in both cases.
		ConnectionManager.getInstance().didComplete(this);
	}
}
