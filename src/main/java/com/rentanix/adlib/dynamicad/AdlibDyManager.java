/*
 * Collects a dynamic ad request's settings (context, media key, listener and house-ad flag) and
 * hands them to the shared sender. requestDynamicAd packs them into a JSONObject. It forwards that
 * object to AdlibDyShared.send only when the platform reports its config initialized for this
 * context and key and a UDID is present; otherwise the listener receives AD_SDK_LOADING. A
 * listener must be set before requesting. destroyAd clears the listener and tears down the shared
 * singleton.
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;

import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public class AdlibDyManager {

	private Context context = null;
	private String mediaKey = null;
	private AdlibDyListener adListener = null;
	private boolean isHouseAd = false;
	
	/**
	 * 
	 * Load 배너 광고를 해주는 클래스 
	 * @param ctx context
	 */
	public AdlibDyManager(Context ctx) 
	{
		this(ctx, null);
	}
	
	/**
	 * 
	 * Load 배너 광고를 해주는 클래스 
	 * @param ctx context
	 * @param key media key
	 */
	public AdlibDyManager(Context ctx, String key) 
	{
		super();
		// With a null context the fields stay null and AdlibDyShared is never given a context.
		if(ctx == null) {
			LogUtil.getInstance().privateLog(getClass(), "Context cannot be null.");
			return;
		}

		context = ctx;
		mediaKey = key;
		
		AdlibDyShared.getInstance().initialize(ctx);
	}
	/**
	 * Set Dynamic Ad Listener
	 * @param listener The AdlibDyListener to receive events.
	 */
	public void setDyAdListener(AdlibDyListener listener)
	{
		adListener = listener;
	}
	
	public void requestDynamicAd(int prod, int width, int height) {
		if(adListener == null) {
			LogUtil.getInstance().privateLog(getClass(), "You must set ad listener before loading an ad.");
			return;
		}
		
		try {
		
			String url = AdlibAdPlatform.getInstance().getAdConfig().getSmart_url();
			// Without a smart URL the request is reported as still loading and never reaches the
			// network.
			if(url == null || url.equals("")) {
				adListener.onError(AdlibAdConstans.AD_SDK_LOADING);
				return;
			}
			JSONObject json = new JSONObject();
			// The listener object itself travels inside the JSON so send() can call it back; these
			// keys must match the ones send() reads.
			json.put("adListener", adListener);
			json.put("url", url);
			json.put("mediaKey", mediaKey);
			json.put("type", 1);
			json.put("prod", prod);
			json.put("width", width);
			json.put("height", height);
			json.put("isHouseAd", isHouseAd);
			json.put("eClient", "DYN");
			json.put("eLoad", "P");
			json.put("eAuto", "");
			
			LogUtil.getInstance().privateLog(getClass(), "isInitializedConfig() : " + AdlibAdPlatform.getInstance().isInitializedConfig(context, mediaKey));
			if(AdlibAdPlatform.getInstance().isInitializedConfig(context, mediaKey)) {
				if(AdlibAdPlatform.getInstance().getUDID() != null) {
					AdlibDyShared.getInstance().send(json);
				} else {
					adListener.onError(AdlibAdConstans.AD_SDK_LOADING);
				}
					
			} else {
				adListener.onError(AdlibAdConstans.AD_SDK_LOADING);
			}
		} catch(Exception e) {
			// Any exception, including a JSONException from put, is reported to the listener as
			// AD_SDK_ERROR.
			adListener.onError(AdlibAdConstans.AD_SDK_ERROR);
			LogUtil.getInstance().privateErrorLog(getClass(), e);
		}
	}
	
	public void stopAd()
	{
		
	}
	
	/**
	 * Free up the resources of the ad.
	 */
	public void destroyAd()
	{
		adListener = null;
		 // Destroying the singleton also drops the response cache it shares with every other
		 // manager.
		 AdlibDyShared.getInstance().destroy();
	}

	public void setHouseAd(boolean isHouseAd) {
		this.isHouseAd = isHouseAd;
		
	}

	public void setAdlibKey(String key) {
		mediaKey = key;
	}
	
}
