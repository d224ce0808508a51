/*
 * WebView subclass whose only change is the context it passes to WebView.
 */
package com.rentanix.adlib.exad.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView the ad views build. It is made on the application context, so a web view that
 * outlives its screen (a pending load, a cached reference) does not keep the Activity alive.
 */
public class NonLeakingWebView extends WebView {

	public NonLeakingWebView(Context context) {
		// Any Context given is swapped for its application context before WebView sees it.
		super(context.getApplicationContext());
	}
}
