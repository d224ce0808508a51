/*
 * Fetches a URL off the calling thread through HttpUtil and passes the reply body to a listener.
 * load builds an anonymous Handler on the calling thread's Looper, HttpUtil posts its outcome
 * there, and only a DID_SUCCEED message reaches listener.onLoded.
 */
package com.rentanix.adlib;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.util.HttpUtil;

/**
 * Requests a URL (the click-tracking URL of a pop page) in the background with a GET and hands
 * the reply body to the listener on the caller's thread. A failed request is only logged by
 * HttpUtil. Call it from a thread with a Looper.
 */
public class UrlLoader {

	/**
	 * May be null; replies then still arrive and are dropped.
	 */
	private LoaderListener listener;

	public UrlLoader(LoaderListener listener) {
		this.listener = listener;
	}

	/**
	 * @param url requested URL
	 * @param params query parameters appended to url, or null
	 */
	public void load(String url, Uri.Builder params) {
		new HttpUtil(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every other message code is ignored, so the listener hears nothing when a
				// request fails.
				if (msg.what == HttpUtil.DID_SUCCEED && listener != null) {
					listener.onLoded((String) msg.obj);
				}
			}
		}).asyncExecute(url, params, HttpUtil.Method.GET);
	}
}
