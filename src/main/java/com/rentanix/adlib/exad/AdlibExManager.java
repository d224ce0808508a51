package com.rentanix.adlib.exad;

import android.content.Context;

import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Adlib SDK 애드 매니저(AdlibExManager) 
 */
public class AdlibExManager {
	private Context context = null;
	private String mediaKey = null;
	private AdlibExListener adListener = null;
	private int adMode = AdlibAdConstans.LIVE_MODE;
	private boolean isHouseAd = false;
	private boolean isDialogAd = false;
	private boolean isAutoAd = false;
	
	/**
	 * Default Ex - Ad Constructor
	 * @param ctx application context
	 */
	public AdlibExManager(Context ctx) {
		this(ctx, null);
	}
	
	/**
	 * Ex - Ad Constructor
	 * @param ctx application context
	 * @param mediaKey Ad Media Key
	 */	
	public AdlibExManager(Context ctx, String mediaKey) {
		// With a null context the constructor returns early, so context and mediaKey stay null and
		// AdlibExShared is not initialized.
		if (ctx == null) {
			LogUtil.getInstance().privateLog(getClass(), "Context cannot be null.");
			return;
		}
		this.context = ctx;
		this.mediaKey = mediaKey;
		AdlibExShared.getInstance().initialize(ctx);
	}
	
	/**
	 * get Ad Mode
	 * @return ad mode
	 */
	public int getAdMode() {
		return adMode;
	}
	
	/**
	 * set Ad Mode 
	 * @param adMode (Normal AdMode : 0, Demo AdMode : 1)
	 */
	public void setAdMode(int adMode) {
		this.adMode = adMode;
	}
	
	/**
	 * set Ad listener
	 * @param adListener callback listener
	 */
	public void setExAdListener(AdlibExListener adListener) {
		this.adListener = adListener;
	}
	
	/**
	 * request Ads Interface call
	 * @param prod ex - ad type
	 * @param w  View width
	 * @param h  View height
	 */
	public void requestAd(int prod, int w, int h) {
		if (adListener == null) {
			LogUtil.getInstance().privateLog(getClass(), "You must set ad listener before loading an ad.");
			return;
		}
		try {
			String url = null;
			// Only modes 0 and 1 map to a server URL. Any other mode leaves url null, so the
			// request ends in onError(0).
			switch (this.adMode) {
				case AdlibAdConstans.LIVE_MODE : 
					url = AdlibAdPlatform.getInstance().getAdConfig().getSmart_url();
					break;
				case AdlibAdConstans.DEMO_MODE : 
					url = AdlibAdPlatform.getInstance().getAdConfig().getSmart_demo_url();
					break;
				default:
					break;
			} 
			if (url == null || url.equals("")) {
				adListener.onError(AdlibAdConstans.AD_SDK_LOADING);
				return;
			}
			final JSONObject requrement = new JSONObject();
			
			// The listener object itself rides inside the request JSON so that AdlibExShared.send
			// and its response handler can call it back.
			requrement.put("adListener", adListener);
			requrement.put("url", url);
			requrement.put("mediaKey", mediaKey);
			requrement.put("type", 1);
			requrement.put("prod", prod);
			// Size is sent only when at least one dimension is nonzero. The 0,0 wrappers omit it,
			// while requestDynamicBanner(320, 0) sends both.
			if(w!=0 || h!=0) {
				requrement.put("width", w);
				requrement.put("height", h);
			}
			requrement.put("isHouseAd", isHouseAd);
			// Dialog ads always send eLoad "P". Other ads send "P" only in auto mode, else an
			// empty value. eAuto depends on isAutoAd alone.
			if(isDialogAd) {
				requrement.put("eClient", "DIA");
				requrement.put("eLoad", "P");
			} else {
				requrement.put("eClient", "MED");
				if(isAutoAd) {
					requrement.put("eLoad", "P");
				} else {
					requrement.put("eLoad", "");
				}
			}
			if(isAutoAd) {
				requrement.put("eAuto", "A");
			} else {
				requrement.put("eAuto", "");
			}
			
			LogUtil.getInstance().privateLog(getClass(), "isInitializedConfig() : " + AdlibAdPlatform.getInstance().isInitializedConfig(context, mediaKey));
			// Sending needs a config initialized for this media key and a non-null UDID. Otherwise
			// this reports error 0, the same code as a missing URL.
			if (!AdlibAdPlatform.getInstance().isInitializedConfig(context, mediaKey) || (AdlibAdPlatform.getInstance().getUDID() == null)) {
				adListener.onError(AdlibAdConstans.AD_SDK_LOADING);
			} else {
				AdlibExShared.getInstance().send(requrement);
			}
			
		} catch (Exception e) {
			// Any exception while building the request is reported as 100.
			adListener.onError(AdlibAdConstans.AD_SDK_ERROR);
			LogUtil.getInstance().privateErrorLog(getClass(), e);
		}
	}
	
	/**
	 * request Banner Ad
	 */
	public void requestBannerAd() {
		requestAd(AdlibAdConstans.BANNER_INVENTORY,0,0);
	}
	
	/**
	 * request Half Banner Ad
	 */
	public void requestHalfBannerAd() {
		requestAd(AdlibAdConstans.HALF_INVENTORY,0,0);
	}
	
	
	/**
	 * request Interstitial Ad
	 */
	public void requestInterstitialAd() {
		requestAd(AdlibAdConstans.INTERSTITIAL_INVENTORY,0,0);
	}
	
	/**
	 * request Dynamic Banner Ad
	 * @param w width
	 * @param h height
	 */
	public void requestDynamicBanner(int w, int h) {
		requestAd(AdlibAdConstans.BANNER_INVENTORY,w,h);
	}
	
	/**
	 * request Dynamic Interstitial Ad
	 * @param w width
	 * @param h height
	 */
	public void requestDynamicInters(int w, int h) {
		requestAd(AdlibAdConstans.INTERSTITIAL_INVENTORY,w,h);
	}
	
	/**
	 * stop request ads (currently does nothing)
	 */
	public void stopAd() {
		
	}
	
	/**
	 * destroy ads (memory release)
	 */
	public void destroyAd() {
		// This clears the process-wide shared instance for every manager. The next getInstance
		// builds a fresh one whose context is unset until another manager is constructed.
		adListener = null;
		AdlibExShared.getInstance().destroy();
	}
	
	/**
	 * house ad setting for this instance
	 * @param b
	 */
	public void setHouseAd(boolean b) {
		this.isHouseAd = b;
	}
	
	/**
	 * dialog ad setting for this instance
	 * @param b
	 */
	public void setDialogAd(boolean b) {
		this.isDialogAd = b;
	}
	
	/**
	 * auto ad setting for this instance
	 * @param b
	 */
	public void setAutoAd(boolean b) {
		this.isAutoAd = b;
	}
	
	/**
	 * process for changing media key
	 */
	public void setAdlibKey(String key) {
		// Read on the next requestAd; requests already sent keep the old key.
		this.mediaKey = key;
	}
}
