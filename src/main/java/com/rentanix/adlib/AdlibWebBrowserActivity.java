/*
 * Shows the page from extra "url" in a full-screen WebView with JavaScript enabled, and destroys
 * the WebView together with the activity.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app browser: shows the page of extra "url" in a WebView and keeps its links inside.
 * Every caller passes extra "type" 1 (the in-app browser); this plain form has no other kind.
 */
public class AdlibWebBrowserActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes tapped links load in this WebView rather than in an outside
		// browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
