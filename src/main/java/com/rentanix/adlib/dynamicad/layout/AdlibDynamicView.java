/*
 * Shows one dynamic ad as an image or as HTML in a WebView, and reports load, failure and the
 * first click to a Handler given through setHandler. afterQuery takes the ad data, uses the image
 * path when drawType is 1 and the WebView path otherwise, and adds a click listener when a click
 * URL exists. Success is sent when the image arrives or the page finishes. A failure sends
 * DID_ERROR, drops the Handler and tears down the child views. Attaching to a window fires the
 * impression URL, and detaching destroys the children.
 */
package com.rentanix.adlib.dynamicad.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.ads.AdlibSmartAds;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.HttpUtil;
import com.rentanix.adlib.util.LogUtil;

public class AdlibDynamicView extends FrameLayout {
	
	private boolean isLoaded = false;
	
	private ImageView imageView = null;
	private NonLeakingWebView webView = null;

	private Handler handler = null;
	
	private AdlibSmartAds ads = null;
	private String mediaKey = null;
	/**
	 * Pixel size converted from dp in the constructor; only the WebView uses it.
	 */
	private int mWidth;
	private int mHeight;
	
	private Handler receiver = null;
	
	/**
	 * Set by the first landing and never reset.
	 */
	private boolean isClicked = false;
	
	public AdlibDynamicView(Context context) 
	{
		super(context);
	}
	
	/**
	 * width and height arrive in dp and are stored in pixels; the one-argument constructor leaves
	 * both at 0.
	 */
	public AdlibDynamicView(Context ctx, String key, int width, int height) 
	{
		super(ctx);
		this.mediaKey = key;
		mWidth = AdlibAdPlatform.getInstance().dpToPx(ctx, width);
		mHeight = AdlibAdPlatform.getInstance().dpToPx(ctx, height);
	}
	
	/**
	 * Handler를 설정하게 되면 View의 이벤트를 Handler로 Message를 보낸다.
	 * @param handler
	 */
	public void setHandler(Handler handler)
	{
		receiver = handler;
	}
	
	@Override
	protected void onAttachedToWindow() {
		
		// dynamic imp
		try {
			// The impression fires only when afterQuery ran before attachment; the GET has no
			// Handler, so its result is ignored.
			if(ads != null && ads.getImpression() != null) {
				HttpUtil hu = new HttpUtil();
				hu.asyncExecute(ads.getImpression(), null, HttpUtil.Method.GET);
			}
		} catch (Exception e) { }

		super.onAttachedToWindow();
	}
	
