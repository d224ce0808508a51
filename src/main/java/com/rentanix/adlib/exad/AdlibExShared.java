/*
 * Sends ad requests from AdlibExManager to the smart-ad server and holds back repeats of a request
 * that recently failed. send() builds the query from the request JSON and hashes the full URL into
 * a cache key. It then either answers NO_QUERY from a recent failure or posts the request
 * asynchronously; the Handler it creates parses the reply and calls the listener stored in that
 * JSON. saveError records each failure with its time and retry interval, and destroy() drops the
 * cache and the shared instance.
 */
package com.rentanix.adlib.exad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.HttpUtil;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdlibExShared 
 */
public class AdlibExShared{

	/**
	 * Set by initialize() and used to build the common query parameters, so initialize() must run
	 * on this instance before send().
	 */
	private Context ctx = null;
	private static AdlibExShared instance = null;

	/**
	 * get instance AdlibExShared
	 */
	public static AdlibExShared getInstance() {

		// Created lazily; after destroy() the next call returns a fresh instance with an empty
		// cache and no Context until initialize() runs again.
		if (instance == null) {
			instance = new AdlibExShared();
		}
		return instance;
	}

	/**
	 * Keyed by the MD5 of the full request URL; each value is the latest failure for that request
	 * with its time and retry interval.
	 */
	private Hashtable<String, AdlibExAdRes> adResCache = new Hashtable<String, AdlibExAdRes>();
	
	/**
	 * initialize
	 */
	public void initialize(Context context) {
		ctx = context;
	}

	/**
	 * destroy
	 */
	public void destroy() {
		
		if (adResCache != null) {
			adResCache.clear();
			adResCache = null;
		}
		instance = null;
	}

