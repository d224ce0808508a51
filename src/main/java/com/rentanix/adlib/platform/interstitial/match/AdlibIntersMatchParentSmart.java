/*
 * Shows a full-size interstitial smart ad inside a RelativeLayout, built from a JSON object.
 * checkValidation must run first: it parses the JSON into ads and adds a centred, hidden progress
 * bar. show then picks a path by draw type: it loads the ad markup into a web view or an image
 * into an image view, and shows the spinner until loading ends. Clicks, link navigations and
 * new-window requests all go through gotoLanding, which opens the browser and posts DID_CLICK to
 * the handler set by setIntersHandler; failures post DID_ERROR. stop, onDestroy and detaching from
 * the window tear down whichever content view is current.
 */
package com.rentanix.adlib.platform.interstitial.match;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.ads.AdlibSmartAds;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.exad.view.AdlibExIntersImageView;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public class AdlibIntersMatchParentSmart extends RelativeLayout {

	/**
	 * Passed on to gotoBrowser with every landing.
	 */
	private String mediaKey = null;

	private ProgressBar progressBar = null;

	private AdlibSmartAds ads;

	private AdlibExIntersImageView imageView = null;
	private NonLeakingWebView webView = null;
	private String htmlStr = null;

	/**
	 * Receives DID_ERROR and DID_CLICK; while null, these events are dropped without notice.
	 */
	private Handler intersHandler = null;

	private boolean isDialog = false;

	public AdlibIntersMatchParentSmart(Context context, String mediaKey) {
		super(context);
		this.mediaKey = mediaKey;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * Unlike onDetachedFromWindow, this also passes the progress bar to destroyView instead of
	 * only hiding it.
	 */
	public void onDestroy() {
		this.resetContents();
		AdlibAdPlatform.getInstance().destroyView(progressBar);
	}

	@Override
	protected void onDetachedFromWindow() {
		this.resetContents();
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);

		super.onDetachedFromWindow();
	}

	/**
	 * Stops and destroys the current web view and/or image view and nulls the fields, so a later
	 * show builds fresh views and a repeated call does nothing; any exception from teardown is
	 * swallowed.
	 */
	private void resetContents() {
		try {
			if (webView != null) {
				webView.stopLoading();
				AdlibAdPlatform.getInstance().destroyView(webView);
				webView = null;
			}
			if (imageView != null) {
				AdlibAdPlatform.getInstance().cancelDisplayTask(imageView);
				AdlibAdPlatform.getInstance().destroyView(imageView);
				imageView = null;
			}
		} catch(Exception e) {}
	}

	/**
	 * Returns false when the cast to JSONObject fails or AdlibSmartAds construction throws; on
	 * success ads is set and a progress bar is added as a child.
	 */
	public boolean checkValidation (Object obj) {
		try {
			ads = new AdlibSmartAds((JSONObject)obj);

			progressBar = new ProgressBar(getContext());
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			progressBar.setLayoutParams(p);
			// INVISIBLE rather than GONE keeps the bar laid out at the centre, so show only has to
			// flip its visibility.
			progressBar.setVisibility(View.INVISIBLE);
			addView(progressBar);

			if (ads==null) {
				return false;
			}
		} catch (Exception e) { return false; }

		return true;
	}

	public void show() {
		// Without a successful checkValidation there is nothing to show, so the caller gets
		// DID_ERROR instead.
		if (ads==null) {
			if (intersHandler != null)
				intersHandler.sendEmptyMessage(AdlibManagerCore.DID_ERROR);
			return;
		}

		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);

		// Draw type 0 renders getAdm as HTML in a web view; every other value takes the image
		// path.
		if (ads.getDrawType()==0) {
			htmlStr = ads.getAdm();
			webView = getWebView();
			// The page starts loading before the view is attached to this layout.
			webView.loadDataWithBaseURL("", htmlStr, "text/html", "utf-8", null);
			addView(webView);
		} else {
			imageView = getImageView();
			// Only a failure is reported to the handler; completion just hides the spinner, and
			// start and cancel are ignored.
			imageView.loadImageData(new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					LogUtil.getInstance().privateLog(getClass(),
							"onLoadingFailed - imagUri : "+imageUri+", failReason : "+failReason.getType());
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
					if (intersHandler != null)
						intersHandler.sendEmptyMessage(AdlibManagerCore.DID_ERROR);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			addView(imageView);
		}
	}

	/**
	 * Leaves the progress bar in the layout, hidden, and keeps ads, so show can be called again
	 * and will build new content views.
	 */
	public void stop() {
		this.resetContents();
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
	}

	//image
	private AdlibExIntersImageView getImageView() {
		// Fills the parent and letterboxes with FIT_CENTER on black, or on the ad's bgcolor when
		// present; a malformed colour string makes Color.parseColor throw, and nothing here
		// catches it.
		AdlibExIntersImageView imageView = new AdlibExIntersImageView(getContext(), ads);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		p.gravity = Gravity.CENTER;
		imageView.setLayoutParams(p);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundColor(Color.BLACK);
		if (ads.getBgcolor()!=null)
			imageView.setBackgroundColor(Color.parseColor(ads.getBgcolor()));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click with a null or empty click URL is ignored.
				String clickUrl = ads.getClick();
				if (ads==null || clickUrl==null || clickUrl.equals(""))
					return;
				AdlibIntersMatchParentSmart.this.gotoLanding(clickUrl);
			}
		});
		return imageView;
	}

	//html
	private NonLeakingWebView getWebView() {

		NonLeakingWebView webview = new NonLeakingWebView(getContext());

		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		p.gravity = Gravity.CENTER;
		webview.setLayoutParams(p);
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		// Overview mode with a wide viewport scales the ad page to fit the view width.
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		// Multiple-window support makes the page's window-open requests reach onCreateWindow below
		// instead of loading in place.
		webview.getSettings().setSupportMultipleWindows(true);

		if (Build.VERSION.SDK_INT >= 21) {
			webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		if (Build.VERSION.SDK_INT>=16)
			webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
		webview.setWebViewClient(new WebViewClientClass());
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress 100 hides the spinner here as well as in onPageFinished, whichever
				// fires first.
				if (newProgress==100) {
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}
			// New windows requested by the ad are redirected to the landing page
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// This WebView is never added to the layout; it only catches the first URL the
				// popup tries to load, destroys itself and sends that URL to gotoLanding.
				// Returning true keeps it from loading anything.
				final WebView newWebView = new WebView(getContext());
				newWebView.setWebViewClient(new WebViewClient(){
					public boolean shouldOverrideUrlLoading(WebView view, String url){
						LogUtil.getInstance().privateLog(getClass(), "shouldOverrideUrlLoading - url:"+url+"");
						try {
							if (view != null) {
								view.stopLoading();
								view.destroy();
							}
							AdlibIntersMatchParentSmart.this.gotoLanding(url);
						} catch (Exception e) {

						}
						return true;
					}
				});
				// Passing the new view back through the transport message completes the handshake
				// WebView expects once onCreateWindow returns true.
				WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();
				return true;
			}
		});
		return webview;
	}

	private class WebViewClientClass extends WebViewClient {
		public void onPageFinished(WebView view, String url) {
			LogUtil.getInstance().privateLog(this.getClass(), "[onPageFinished] url:"+url);
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
		}
		/**
		 * Every navigation the ad page starts is sent to the browser and counted as a click;
		 * returning true keeps this web view on the ad.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			LogUtil.getInstance().privateInfoLog(this.getClass(), "[shouldOverrideUrlLoading] url:"+url);
			try {
				if (view != null)
					view.stopLoading();
				AdlibIntersMatchParentSmart.this.gotoLanding(url);
			} catch (Exception e) {

			}
			return true;
		}
	}

	private void gotoLanding(String url) {
		AdlibAdPlatform.getInstance().gotoBrowser(getContext(), url, mediaKey, 1, 2, 1);
		// DID_CLICK is posted only after gotoBrowser returns; if gotoBrowser throws, the callers
		// above swallow the exception and no click is reported.
		if (intersHandler != null)
			intersHandler.sendEmptyMessage(AdlibManagerCore.DID_CLICK);
	}

	public void setDialog(boolean b) { isDialog = b; }

	public void setIntersHandler(Handler h) { intersHandler = h; }
}