	public void afterQuery(AdlibSmartAds data)
	{
		this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		if(data != null && data.getBgcolor() != null) {
			// bgcolor must be a string Color.parseColor accepts; this call sits outside the try,
			// so a bad value throws to the caller.
			this.setBackgroundColor(Color.parseColor(data.getBgcolor()));	
		}
		try {

			// With null data, getDrawType throws inside the try and nothing is shown or reported.
			ads = data;
			
			/** DrawType 
			 * 1 : 배너(이미지)
			 * 그 외 : WebView
			 *  */
			if( ads.getDrawType() == 1) { // for Banner
				imageView = getImageView();
				if(imageView != null) {
					addView(imageView);
					AdlibAdPlatform.getInstance().displayImage(ads.getImg(), imageView, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}	
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							LogUtil.getInstance().privateLog(getClass(), "onLoadingFailed - imagUri : "+ imageUri + ", failReason : "+ failReason.getType());
							failedAD();
						}	
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							LogUtil.getInstance().privateLog(getClass(), "onLoadingComplete - imagUri : "+ imageUri + ", loadedImage : "+ loadedImage);
							if(loadedImage != null) {
								// Only a non-null bitmap counts as loaded; a null bitmap is
								// treated like a failed load.
								isLoaded = true;
								if(receiver != null)
									receiver.sendMessage(Message.obtain(receiver, AdlibManagerCore.DID_SUCCEED, AdlibDynamicView.this));
							} else {
								failedAD();
							}
						}	
						@Override
						public void onLoadingCancelled(String imageUri, View view) {	
							LogUtil.getInstance().privateLog(getClass(), "onLoadingCancelled - imagUri : "+ imageUri);
							failedAD();
						}
					});
				}
			} else { // for Web
				isLoaded = false;
				webView = getWebView();
				addView(webView);
				// 웹뷰 등록 
				
				webView.loadDataWithBaseURL("", ads.getAdm(), "text/html", "utf-8", null);
				
				// If onPageFinished has not set isLoaded within 500 ms of starting the load, the
				// ad is treated as failed and torn down.
				webView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(!isLoaded) {
							failedAD();
						}
					}
				}, 500);
				
			}			
		} catch(Exception e) {e.printStackTrace();}

		// 클릭이벤트 여기에 붙임 
		if(data != null && data.getClick() != null && !data.getClick().equals("")) {	
			setOnClickListener(new OnClickListener() {		
				public void onClick(View v) {
					// Reads ads when the click happens, so the URL comes from the latest
					// afterQuery call.
					gotoLanding(ads.getClick());
				}
			});
		}
		
	}
		
	private ImageView getImageView()
	{
		ImageView iv = new ImageView(getContext());
		iv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		iv.setVisibility(View.VISIBLE);	
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);	
		if(ads != null && ads.getBgcolor() != null)  {	
			iv.setBackgroundColor(Color.parseColor(ads.getBgcolor()));	
		}	
		return iv;
	} 
	
	private NonLeakingWebView getWebView()
	{
		//webview 생성
		NonLeakingWebView webview = new NonLeakingWebView(getContext());

		// The WebView takes the fixed pixel size from the constructor and is centred, while the
		// image fills the whole view.
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(mWidth, mHeight);
		p.gravity = Gravity.CENTER;
		webview.setLayoutParams(p);
		webview.setBackgroundColor(Color.TRANSPARENT);
		if(ads != null && ads.getBgcolor() != null)  {
			webview.setBackgroundColor(Color.parseColor(ads.getBgcolor()));
		}
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);

		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		// Multiple windows are enabled so that pages opening a new window reach onCreateWindow
		// below.
		webview.getSettings().setSupportMultipleWindows(true);
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		if(android.os.Build.VERSION.SDK_INT >= 16) {
			webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webview.getSettings().setAllowFileAccessFromFileURLs(false);
		}

		webview.setWebViewClient(new WebViewClientClass());
		webview.setWebChromeClient(new WebChromeClient() {
			// A throwaway WebView receives the new window. Its first navigation is stopped, the
			// view destroyed, and the URL sent to the landing page instead of being shown.
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) 
			{
				WebView newWebView = new WebView(getContext());
				newWebView.setWebViewClient(new WebViewClient(){
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						LogUtil.getInstance().privateLog(getClass(), "shouldOverrideUrlLoading - url:"+url+"");
						try {
							if (view != null) {
								view.stopLoading();
								view.destroy();
							}

							gotoLanding(url);
						} catch (Exception e) {}
						return true;
					}
				});
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

				return true;
			}
		});
		return webview;
	}
	
	private class WebViewClientClass extends WebViewClient { 
		@Override  
		public void onPageFinished(WebView view, String url) { 
			LogUtil.getInstance().privateLog(getClass(), "[onPageFinished] url:"+url);
			isLoaded = true;
			if(receiver != null)
				receiver.sendMessage(Message.obtain(receiver, AdlibManagerCore.DID_SUCCEED, AdlibDynamicView.this));
		} 
		@Override  
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.getInstance().privateInfoLog(getClass(), "[shouldOverrideUrlLoading] url:" + url);
			try {
				if(view!=null)
					view.stopLoading();
	
				gotoLanding(url);
			} catch(Exception e) {}
			return true;
		}
	}
	
	/**
	 * Clearing receiver after sending stops later callbacks, such as the 500 ms timer or a late
	 * onPageFinished, from reporting again.
	 */
	private void failedAD() 
	{
		if(receiver != null)
			receiver.sendMessage(Message.obtain(receiver, AdlibManagerCore.DID_ERROR));
		
		receiver = null;
		destroyAll();
	}
	
	/**
	 * Each reference is null-checked and then cleared, so repeated calls from failedAD and
	 * onDetachedFromWindow do nothing further.
	 */
	public void destroyAll()
	{
		if(handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		try {
			// for ImageLoader
			if(imageView != null){
				AdlibAdPlatform.getInstance().cancelDisplayTask(imageView);
				AdlibAdPlatform.getInstance().destroyView(imageView);
			}
			if(webView != null) {
				webView.stopLoading();
				AdlibAdPlatform.getInstance().destroyView(webView);
			}
		} catch( Exception e ){ }

		if(imageView != null) {
			imageView.clearFocus();
			imageView = null;	
		}
		
		if(webView != null) {
			webView.clearFocus();
			webView = null;
		}
		removeAllViews();
	}

	public String getBgColor()
	{
		if(ads != null) {
			return ads.getBgcolor();
		}
		return null;
	}
	
	private void gotoLanding(String landingUrl)
	{
		// 랜딩 
		AdlibAdPlatform.getInstance().gotoBrowser(getContext(), landingUrl, mediaKey, 1, 2, 1);
		
		// The landing page opens on every call, but DID_CLICK is sent only for the first one.
		if(receiver != null && !isClicked) {
			isClicked = true;
			receiver.sendMessage(Message.obtain(receiver, AdlibManagerCore.DID_CLICK));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Detaching releases the image task and the WebView so they do not outlive the view.
		destroyAll();
		super.onDetachedFromWindow();
	}
	
}