	/**
	 * send data to adlib Smart Server
	 * 
	 * @param jsonObj
	 *            request data
	 */
	public void send(JSONObject jsonObj) {
		
		try {
			// The listener travels as an object inside the JSON, so it is read back with get() and
			// a cast.
			AdlibExListener adListener = (AdlibExListener) jsonObj.get("adListener");
			String url = jsonObj.getString("url");
			String mediaKey = jsonObj.getString("mediaKey");
			int type = jsonObj.getInt("type");
			int prod = jsonObj.getInt("prod");
			
			if (url == null) return;
			if (mediaKey == null) return;
			if (adListener == null) return;

			Uri.Builder builder = AdlibAdPlatform.getInstance().getCommonParams(ctx);
			
			builder.appendQueryParameter("key", mediaKey);
			builder.appendQueryParameter("type", type + "");
			builder.appendQueryParameter("prod", prod + "");
			// width and height are present only when the manager got a non-zero size; getString
			// turns the stored int into its decimal text.
			if(!jsonObj.isNull("width")) {
				builder.appendQueryParameter("width", jsonObj.getString("width"));
			}
			if(!jsonObj.isNull("height")) {
				builder.appendQueryParameter("height", jsonObj.getString("height"));
			}
			// house=Y is sent only for house ads; otherwise the parameter is left out.
			if(!jsonObj.isNull("isHouseAd")) {
				if(jsonObj.getBoolean("isHouseAd") == true) {
					builder.appendQueryParameter("house", "Y");
				}
			}	
			builder.appendQueryParameter("e_client", jsonObj.getString("eClient"));
			builder.appendQueryParameter("e_load", jsonObj.getString("eLoad"));
			builder.appendQueryParameter("e_auto", jsonObj.getString("eAuto"));
			
			// Identical requests give the same string and so share one cache entry; any changed
			// parameter gives a new key.
			String cache_key = url + "?" + builder.build().getEncodedQuery();
			final String md5_key = AdlibAdPlatform.getInstance().getMD5(cache_key);
			
			// The no-argument Handler binds to the calling thread's Looper, so send() must be
			// called from a thread that has one, and the callbacks run there.
			Handler oHandler = new Handler() {
				

				public void handleMessage(Message message) {

					AdlibExListener adListener = null;
					
					try {
						adListener = (AdlibExListener) jsonObj.get("adListener");
					} catch (JSONException je) {
						
					}
					
					switch (message.what) {

						// DID_ERROR is a transport failure and is cached as 300 so the network
						// back-off applies. DID_SUCCEED carries the response body as a String.
						case HttpUtil.DID_ERROR: {
							
							LogUtil.getInstance().privateLog(getClass(), "HTTP Connection : Error - " + (message.obj != null ? message.obj.toString() : ""));
	
							saveError(md5_key, AdlibAdConstans.NETWORK_ERROR);
							
							if (adListener != null)
								adListener.onError(AdlibAdConstans.NETWORK_ERROR);
	
							break;
						}
						case HttpUtil.DID_SUCCEED: {
							
							LogUtil.getInstance().privateLog(getClass(), "HTTP Connection : Success");
	
							String result = (String) message.obj;
							
							// Stays true unless exactly one ad with a non-null adm is found, so
							// any other well-formed reply, including a non-zero result, ends as
							// NO_AD.
							boolean isNoAd = true;
							
							int interval = -1;
							
							try {
								
								JSONObject json = new JSONObject(result);

								if (json.getString("result").equals("0")) {
									JSONObject jsonData = json.getJSONObject("data");
									// A missing interval throws here, so the reply is reported as
									// DATA_ERROR rather than NO_AD.
									interval = jsonData.getInt("interval");
									if (!jsonData.isNull("count")) {
										if (jsonData.getInt("count") == 1) {
											
											try {
												// A missing ad object throws and is treated as no ad
												// rather than as a data error.
												if(!jsonData.getJSONObject("ad").isNull("adm")) {
													isNoAd = false;
													if (adListener != null) {
														// A loaded ad writes nothing to the cache, so the
														// next identical request goes to the server.
														adListener.onAdsLoaded(jsonData);
													}
												}
											} catch(Exception ex) {
												isNoAd = true;
											}
										}
									}
								}
								
								if(isNoAd) {
									// The server interval becomes the retry time in seconds: with
									// interval 30, a repeat within 30 seconds gets NO_QUERY
									// without a request.
									saveError(md5_key, AdlibAdConstans.NO_AD, interval);
									if (adListener != null) {
										adListener.onError(AdlibAdConstans.NO_AD);
									}
								} 
							} catch (Exception e) {
								
								LogUtil.getInstance().privateErrorLog(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());

								saveError(md5_key, AdlibAdConstans.DATA_ERROR);
								
								if (adListener != null) {
									adListener.onError(AdlibAdConstans.DATA_ERROR);
								}
							}
							break;
						}
						default:
							break;
					}
				}
			};
			
			// Set when a cached failure is still within its interval; the listener then gets
			// NO_QUERY and no HTTP request is made.
			boolean isReqCache = false;
			
			if(adResCache.containsKey(md5_key)) {
				AdlibExAdRes adRes = adResCache.get(md5_key);
				Date curDate = new Date();
				if(adRes.isSuccess) { // success
				
					if(adRes.time.getTime() < (curDate.getTime() - (1000 * adRes.sInterval))) { // interval timed out
						adResCache.remove(md5_key);
					} else { // within interval
						adResCache.remove(md5_key);
					}
					
				} else { // fail
					// Network failures wait for NETWORK_INTERVAL at the entry's index; once that
					// time has passed the entry is kept, so the next failure still advances the
					// index.
					if(adRes.ErrorCode==AdlibAdConstans.NETWORK_ERROR) {
						if(adRes.time.getTime() < (curDate.getTime() - (1000 * AdlibAdConstans.NETWORK_INTERVAL[adRes.networkIntervalIdx]))) { // need request network
						} else { 
							isReqCache = true;
							if (adListener != null) {
								adListener.onError(AdlibAdConstans.NO_QUERY);
							}
						}
					} else {
						// With fInterval 60, an entry saved 90 seconds ago is older than now minus
						// 60000 ms and is dropped; one saved 30 seconds ago gives NO_QUERY.
						if(adRes.time.getTime() < (curDate.getTime() - (1000 * adRes.fInterval))) { // interval timed out
							adResCache.remove(md5_key);
						} else { // request cancel / not interval
							isReqCache = true;
							if (adListener != null) {
								adListener.onError(AdlibAdConstans.NO_QUERY);
							}
						}
					}
				} 
			}
			
			if(!isReqCache) {
				new HttpUtil(oHandler).asyncExecute(url, builder, HttpUtil.Method.POST);
			}
		
		} catch (Exception e) {
			try {
				// The nested try keeps a failure while reading the listener from escaping send().
				AdlibExListener adListener = (AdlibExListener) jsonObj.get("adListener");
				if (adListener != null)
					adListener.onError(AdlibAdConstans.AD_SDK_ERROR);
			} catch (Exception ie) {
			}

			LogUtil.getInstance().privateErrorLog(getClass(),
					"[send] e:" + e.toString() + ", msg:" + e.getMessage());
		}
	}
	
	private void saveError(String md5_key, int errorCode) {
		saveError(md5_key, errorCode, -1);
	}
	
	private void saveError(String md5_key, int errorCode, int interval) {
		try {
			// destroy() may have nulled the cache before a pending response arrives, so it is
			// recreated before storing.
			if(adResCache == null) {
				adResCache = new Hashtable<String, AdlibExAdRes>();
			}
			
			AdlibExAdRes adRes = new AdlibExAdRes();
			adRes.isSuccess = false;
			adRes.ErrorCode = errorCode;
			adRes.adm = null;
			adRes.time = new Date();
			// Non-positive values, such as the -1 from the two-argument overload, leave fInterval
			// at its default.
			if(interval > 0) {
				adRes.fInterval = interval;
			}
			// Repeated network failures for one key step through NETWORK_INTERVAL and wrap after
			// the last entry; with three entries the index goes 0, 1, 2, 0.
			if(errorCode==AdlibAdConstans.NETWORK_ERROR) {
				AdlibExAdRes temp = adResCache.get(md5_key);
				if(temp!=null) {
					if(temp.networkIntervalIdx < AdlibAdConstans.NETWORK_INTERVAL.length-1) {
						adRes.networkIntervalIdx = temp.networkIntervalIdx+1;
					} else {
						adRes.networkIntervalIdx = 0;
					}
				}
				temp = null;
			}
			adResCache.put(md5_key, adRes);
			
		}catch(Exception e) {
			LogUtil.getInstance().privateErrorLog(getClass(), e);
			
		}
	}
}
