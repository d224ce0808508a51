/*
 * Turns a product id into a 3D ad request. loadAd picks the release or demo URL, checks that the
 * platform config is initialized and that the engine file exists, then builds a query. It either
 * answers from the DravibexCache entries or posts the query with HttpRequestTask, whose result
 * goes to a DravibexResponseHandler bound to the same cache key. Every outcome reaches the caller
 * through listener, either as onStatus codes here or later from the handler, so the listener must
 * be set before loadAd.
 */
package com.rentanix.adlib.dravibex;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdPlatformConstants;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

/**
 * Builds 3D ad requests and sends them over HTTP unless DravibexCache holds a still-valid entry for
 * the same query.
 */
public final class DravibexLoader {
	private Context context = null;

	/**
	 * Sent as the key parameter. If it is null, JSONObject.put removes the mediaKey entry, so when
	 * the config check passes, getString below throws and the listener gets 100.
	 */
	public String mediaKey = null;

	public DravibexAdListener listener;

	public int adSource = 0; //0: release, 1:demo

	/**
	 * When true, house=Y is added to the query.
	 */
	public boolean houseAd = false;
	
	/**
	 * A null context is only logged, which leaves this loader's context and the cache context
	 * unset.
	 */
	public DravibexLoader(Context context) {
		if (context == null) {
			Log.e("ADLIB_SDK", "Context cannot be null.");
			return;
		}

		this.context = context;
		mediaKey = null;
		// The cache's context is used below to create the query builder, and by parseContents for
		// the engine check.
		DravibexCache.getInstance().context = context;
	}
	
