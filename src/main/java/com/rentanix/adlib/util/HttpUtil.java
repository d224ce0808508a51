/*
 * Sends HTTP GET or POST requests with the encoded query of a Uri.Builder and reads a 200 response
 * as text. As a Runnable, an instance is set up by asyncExecute and queued on ConnectionManager.
 * run then posts DID_START, and afterwards DID_SUCCEED with the body or DID_ERROR with a status
 * string or the throwable, and finally calls didComplete. syncExecute does the same work on the
 * calling thread with default timeouts and returns the body, "" for a non-200 status, or null on
 * failure.
 */
package com.rentanix.adlib.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibAdConstans;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil implements Runnable {

	public enum Method {
		POST, GET,
	}

	private Handler handler;

	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;
	public static final int DID_RETRY = 3;

	/**
	 * A value of zero or less means the AdlibAdConstans default is used.
	 */
	private int conn_timeout = 0;
	private int read_timeout = 0;
	private String requestURL;
	private Uri.Builder builder;
	private Method method;

	public HttpUtil() {
	}

	public HttpUtil(Handler _handler) {
		this.handler = _handler;   
	}

	public HttpUtil(Handler _handler, int _conn_timeout, int _read_timeout) {
		this.handler = _handler; 
		this.conn_timeout = _conn_timeout;
		this.read_timeout = _read_timeout;
	}

	@Override
	public void run() {
		// DID_START is posted before any work, so the receiver sees it even when the request then
		// fails.
		if (handler != null)
			handler.sendMessage(Message.obtain(handler, DID_START));

		URL url = null;
		String response = "";
		HttpURLConnection conn = null;
		String query = null;
		String urlStr = "";

		try {
			// getEncodedQuery gives the query already encoded, e.g. a=1&b=x%20y.
			if (builder != null)
				if (builder.build()!=null)
					query = builder.build().getEncodedQuery();

			if (query != null && !query.equals("")) {
				// Joins with & when the URL already has a query: "base?x=1" plus "a=2" gives
				// "base?x=1&a=2", otherwise "base?a=2". Because the test is > 0, a '?' at position
				// 0 takes the second branch.
				if (requestURL.indexOf("?")>0) {
					urlStr = requestURL+"&"+query;
				} else {
					urlStr = requestURL+"?"+query;
				}
			} else {
				urlStr = requestURL;
			}
			// GET sends the query in the URL; POST goes to the bare requestURL and writes the
			// query as the body.
			if (method == Method.GET) {
				url = new URL(urlStr);
				conn = (HttpURLConnection) url.openConnection();
				if (read_timeout > 0) {
					conn.setReadTimeout(read_timeout);
				}
				else {
					conn.setReadTimeout(AdlibAdConstans.HTTP_READ_TIMEOUT);
				}
				if (conn_timeout > 0) {
					conn.setConnectTimeout(conn_timeout);
				}
				else {
					conn.setConnectTimeout(AdlibAdConstans.HTTP_CONNECTION_TIMEOUT);
				}
				conn.setRequestMethod("GET");
			} else if (method == Method.POST) {
				url = new URL(requestURL);
				conn = (HttpURLConnection) url.openConnection();
				if (read_timeout > 0) {
					conn.setReadTimeout(read_timeout);
				}
				else {
					conn.setReadTimeout(AdlibAdConstans.HTTP_READ_TIMEOUT);
				}
				if (conn_timeout > 0) {
					conn.setConnectTimeout(conn_timeout);
				}
				else {
					conn.setConnectTimeout(AdlibAdConstans.HTTP_CONNECTION_TIMEOUT);
				}
				conn.setRequestMethod("POST");

				conn.setDoInput(true);
				conn.setDoOutput(true);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				if (query != null)
					writer.write(query);
				writer.flush();
				writer.close();
				os.close();
			} else {
				// A null method returns at once: no result message is posted, and didComplete,
				// which follows the try, is skipped.
				return;
			}
			// Only exactly 200 counts as success; other 2xx codes, redirects and errors all take
			// the error branch.
			int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					// readLine drops the line breaks, so a body "a\nb" arrives as "ab".
					response += line;
				}
				br.close();
				conn.disconnect();

				LogUtil.getInstance().privateLog(HttpUtil.class,
						"[" + method + "]requestURL : " + urlStr + "\nresponse : "
								+ response);

				if (handler != null) {
					Message message = Message.obtain(handler, DID_SUCCEED, response);
					handler.sendMessage(message);
				}
			} else {
				conn.disconnect();
				LogUtil.getInstance().privateLog(HttpUtil.class,
						"[" + method + "]requestURL : " + urlStr + "\nresponseCode : "
								+ responseCode);

				if (handler != null) {
					// Here obj is a String, while the catch blocks below send the Throwable
					// itself, so receivers must check the type of obj.
					handler.sendMessage(Message.obtain(handler, DID_ERROR, "responseCode:"+responseCode));
				}
			}
		} catch (Exception e) {
			response = null;
			LogUtil.getInstance().privateErrorLog(HttpUtil.class,
					"[" + method + "]requestURL : " + urlStr
							+ "\nasyncExecute exception : " + e.toString());
			if (handler != null) {
				handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
			}
		} catch (OutOfMemoryError e) {
			response = null;
			LogUtil.getInstance().privateErrorLog(HttpUtil.class,
					"[" + method + "]requestURL : " + urlStr
							+ "\nasyncExecute OutOfMemoryError : " + e.toString());
			if (handler != null) {
				handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
			}
		} catch (InternalError e) {
			response = null;
			LogUtil.getInstance().privateErrorLog(HttpUtil.class,
					"[" + method + "]requestURL : " + urlStr
							+ "\nasyncExecute InternalError : " + e.toString());
			if (handler != null) {
				handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
			}
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// Runs after both success and failure, so ConnectionManager is told that this request is
		// finished.
		ConnectionManager.getInstance().didComplete(this);
	}

	/**
	 * Stores the request on this instance and then queues it; reusing one instance before it has
	 * run overwrites these fields.
	 */
	public void asyncExecute(String requestURL, Uri.Builder builder, Method method) {
		this.requestURL = requestURL;
		this.builder = builder;
		this.method = method;
		ConnectionManager.getInstance().push(this);
	}

	/**
	 * Blocks the calling thread, always uses the default timeouts, returns the result instead of
	 * messaging a handler, and never calls ConnectionManager.
	 */
	public static String syncExecute(String requestURL, Uri.Builder builder, Method method) {

		URL url = null;
		String response = "";
		HttpURLConnection conn = null;
		String query = null;
		String urlStr = "";

		try {
			if (builder != null)
				if (builder.build()!=null)
					query = builder.build().getEncodedQuery();

			if (query != null && !query.equals("")) {
				if (requestURL.indexOf("?")>0) {
					urlStr = requestURL+"&"+query;
				} else {
					urlStr = requestURL+"?"+query;
				}
			} else {
				urlStr = requestURL;
			}
			if (method == Method.GET) {
				url = new URL(urlStr);
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(AdlibAdConstans.HTTP_READ_TIMEOUT);
				conn.setConnectTimeout(AdlibAdConstans.HTTP_CONNECTION_TIMEOUT);
				conn.setRequestMethod("GET");
			} else if (method == Method.POST) {
				url = new URL(requestURL);
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(AdlibAdConstans.HTTP_READ_TIMEOUT);
				conn.setConnectTimeout(AdlibAdConstans.HTTP_CONNECTION_TIMEOUT);
				conn.setRequestMethod("POST");

				conn.setDoInput(true);
				conn.setDoOutput(true);

				final OutputStream os = conn.getOutputStream();
				final BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				if (query != null)
					writer.write(query);
				writer.flush();
				writer.close();
				os.close();
			} else {
				return null;
			}
			final int responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				final BufferedReader br = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					response += line;
				}
				br.close();
				conn.disconnect();

				LogUtil.getInstance().privateLog(HttpUtil.class,
						"[" + method + "]requestURL : " + urlStr + "\nresponse : "
								+ response);

			} else {
				// A non-200 status yields "", which callers can tell apart from an exception,
				// which yields null.
				response = "";
				conn.disconnect();
				LogUtil.getInstance().privateLog(HttpUtil.class,
						"[" + method + "]requestURL : " + urlStr + "\nresponseCode : "
								+ responseCode);
			}
		} catch (Exception e) {
			response = null;
			LogUtil.getInstance().privateErrorLog(HttpUtil.class,
					"[" + method + "]requestURL : " + urlStr
							+ "\nsyncExecute exception : " + e.toString());
		} catch (OutOfMemoryError e) {
			response = null;
			LogUtil.getInstance().privateErrorLog(HttpUtil.class,
					"[" + method + "]requestURL : " + urlStr
							+ "\nsyncExecute exception : " + e.toString());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return response;
	}

}
