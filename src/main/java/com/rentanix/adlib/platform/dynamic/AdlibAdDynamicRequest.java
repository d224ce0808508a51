/*
 * Runs a single dynamic ad request through AdlibDyManager and delivers the result one of two ways.
 * In handler mode it builds an AdlibDynamicView; in listener mode it fills an AdlibImageAdView and
 * calls an AdlibAdListener. Each query overload picks one mode and clears the other mode's target.
 * isDoingQuery blocks a second overload call until gotAd or failedAD clears it. The listener set
 * in init sends manager errors to failedAD and loaded JSON to gotAd.
 */
package com.rentanix.adlib.platform.dynamic;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibAdListener;
import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.ads.AdlibSmartAds;
import com.rentanix.adlib.dynamicad.AdlibDyListener;
import com.rentanix.adlib.dynamicad.AdlibDyManager;
import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public class AdlibAdDynamicRequest {

	private AdlibManagerCore amc;
	private int prod;
	private int width;
	private int height;
	private Context ctx;
	private String mediaKey;
	private AdlibDyManager dyManager;
	private AdlibDynamicView dynamicView = null;
	private AdlibImageAdView imgAdView = null;
	private boolean isDoingQuery = false;
	private Handler handler = null;
	private AdlibAdListener mListener = null;
	private boolean isHouseAd = false;
	
	public AdlibAdDynamicRequest(Context context, AdlibManagerCore amc, int prod, int width, int height, boolean isHouseAd) {
		this.ctx = context;
		this.amc = amc;
		this.prod = prod;
		this.width = width;
		this.height = height;
		this.isHouseAd = isHouseAd;
		// The manager listener is attached here, before any query, so every response is routed to
		// gotAd or failedAD.
		init();
	}

	public void init() {
		dyManager = new AdlibDyManager(ctx);
		dyManager.setHouseAd(isHouseAd);
		dyManager.setDyAdListener(new AdlibDyListener() {
			@Override
			public void onError(int errorCode) {
				LogUtil.getInstance().privateInfoLog(this.getClass(), "DI-onError:"+errorCode);
				failedAD();
			}

			@Override
			public void onAdsLoaded(JSONObject jsonData) {
				try {
					LogUtil.getInstance().privateInfoLog(this.getClass(), "DI-onAdsLoaded:"+jsonData.toString());
					gotAd(jsonData);
				} catch (Exception e) {
					LogUtil.getInstance().privateErrorLog(this.getClass(), e);
					failedAD();
				}
			}
		});
	}
	
	public void query(Handler h) {
		// A call made while a request is pending is dropped silently, with no callback.
		if (isDoingQuery) return;
		
		isDoingQuery = true;
		handler = h;
		// With imgAdView cleared, gotAd takes the dynamic-view branch and reports only through the
		// handler.
		mListener = null;
		imgAdView = null;
		query();
	}
	
	public void query(AdlibImageAdView adView, AdlibAdListener listener) {
		if (isDoingQuery) return;
		
		isDoingQuery = true;
		// With the handler cleared, failures reach only the listener.
		handler = null;
		imgAdView = adView;
		mListener = listener;
		query();
	}
	
	/**
	 * This method does not set isDoingQuery itself. When amc is null, it reuses any mediaKey left
	 * from an earlier call.
	 */
	public void query() {
		if(amc != null) {
			mediaKey = amc.getAdlibKey();
		}
		if(mediaKey == null || ctx == null) {
			failedAD();
			return;
		}
		dyManager.setAdlibKey(mediaKey);
		LogUtil.getInstance().privateLog(this.getClass(), "------------query (Dynamic View) -----------");
		// If the config is not ready, it waits 500 ms once and then requests anyway, without
		// checking again.
		if (AdlibAdPlatform.getInstance().isInitializedConfig(ctx, mediaKey)) {
			requestAD();
		} else {
			Handler h = new Handler();
    		h.postDelayed(new Runnable() {
    			@Override public void run() {
    				requestAD();
    			}
    		}, 500);
		}
	}
	
	public void requestAD() {
		try {
			dyManager.setHouseAd(isHouseAd);
			dyManager.requestDynamicAd(prod, width, height);
		} catch(Exception e) {
			LogUtil.getInstance().privateErrorLog(this.getClass(), e);
			failedAD();
		}
	}
	
	public void destroy() {

	}

	public void gotAd(JSONObject data) {
		// Cleared before parsing, so a new query is allowed even if building the view throws.
		isDoingQuery = false;
		try {
			AdlibSmartAds ads = new AdlibSmartAds(data);
			if(imgAdView == null) {
				dynamicView = new AdlibDynamicView(ctx, mediaKey, width, height);
				android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				layoutParams.gravity = Gravity.CENTER;
				dynamicView.setLayoutParams(layoutParams);
				dynamicView.setBackgroundColor(Color.TRANSPARENT);
				dynamicView.setHandler(handler);
	    		dynamicView.afterQuery(ads);
			} else {
				imgAdView.setBackgroundColor(Color.TRANSPARENT);
				imgAdView.setBgColor(ads.getBgcolor());
		    	imgAdView.afterQuery(data);
		    	// An image not yet loaded gets one more check after 500 ms; at that point it
		    	// reports either success or failure, never both.
		    	if(imgAdView.isLoaded()) {
		    		if(mListener != null) mListener.onReceiveAd();
		    	} else {
		    		Handler h = new Handler();
		    		h.postDelayed(new Runnable(){@Override public void run(){
							if(!imgAdView.isLoaded()) {
								LogUtil.getInstance().privateLog(this.getClass(), "Imageview loading time is delayed.");
								if(mListener != null) mListener.onFailedToReceiveAd();
							} else {
								if(mListener != null) mListener.onReceiveAd();
							}
							
			    		}}, 500);
		    	}
			}
		} catch (Exception e) {
			LogUtil.getInstance().privateErrorLog(this.getClass(), e);
			// Uses the same DID_ERROR failure code that failedAD sends, but with no obj.
			if(handler != null) handler.sendMessage(Message.obtain(handler, AdlibManagerCore.DID_ERROR));
			if(mListener != null) mListener.onFailedToReceiveAd();
		}

	}

	public void failedAD() {
		// Clearing the flag here allows a retry query after any failure path, including the
		// missing-key check.
		isDoingQuery = false;
		// DID_ERROR tells the handler the request failed.
		if(handler != null) handler.sendMessage(Message.obtain(handler, AdlibManagerCore.DID_ERROR, "ADLIBr"));
		if(mListener != null) mListener.onFailedToReceiveAd();
	}

}