	/**
	 * Methods to request Ad.
	 */
	public final void loadAd(int productId)
	{
		if(listener == null) {
			Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			return;
		}
		
		if(!AdlibConfig.getInstance().enabled) {
			listener.onStatus(502);
			return;
		}
		
		try {
			// Source 0 and any unrecognised value use the release URL; only 1 switches to the demo
			// URL.
			String url = AdPlatform.getInstance().engineInfo.getUrl();
			switch(this.adSource) {
			case 0: url = AdPlatform.getInstance().engineInfo.getUrl(); break;
			case 1: url = AdPlatform.getInstance().engineInfo.getDemoUrl(); break;
			}
	
			if(url == null || url.equals(""))
			{
	            listener.onStatus(0);
	            return;
	        }
			
	        // The request carries the listener and parameters so the response handler can read
	        // them back when the reply arrives.
	        JSONObject request = new JSONObject();
	        request.put("adListener", listener);
	        request.put("url", url);
	        request.put("mediaKey", mediaKey);
	        request.put("prod", productId);
	        request.put("type", 4);
	        if(adSource == 1)
	            request.put("isDemo", true);
	        request.put("count", 1);
            request.put("isHouseAd", houseAd);
	        
	        LogUtil.getInstance().logDebug(getClass(), "isInitializedConfig() : " + AdPlatform.getInstance().isInitializedConfig(context, mediaKey));
	        
	        // An uninitialized config or a null adConfig reports 300. An engine version of 0, a
	        // null engine path or a missing engine file reports 500.
	        if(AdPlatform.getInstance().isInitializedConfig(context, mediaKey)) {
	        	if(AdPlatform.getInstance().adConfig != null) {
					int engineVersion = AdPlatform.getInstance().engineInfo.getEngineVersion();
					String enginePath = AdPlatform.getInstance().engineInfo.getEnginePath();
					LogUtil.getInstance().logDebug(getClass(), "enginePath : "+enginePath+", engineVersion : "+engineVersion);
					if(engineVersion != 0 && enginePath != null) {
						File enginePathFile = new File(enginePath);
						if(enginePathFile.exists()) {
							DravibexCache cache = DravibexCache.getInstance();
							try {
								DravibexAdListener adListener = (DravibexAdListener) request.get("adListener");
								String requestUrl = request.getString("url");
								String requestMediaKey = request.getString("mediaKey");
								int type = request.getInt("type");
								int count = request.getInt("count");
								int prod = request.getInt("prod");
								if(requestUrl == null)
									return;
								if(requestMediaKey == null || count == 0 || adListener == null)
									return;

								Uri.Builder builder = AdPlatform.getInstance().createQueryBuilder(cache.context);
								builder.appendQueryParameter("key", requestMediaKey);
								builder.appendQueryParameter("type", "" + type);
								builder.appendQueryParameter("prod", "" + prod);
								builder.appendQueryParameter("count", "" + count);
								// With engine version 12, this adds engine=trid12.
								if(AdPlatform.getInstance().engineInfo.getEngineVersion() > 0)
									builder.appendQueryParameter("engine", "trid" + AdPlatform.getInstance().engineInfo.getEngineVersion());
								if(!request.isNull("isHouseAd") && request.getBoolean("isHouseAd"))
									builder.appendQueryParameter("house", "Y");

								String fullUrl = requestUrl + "?" + builder.build().getEncodedQuery();
								// The key covers the full URL and its encoded query, so requests
								// that differ in any parameter get separate cache entries.
								String cacheKey = AdPlatform.makeRequestKey(fullUrl);
								DravibexResponseHandler handler = new DravibexResponseHandler(cache, request, cacheKey);

								// a cached result answers the request without a network call
								boolean isCached = false;
								// A custom-expiry entry is replayed until customExpirySeconds pass
								// and is then removed. A 300 entry is replayed while it is younger
								// than the NETWORK_INTERVAL slot at its retryIndex; after that it
								// stays until the next result overwrites it. Any other entry is
								// removed after expirySeconds; a 400 stored 30 s ago with
								// expirySeconds 60 is replayed as onStatus(400).
								if(cache.entries.containsKey(cacheKey)) {
									DravibexCacheEntry entry = cache.entries.get(cacheKey);
									Date now = new Date();
									if(entry.useCustomExpiry) {
										if(entry.time.getTime() < now.getTime() - 1000 * entry.customExpirySeconds)
											cache.entries.remove(cacheKey);
										else {
											isCached = true;
											if(adListener != null) adListener.onStatus(entry.resultCode);
										}
									}
									else if(entry.resultCode == 300) {
										if(entry.time.getTime() >= now.getTime() - 1000 * AdPlatformConstants.NETWORK_INTERVAL[entry.retryIndex]) {
											isCached = true;
											if(adListener != null) adListener.onStatus(entry.resultCode);
										}
									}
									else if(entry.time.getTime() < now.getTime() - 1000 * entry.expirySeconds) {
										cache.entries.remove(cacheKey);
									}
									else {
										isCached = true;
										if(adListener != null) adListener.onStatus(entry.resultCode);
									}
								}
								if(isCached)
									return;

								new HttpRequestTask(handler).execute(requestUrl, builder, HttpRequestTask.HttpMethod.POST);
							}
							catch(Exception e) {
								// Any failure while building the query or checking the cache
								// reports 100 to the listener stored in the request.
								try {
									DravibexAdListener adListener = (DravibexAdListener) request.get("adListener");
									if(adListener != null) adListener.onStatus(100);
								}
								catch(Exception e1) {}
								LogUtil.getInstance().logInfoException(cache.getClass(), e);
							}
						}
						else {
			            	listener.onStatus(500);
				            LogUtil.getInstance().logDebug(getClass(), "Not Exist Engine");
						}
					}
	            	else {
		            	listener.onStatus(500);
	                }
	        	}
	        	else
	        		listener.onStatus(300);
	        }
	        else {        	
	        	listener.onStatus(300);
	        }
        }
        catch(Exception e) {
        	// Failures outside the inner block, such as a failing JSON put, report 400.
        	listener.onStatus(400);
        	LogUtil.getInstance().logInfoException(getClass(), e);
        }
	}
	
	/**
	 * Also clears the shared DravibexCache singleton, which other loaders use as well.
	 */
	public final void release() {
		listener = null;
		DravibexCache.getInstance().release();
	}
}
