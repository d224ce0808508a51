/*
 * Shows an exchange banner ad inside this frame. afterQuery takes an AdlibSmartAds, applies its
 * click landing and background color, then loads its HTML markup into an invisible
 * NonLeakingWebView. When the page finishes, gotAD swaps this view in through the platform and
 * reports success to the parent AdlibAdBanner. Being offline, missing data, a load error or a
 * 4-second timeout instead calls failedAD, which tears everything down and asks the parent for the
 * next platform. Clicks from the page, its popup windows or the frame all go through gotoBrowser,
 * and isStarted lets only the first successful one call parent.clicked until onResume clears it.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import com.rentanix.adlib.ads.AdlibSmartAds;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.LogUtil;

import java.lang.ref.WeakReference;

public class AdlibAdBannerExchange extends FrameLayout {
	private String mediaKey = null;

	private Handler handler = null;
	private Context ctx = null;
	private WeakReference<NonLeakingWebView> webView;
	/**
	 * Set once the ad's own bgcolor parses, so a tiled background image that finishes loading
	 * later does not cover that color.
	 */
	private boolean isSetBgColor = false;
	private AdlibAdBanner parent;
	/**
	 * Latch shared by all three click paths: after one successful gotoBrowser, further clicks
	 * still open the browser but do not call parent.clicked again.
	 */
	private boolean isStarted = false;
	/**
	 * Width and height in dp; a value of 0 in either one means getWebView falls back to its
	 * default 320x50.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * The second constructor never assigns this, so a banner built that way keeps
	 * BANNER_INVENTORY.
	 */
	private int prod = AdlibAdConstans.BANNER_INVENTORY;
	
	public AdlibAdBannerExchange(AdlibAdBanner banner, Context context, String key, int prod) {
		super(context);
		handler = null;
		ctx = context;
		parent = banner;
		mediaKey = key;
		mWidth = 0;
		mHeight = 0;
		this.prod = prod;
		
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageView background = new ImageView(ctx);
		background.setLayoutParams(lp);
		// The image loads asynchronously, so it can arrive after afterQuery has already set a
		// solid color; only completion is handled, and failure leaves the frame without a
		// background.
		AdlibAdPlatform.getInstance().displayImage(AdlibAdConstans.BANNER_BG_IMG, background, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				if(!isSetBgColor) {
					Drawable drawable = new BitmapDrawable(getResources(), loadedImage);
		            ((BitmapDrawable)drawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		            // setBackground exists only from API 16, so older devices use the deprecated
		            // setBackgroundDrawable.
		            if (Build.VERSION.SDK_INT < 16) {
		            	setBackgroundDrawable(drawable);
		            } else {
		            	setBackground(drawable);
		            }
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}
	
	/**
	 * Unlike the first constructor, this one loads no background image and takes an explicit size
	 * instead of a product type.
	 */
	public AdlibAdBannerExchange(AdlibAdBanner banner, Context context, String key, int width, int height) {
		super(context);
		handler = null;
		ctx = context;
		parent = banner;
		mediaKey = key;
		mWidth = width;
		mHeight = height;
	}
	
	/**
	 * Builds a new web view on each call and sizes it in dp. With no size given it is 320x50; with
	 * mWidth 468 and mHeight 60 it is 468x60; HALF_INVENTORY always forces 300x250, even over an
	 * explicit size.
	 */
	private NonLeakingWebView getWebView() {
		NonLeakingWebView webview = new NonLeakingWebView(ctx);
		int w = 320;
		int h = 50;
		if (mWidth > 0 && mHeight > 0) {
			w = mWidth;
			h = mHeight;
		}
		
		if (prod == AdlibAdConstans.HALF_INVENTORY) {
			w = 300;
			h = 250;
		}
		LayoutParams layoutParams = new LayoutParams(AdlibAdPlatform.getInstance().dpToPx(ctx, w), 
				AdlibAdPlatform.getInstance().dpToPx(ctx, h));
		layoutParams.gravity = Gravity.CENTER;
		webview.setLayoutParams(layoutParams);
		webview.setBackgroundColor(Color.TRANSPARENT);

		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);

		WebSettings s = webview.getSettings();
		s.setLoadWithOverviewMode(true);
		s.setUseWideViewPort(true);
		// Without multiple-window support, window.open calls in the ad would not reach
		// onCreateWindow below.
		s.setSupportMultipleWindows(true);
		s.setDefaultTextEncodingName("utf-8");
		if (Build.VERSION.SDK_INT >= 16)
			s.setAllowUniversalAccessFromFileURLs(false);

		webview.setWebViewClient(new WebViewClientClass());
		webview.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) 
		    {
		        // The popup view is never attached or shown. It exists only to catch its first
		        // navigation, which it stops and destroys before handing the URL to the browser.
		        WebView newWebView = new WebView(AdlibAdBannerExchange.this.getContext());
		        newWebView.setWebViewClient(new WebViewClient() 
		        {
		            public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            	LogUtil.getInstance().privateLog(this.getClass(), "shouldOverrideUrlLoading - url:"+url+"");
	    				try{
		    				if (view != null) {
		    					view.stopLoading();
		    					view.destroy();
		    				}
		    				
	    	    			boolean result = AdlibAdPlatform.getInstance().gotoBrowser(ctx, url, mediaKey, 1, prod, 1);
	    	    			if (result && !isStarted) {
	    	    				isStarted = true;
	    	    				parent.clicked();
	    	    			}
		    			}catch(Exception e){}
	    				return true;
		            }
		        });
		        // Returning the new view through the transport message completes the window
		        // request; if this step is skipped, the page's window.open gets no window.
		        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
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
			LogUtil.getInstance().privateLog(this.getClass(), "[onPageFinished] url:"+url);
			
			// After destroyAll (timeout, failure or detach) this load is over: failedAD must not run again.
			if (webView == null)
				return;
			gotAD();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.getInstance().privateLog(this.getClass(), "[shouldOverrideUrlLoading] url:"+url);
    			try {
    				if (view != null)
    					view.stopLoading();
    				
    				boolean result = AdlibAdPlatform.getInstance().gotoBrowser(ctx, url, mediaKey, 1, prod, 1);
        			if (result && !isStarted) {
        				isStarted = true;
        				parent.clicked();
        			}
    			} catch (Exception ex) {
    				
    			}
    			return true;

		}
	}

	/**
	 * Checks run in this order: the device must be online, ads must be non-null, and the markup
	 * must be present. Failing any of them, or a load exception, goes to failedAD.
	 */
	public void afterQuery(AdlibSmartAds ads) {
		if (!AdlibAdPlatform.getInstance().isOnline(ctx)) {
			failedAD();
			return;
		}

		if (ads == null) {
			failedAD();
			return;
		} 

		final String landing = ads.getClick();
		// The frame itself becomes clickable only when the ad carries a non-empty landing URL.
		if (landing != null && !landing.equals("")) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try{
	    				boolean result = AdlibAdPlatform.getInstance().gotoBrowser(ctx, landing, mediaKey, 1, prod, 1);
	    				if (result && !isStarted) {
		    				isStarted = true;
		    				parent.clicked();
	    				}
	        		}catch(Exception e){}
				}
			});
		}
		
		
		String bgcolor = ads.getBgcolor();
		if (bgcolor != null && !bgcolor.equals("")) {
			// Color.parseColor throws on a malformed string; the exception is swallowed, so
			// isSetBgColor stays false and the tiled image can still apply.
			try {setBackgroundColor(Color.parseColor(bgcolor)); isSetBgColor = true;} catch (Exception e) {}
		}
		String htmlStr = ads.getAdm();

		webView = new WeakReference<NonLeakingWebView>(getWebView());
		if(webView.get() != null && htmlStr != null) {
			addView(webView.get());
			// The view stays invisible until gotAD, and the timeout below treats any visibility
			// other than VISIBLE as "not loaded yet".
			webView.get().setVisibility(INVISIBLE);
			
			// Give up on the ad if the page has not finished loading within 4 seconds
    		handler = new Handler();
        	handler.postDelayed(new Runnable() {
    		    @Override public void run() {
	    		   	// This also fires as a failure if destroyAll already cleared webView before
	    		   	// the 4000 ms elapsed.
	    		   	if (webView == null || webView.get() == null || webView.get().getVisibility() != View.VISIBLE){
	    		   		LogUtil.getInstance().privateLog(this.getClass(), "Webview loading time is delayed.");
	    		   		failedAD();
	    		   	}
    		    }
    		}, 1000 * 4);
        	
        	try {
        		webView.get().loadDataWithBaseURL("", htmlStr, "text/html", "utf-8", null);
        	} catch (Exception e) {
        		failedAD();
        	}
		} else {
			failedAD();
		}
	}

	/**
	 * Tears down first, so that the webView reference is null before the parent moves on and any
	 * later onPageFinished is ignored.
	 */
	private void failedAD() {
		destroyAll();
		parent.showNextAdlibPlatform();
	}

	/**
	 * Cancelling the timer first stops a late timeout from failing an ad that is already shown.
	 */
	private void gotAD() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (webView != null && webView.get() != null) {
			// If the platform refuses to show this view, the case is handled exactly like a load
			// failure.
			boolean result = AdlibAdPlatform.getInstance().showViewAndRemoveAll(this, parent);
			if (result) {
				webView.get().setVisibility(VISIBLE);
				parent.successAttachView(AdlibAdConstans.EXCHANGE_AD_TYPE);
				parent.animationView(this);
			} else {
				failedAD();
			}
		} else {
			failedAD();
		}
	}

	public void onPause() {
	}

	public void onResume() {
		// Lets the next click after returning to the screen report parent.clicked again.
		isStarted = false;
	}

	/**
	 * Every step checks for null, so this can run more than once (failure, then detach). Dropping
	 * webView is what makes onPageFinished ignore a load that finishes after teardown.
	 */
	public void destroyAll() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		try{
			if (webView != null && webView.get() != null) {
				webView.get().stopLoading();
				AdlibAdPlatform.getInstance().destroyView(webView.get());
			}
		}catch (Exception e) {
			
		}
		try{
			if (webView != null) {
				webView.clear();
				webView = null;
			}
			
		}catch (Exception e) {}
		removeAllViews();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		destroyAll();
		super.onDetachedFromWindow();
	}

}
