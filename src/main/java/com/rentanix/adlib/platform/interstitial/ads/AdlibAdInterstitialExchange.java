/*
 * Shows one ad inside a FrameLayout, either as HTML markup in a web view or as an image, sized to
 * the device and a chosen layout mode. The caller parses the ad with checkValidation, picks a
 * layout with one of the init methods, and then calls refreshLayout to recompute the size and load
 * the content. Each init method stores its mode and arguments in fields so that changeView can
 * replay it on every refresh. Taps and link loads are all routed to AdlibAdPlatform.gotoBrowser,
 * then to the optional click listener. Detaching the view from its window tears down the child
 * views.
 */
package com.rentanix.adlib.platform.interstitial.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rentanix.adlib.ads.AdlibSmartAds;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.exad.view.AdlibExIntersImageView;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public class AdlibAdInterstitialExchange extends FrameLayout {

	private Context ctx;
	private String mediaKey;

	private NonLeakingWebView webView;
	private AdlibExIntersImageView imageView;
	/**
	 * Added last in checkValidation so it draws above the ad; it stays invisible until
	 * refreshLayout shows it, and it is hidden when the page or image finishes.
	 */
	private ProgressBar progressBar = null;
	
	private String htmlStr = null;

	/**
	 * Parsed ad data, set by checkValidation and read by both child-view builders and their click
	 * handlers.
	 */
	private AdlibSmartAds ads;
	
	/**
	 * Reference ad size in dp; calculateLayout scales to this 320:480 aspect ratio and uses it as
	 * the upper bound on the result.
	 */
	private int bannerW = 320;
	private int bannerH = 480;

	/**
	 * Computed ad size in dp; each init method seeds it and calculateLayout corrects it to the
	 * banner ratio.
	 */
	private int wDp;
	private int hDp;
	/**
	 * Pixel form of wDp/hDp, applied to the child's layout params in every mode except
	 * MATCH_PARENT_MODE.
	 */
	private int wPx;
	private int hPx;
 
	private int deviceWidthPx;
	private int deviceHeightPx;

	/**
	 * Largest allowed ad size in pixels: the device size less a margin in init, or the full device
	 * size in initRTBLayout.
	 */
	private int maxWidth;
	private int maxHeight;
	
	private View.OnClickListener clickListener;

	private int orientation;
	/**
	 * Selects the sizing path in changeView and calculateLayout; each init method overwrites it.
	 */
	private int mode = AdlibAdConstans.FULL_MODE;
	/**
	 * Arguments of the last init call, kept so that changeView can run the same init again.
	 */
	private ViewGroup vg = null;
	private int viewWidthDp = 0;
	private int viewHeightDp = 0;
	/**
	 * Set true only when the image finishes loading; each refresh resets it.
	 */
	private boolean isLoaded = false;
	private int dlgPaddingW = 0;
	private int dlgPaddingH = 0;

	private boolean isOnlyPortrait = false;

	public AdlibAdInterstitialExchange(Context context, String key) {
		super(context);
		ctx = context;
		mediaKey = key;
	}

	/**
	 * The size is fixed at creation from the current mode and wPx/hPx, so an init method should
	 * run first; refreshLayout later rewrites the size.
	 */
	private AdlibExIntersImageView getImageView(){

		AdlibExIntersImageView imageView = new AdlibExIntersImageView(getContext(), ads);
		FrameLayout.LayoutParams p;

		if(mode == AdlibAdConstans.MATCH_PARENT_MODE) p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		else p = new FrameLayout.LayoutParams(wPx, hPx);
		p.gravity = Gravity.CENTER;
		imageView.setLayoutParams(p);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundColor(Color.BLACK);
		// A custom background color from the ad replaces black; an unparsable color string throws,
		// which makes checkValidation return false.
		if(ads.getBgcolor()!=null){
			imageView.setBackgroundColor(Color.parseColor(ads.getBgcolor()));
		}
		
		imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Tapping the image opens the ad's click URL through the platform, then notifies
				// the listener; an empty or missing URL does nothing.
				String clickUrl = ads.getClick();
				if(ads == null || clickUrl == null || clickUrl.equals("")) return;

				AdlibAdPlatform.getInstance().gotoBrowser(ctx, clickUrl, mediaKey,  1,2,1);
				
				if(clickListener != null) clickListener.onClick(AdlibAdInterstitialExchange.this);
				
			}
		});
		
		return imageView;
	}
	
	/**
	 * Builds the web view for HTML ads with scrollbars off, a wide viewport, and file-URL access
	 * turned off on API 16 and later.
	 */
	private NonLeakingWebView getWebView(){
		NonLeakingWebView webview = new NonLeakingWebView(getContext());
		FrameLayout.LayoutParams p;
		if(mode == AdlibAdConstans.MATCH_PARENT_MODE) p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		else p = new FrameLayout.LayoutParams(wPx, hPx);
		p.gravity = Gravity.CENTER;
		webview.setLayoutParams(p);
		webview.setBackgroundColor(Color.BLACK);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		// With multiple windows on, a window.open or target=_blank link calls onCreateWindow below
		// and does not navigate this view.
		webview.getSettings().setSupportMultipleWindows(true);
		// setMixedContentMode needs API 21. MIXED_CONTENT_ALWAYS_ALLOW lets http resources load in
		// an https page.
		if(Build.VERSION.SDK_INT >= 21) {
			webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		
		if(Build.VERSION.SDK_INT >= 16) {
			webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webview.getSettings().setAllowFileAccessFromFileURLs(false);
		}

		webview.setWebViewClient(new WebViewClientClass());

		webview.setWebChromeClient(new WebChromeClient(){
		    @Override
		    public void onProgressChanged(WebView view, int newProgress) {
		        // Progress 100 hides the spinner, as does onPageFinished, so either signal is
		        // enough.
		        if(newProgress == 100){
					if(progressBar!=null) progressBar.setVisibility(View.GONE);
		        }
		        super.onProgressChanged(view, newProgress);
		    }
		    // Hands the engine a throwaway WebView through the WebViewTransport; its first URL
		    // load is caught, the temporary view is destroyed, and the URL goes to gotoBrowser as
		    // a click.
		    public boolean onCreateWindow(WebView view, boolean isDialog,
		            boolean isUserGesture, Message resultMsg) {
		        WebView newWebView = new WebView(getContext());
		        newWebView.setWebViewClient(new WebViewClient() {
		            public boolean shouldOverrideUrlLoading(WebView view, String url) {

		        		LogUtil.getInstance().privateLog(getClass(), "shouldOverrideUrlLoading - url:" + url + "");
		                try {
		                    if (view != null) {
		                        view.stopLoading();
		                        view.destroy();
		                    }
		                    
		                    AdlibAdPlatform.getInstance().gotoBrowser(ctx, url,  mediaKey,1,2,1);

		                    if(clickListener != null) clickListener.onClick(AdlibAdInterstitialExchange.this);
		                    
		                } catch(Exception e){
		                	
		                }

						return true;
		            }
		        });
		        // resultMsg.obj carries the transport; sendToTarget completes the handoff so the
		        // popup loads into newWebView.
		        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		        transport.setWebView(newWebView);
		        resultMsg.sendToTarget();
		        return true;
		    }
	    });
		
		return webview;
	}
	

	/**
	 * Treats every navigation in the main web view as an ad click rather than an in-place page
	 * load.
	 */
	private class WebViewClientClass extends WebViewClient {

		public void onPageFinished(WebView view, String url) {
			LogUtil.getInstance().privateLog(getClass(), "[onPageFinished] url:" + url);
			if(progressBar!=null) progressBar.setVisibility(View.GONE);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url){
			LogUtil.getInstance().privateInfoLog(getClass(), "[shouldOverrideUrlLoading] url:" + url);

			try {

				if (view != null) {
					view.stopLoading();
				}

				AdlibAdPlatform.getInstance().gotoBrowser(ctx, url,  mediaKey, 1,2,1);

				if(clickListener != null) clickListener.onClick(AdlibAdInterstitialExchange.this);
				
			}catch(Exception e){}
			
			// Returning true stops the web view from loading the URL itself; the ad page stays
			// shown.
			return true; 
		}
	}
	
	/**
	 * Detaching frees the children, so a re-attached instance needs checkValidation again before
	 * it can show content.
	 */
	@Override
	protected void onDetachedFromWindow() {
		destroyAll();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Takes a JSONObject; any failure, such as a wrong type, a parse error or a bad color, yields
	 * false and shows nothing.
	 */
	public boolean checkValidation(Object obj){
		try{	
			ads = new AdlibSmartAds((JSONObject) obj);
			// Draw type 0 means the ad carries HTML markup for the web view; every other value is
			// shown as an image.
			if(ads.getDrawType() == 0){
				htmlStr = ads.getAdm();
				webView = getWebView();
				addView(webView);
			} else {
				imageView = getImageView();
				addView(imageView);
			}
			
			progressBar = new ProgressBar(ctx);
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			p.gravity = Gravity.CENTER;
			progressBar.setLayoutParams(p);
			progressBar.setVisibility(View.INVISIBLE);
			addView(progressBar);

			return true;
		}catch(Exception e){
			return false;
		}		
	}

	/**
	 * Recomputes the size for the current device and orientation, applies it to whichever child
	 * exists, shows the spinner, and starts loading.
	 */
	public void refreshLayout(){
		isLoaded = false;
		changeView();
		if((webView) != null){
			// Match-parent children keep MATCH_PARENT params from creation, so only the other
			// modes get the new pixel size.
			if(mode != AdlibAdConstans.MATCH_PARENT_MODE){ 
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)webView.getLayoutParams();
				lp.width = wPx;
				lp.height = hPx;
				lp.gravity = Gravity.CENTER;
				webView.setLayoutParams(lp);
			}
			
			if(progressBar!=null) progressBar.setVisibility(View.VISIBLE);
			webView.loadDataWithBaseURL("", htmlStr, "text/html", "utf-8", null);
		}
		if((imageView) != null){
			if(mode != AdlibAdConstans.MATCH_PARENT_MODE){
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imageView.getLayoutParams();
				lp.width = wPx;
				lp.height = hPx;
				lp.gravity = Gravity.CENTER;
				imageView.setLayoutParams(lp);
			}
			
			if(progressBar!=null) progressBar.setVisibility(View.VISIBLE);
			// Only a completed load sets isLoaded and hides the spinner; on failure or cancel the
			// spinner stays visible.
			imageView.loadImageData(new ImageLoadingListener(){
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					isLoaded = false;
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					isLoaded = false;

					LogUtil.getInstance().privateLog(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {						
					isLoaded = true;
					if(progressBar != null) progressBar.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					isLoaded = false;					
				}});
		}
	}

	/**
	 * Fields are nulled after destruction, so a repeated call skips both children; the progress
	 * bar is released outside the try block.
	 */
	public void destroyAll() {
		try {
			if((webView) != null){
				webView.stopLoading();
				AdlibAdPlatform.getInstance().destroyView(webView);
				webView = null;
			}
			if((imageView) != null){
				AdlibAdPlatform.getInstance().cancelDisplayTask(imageView);
				AdlibAdPlatform.getInstance().destroyView(imageView);
				imageView = null;
			}
		}catch(Exception e){}
		
		AdlibAdPlatform.getInstance().destroyView(progressBar);
	}
	
	/**
	 * Converts dp to pixels with the display density, e.g. 320 dp at density 3.0 gives 960 px.
	 */
	protected int getPixels(int dipValue) {
		Resources r = getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
	}

	/**
	 * Truncates toward zero, e.g. 1000 px at density 3.0 gives 333 dp.
	 */
	protected int getDps(int pxValue){
	    Float scale = getResources().getDisplayMetrics().density;
	    return (int) (pxValue / scale);
	}
	
	/**
	 * Fits the ad inside an existing view group using its current measured size, capped at
	 * maxWidth/maxHeight; a view group not yet laid out reports 0 by 0.
	 */
	public void initLayout(ViewGroup v){
		mode = AdlibAdConstans.NORMAL_VIEWGROUP_MODE;
		vg = v;

		int viewWidthPx = v.getWidth();
		int viewHeightPx = v.getHeight();

		init();

		if(viewWidthPx > maxWidth) wDp = AdlibAdPlatform.getInstance().pxToDp(ctx, maxWidth);
		else wDp = AdlibAdPlatform.getInstance().pxToDp(ctx, viewWidthPx);
		
		if(viewHeightPx > maxHeight) hDp = AdlibAdPlatform.getInstance().pxToDp(ctx, maxHeight);
		else hDp = AdlibAdPlatform.getInstance().pxToDp(ctx, viewHeightPx);

		calculateLayout();
	}
	
	/**
	 * Same capping as the view-group version, but with a caller-given size in dp.
	 */
	public void initLayout(int viewWidthDp, int viewHeightDp){
		mode = AdlibAdConstans.NORMAL_MODE;
		this.viewWidthDp = viewWidthDp;
		this.viewHeightDp = viewHeightDp;
		
		int viewWidthPx = AdlibAdPlatform.getInstance().dpToPx(ctx, viewWidthDp);
		int viewHeightPx = AdlibAdPlatform.getInstance().dpToPx(ctx, viewHeightDp);

		init();

		if(viewWidthPx > maxWidth) wDp = AdlibAdPlatform.getInstance().pxToDp(ctx, maxWidth);
		else wDp = AdlibAdPlatform.getInstance().pxToDp(ctx, viewWidthPx);
		
		if(viewHeightPx > maxHeight) hDp = AdlibAdPlatform.getInstance().pxToDp(ctx, maxHeight);
		else hDp = AdlibAdPlatform.getInstance().pxToDp(ctx, viewHeightPx);

		calculateLayout();
	}

	/**
	 * Caps the dialog width at 400 dp, or the usable width if smaller, then subtracts the padding;
	 * e.g. 411 dp usable width and 40 dp padding gives about 360 dp.
	 */
	public void initDialogLayout(int dlgPaddingW, int dlgPaddingH){
		mode = AdlibAdConstans.NORMAL_DIALOG_MODE;
		this.dlgPaddingW = dlgPaddingW;
		this.dlgPaddingH = dlgPaddingH;

		init();

		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(AdlibAdPlatform.getInstance().pxToDp(ctx, maxWidth) > 400) viewWidthDp = 400;
			else viewWidthDp = AdlibAdPlatform.getInstance().pxToDp(ctx, maxWidth);
		}
		else {
			if(AdlibAdPlatform.getInstance().pxToDp(ctx, maxWidth) > 400) viewWidthDp = 400;
			else viewWidthDp = AdlibAdPlatform.getInstance().pxToDp(ctx, maxWidth);
		}

		int viewWidthPx = AdlibAdPlatform.getInstance().dpToPx(ctx, viewWidthDp);
		// The height budget is the usable height less the vertical padding; calculateLayout then
		// fits the 320:480 ratio inside these bounds in portrait.
		wDp = AdlibAdPlatform.getInstance().pxToDp(ctx, viewWidthPx) - dlgPaddingW;
		hDp = AdlibAdPlatform.getInstance().pxToDp(ctx, maxHeight) - dlgPaddingH;

		calculateLayout();
	}

	/**
	 * Starts from the whole usable area; calculateLayout then shrinks one side to the banner
	 * ratio.
	 */
	public void initFullLayout(boolean isOnlyPortrait){
		this.isOnlyPortrait = isOnlyPortrait;
		
		mode = AdlibAdConstans.FULL_MODE;
		init();
		
		wDp = AdlibAdPlatform.getInstance().pxToDp(ctx, maxWidth);
		hDp = AdlibAdPlatform.getInstance().pxToDp(ctx, maxHeight);
		
		calculateLayout();
	}

	/**
	 * Uses the full device size with no margin and skips calculateLayout, so the ad covers the
	 * whole screen.
	 */
	public void initRTBLayout(boolean isOnlyPortrait){
		this.isOnlyPortrait = isOnlyPortrait;
		
		mode = AdlibAdConstans.RTB_MODE;
		deviceWidthPx = AdlibAdPlatform.getInstance().getDeviceWidthPx(ctx);
		deviceHeightPx = AdlibAdPlatform.getInstance().getDeviceHeightPx(ctx);
		Configuration config = ctx.getResources().getConfiguration();
		orientation = config.orientation;
		
		maxWidth = deviceWidthPx;
		maxHeight = deviceHeightPx;

		wDp = AdlibAdPlatform.getInstance().pxToDp(ctx, maxWidth);
		hDp = AdlibAdPlatform.getInstance().pxToDp(ctx, maxHeight);
		
		wPx = getPixels(wDp);
		hPx = getPixels(hDp);
	}
	
	/**
	 * Computes no size; the children are created with MATCH_PARENT and fill this view.
	 */
	public void initMatchParentLayout(boolean isOnlyPortrait) {
		this.isOnlyPortrait = isOnlyPortrait;
		
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		mode = AdlibAdConstans.MATCH_PARENT_MODE;
	}
	
	/**
	 * Margins grow with screen size, e.g. 1080×1920 px gives maxWidth 1000 and maxHeight 1820, and
	 * 480 px wide gives 455.
	 */
	private void init() {

		deviceWidthPx = AdlibAdPlatform.getInstance().getDeviceWidthPx(ctx);
		deviceHeightPx = AdlibAdPlatform.getInstance().getDeviceHeightPx(ctx);

		Configuration config = ctx.getResources().getConfiguration();
		orientation = config.orientation;

		int wSpace = 0;
		
		if(deviceWidthPx >= 1000){
			wSpace = 80;
		} else if(deviceWidthPx >= 700){
			wSpace = 50;
		} else {
			wSpace = 25;
		}
		
		maxWidth = deviceWidthPx - wSpace;
		
		int hSpace = 0;
		
		if(deviceHeightPx >= 1000){
			hSpace = 100;
		} else if(deviceHeightPx >= 700){
			hSpace = 70;
		} else {
			hSpace = 40;	
		}
		
		maxHeight = deviceHeightPx - hSpace;
		
	}
	
	/**
	 * Scales the seeded wDp/hDp to the 320:480 ratio and converts the result to pixels; the
	 * orientation and mode decide which side drives the other.
	 */
	public void calculateLayout() {
		
		float per = 0;
		float cH = 0;
		
		if(orientation == Configuration.ORIENTATION_PORTRAIT){ //	orientation == 1 세로모드
			
			// The dialog fits inside both bounds; e.g. wDp 360 and hDp 500 gives cH 540, over 500,
			// so the width becomes 500/480×320≈333 and is capped to 320 while hDp stays 500.
			if(mode == AdlibAdConstans.NORMAL_DIALOG_MODE){
				
				per = (float)wDp / (float)bannerW;
				cH = per * (float)bannerH;
				
				// When the scaled height fits, e.g. wDp 300 and hDp 600 gives 450, only the height
				// shrinks.
				if((int)cH > hDp){
					
					per = (float)hDp / (float)bannerH;
					cH = per * (float)bannerW;
					
					wDp = (int)cH;
					
					if(wDp > bannerW) wDp = bannerW;
					
				} else {
					hDp = (int)cH;
				}
			} else {		
				// Width drives the height here, e.g. 300 gives 450 and 360 gives 540, which resets
				// the size to 320×480.
				per = (float)wDp / (float)bannerW;
				cH = (per * (float)bannerH);
				hDp = (int)cH;
				if(hDp > bannerH) {
					hDp = bannerH;
					wDp = bannerW;
				}
			}
			
		} else {	// orientation == 2 가로모드

			// dialog mode keeps the size computed by initDialogLayout in landscape
			if(mode != AdlibAdConstans.NORMAL_DIALOG_MODE){
				// A portrait-only ad keeps width-driven sizing even in landscape.
				if(isOnlyPortrait){
					 per = (float)wDp / (float)bannerW;
					 cH = (per * (float)bannerH);
					 hDp = (int)cH;
					 
					 if(hDp > bannerH) {
						 hDp = bannerH;
						 wDp = bannerW;
					 }
				} else {
					 // Height drives the width, e.g. hDp 360 gives 240, and hDp 700 gives about
					 // 466, capped to 320 with the height unchanged.
					 per = (float)hDp / (float)bannerH;
					 cH = (per * (float)bannerW);
					 wDp = (int)cH;
					 
					 if(wDp > bannerW){
						 wDp = bannerW;
					 }
				}
			}
		}
		
		wPx = getPixels(wDp);
		hPx = getPixels(hDp);
		
	}
	
	/**
	 * Replays the init method of the current mode; RTB_MODE passes false, which also resets the
	 * stored isOnlyPortrait.
	 */
	public void changeView(){
		switch(mode){
		case AdlibAdConstans.FULL_MODE:
			initFullLayout(isOnlyPortrait);
			break;
		case AdlibAdConstans.NORMAL_MODE:
			initLayout(viewWidthDp, viewHeightDp);
			break;
		case AdlibAdConstans.NORMAL_DIALOG_MODE:
			initDialogLayout(dlgPaddingW, dlgPaddingH);
			break;
		case AdlibAdConstans.NORMAL_VIEWGROUP_MODE:
			initLayout(vg);
			break;
		case AdlibAdConstans.RTB_MODE:
			initRTBLayout(false);
			break;
		case AdlibAdConstans.MATCH_PARENT_MODE:
			initMatchParentLayout(isOnlyPortrait);
			break;
		}
	}

	/**
	 * The listener runs after gotoBrowser for taps on the image, links in the page, and popup
	 * windows, and receives this view as its argument.
	 */
	public void setAdClickListener(View.OnClickListener onClickListener){
		this.clickListener = onClickListener;
	}

	public int getOrientation() {
		return orientation;
	}
}
