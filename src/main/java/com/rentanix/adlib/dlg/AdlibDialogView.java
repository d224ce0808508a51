/*
 * Shows a stored dialog page in a centred WebView and turns the page's link navigations into
 * Handler messages. The constructor sizes the web view from dp, loads the page AdlibConfig renders
 * for did, and sends every navigation through onAction. The owner must call setHandler before
 * links take effect and onDestroy when done.
 */
package com.rentanix.adlib.dlg;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibAdPlatform;

/**
 * @Class AdlibDialogView
 * @brief 받아 둔 다이얼로그 페이지(AdlibConfig.renderedDialog)를 보여주는 뷰입니다.
 * 	<pre>
 * 	페이지의 동작은 핸들러로 전달합니다.
 * 	adlib://close -> 10, adlib://open?url=U -> 20 (U), market:// -> 30, http(s) -> 40 (URL)
 * </pre>
 */
public class AdlibDialogView extends FrameLayout {

	private WebView webView;
	private Handler mHandler;

	/**
	 * @param width 다이얼로그 가로(dp)
	 * @param maxHeight 다이얼로그 세로(dp)
	 */
	public AdlibDialogView(Activity activity, String type, String did, int width, int maxHeight) {
		super(activity);

		webView = new NonLeakingWebView(activity);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The page's own scripts need JavaScript; navigations still pass through
		// shouldOverrideUrlLoading.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the web view from navigating; false lets it load the URL
				// itself.
				return onAction(url);
			}
		});

		// Both sizes go from dp to pixels, and the frame centres the web view inside the larger
		// view.
		LayoutParams p = new LayoutParams(AdlibAdPlatform.getInstance().dpToPx(activity, width),
				AdlibAdPlatform.getInstance().dpToPx(activity, maxHeight));
		p.gravity = Gravity.CENTER;
		addView(webView, p);

		// Null base URL and null history URL; the page arrives as a string, not by request.
		webView.loadDataWithBaseURL(null, AdlibConfig.getInstance().renderedDialog(did), "text/html", "utf-8", null);
	}

	public void setHandler(Handler h) {
		mHandler = h;
	}

	private boolean onAction(String url) {
		// Without a handler nothing is intercepted, so a tapped link loads inside the web view.
		if (mHandler == null || url == null) return false;

		if (url.startsWith("adlib://close")) {
			mHandler.sendEmptyMessage(10);
		} else if (url.startsWith("adlib://open")) {
			mHandler.sendMessage(Message.obtain(mHandler, 20, Uri.parse(url).getQueryParameter("url")));
		} else if (url.startsWith("market://")) {
			mHandler.sendMessage(Message.obtain(mHandler, 30, url));
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			mHandler.sendMessage(Message.obtain(mHandler, 40, url));
		} else {
			// Any other scheme is left to the web view to load.
			return false;
		}
		return true;
	}

	public void onDestroy() {
		if (webView != null) {
			removeView(webView);
			// Removed before destroy so the view tree holds no destroyed web view; nulling makes a
			// second onDestroy a no-op.
			webView.destroy();
			webView = null;
		}
	}
}
