/*
 * Builds and posts dynamic ad requests, then turns the server reply into listener callbacks. One
 * process-wide instance holds the context from initialize and a cache keyed by the MD5 of the full
 * request URL. Failed replies are recorded in that cache, so an identical request inside its wait
 * window reports the stored error instead of going to the network. send reads the JSON packed by
 * AdlibDyManager, builds the query and checks the cache; otherwise it posts asynchronously, and a
 * Handler parses the result. destroy clears the cache and the instance, so the next getInstance
 * starts fresh.
 */
package com.rentanix.adlib.dynamicad;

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

public class AdlibDyShared {
	private Context ctx = null;
	private static AdlibDyShared instance = null; 
	/**
	 * Maps MD5 request keys to the last stored outcome; destroy sets it to null and saveError
	 * recreates it when needed.
	 */
	private Hashtable<String, AdlibDyAdRes> adResCache = new Hashtable<String, AdlibDyAdRes>();
	
	public static AdlibDyShared getInstance() 
	{
		if( instance == null ) {
			instance = new AdlibDyShared();
		}
		return instance;
	}
	
	public void initialize(Context ctx)
	{
		this.ctx = ctx;	
	}
	
	public void destroy()
	{
		if(adResCache != null) {
			adResCache.clear();
			adResCache = null;
		}
		// The next getInstance builds a new object with no context until initialize runs again.
		instance = null;
	}
	
	public void send(final JSONObject jsonObj) 
	{
		String cache_key = "";
		final String md5_key;
		try {
			AdlibDyListener adListener = (AdlibDyListener)jsonObj.get("adListener");
			final String url = jsonObj.getString("url");
			final String mediaKey = jsonObj.getString("mediaKey");
			final int type = jsonObj.getInt("type");
			final int prod = jsonObj.getInt("prod");
			final int width = jsonObj.getInt("width");
			final int height = jsonObj.getInt("height");
			
			if(url == null)
				return;
			
			if(mediaKey == null)
				return;
			
			if(adListener == null) 
				return;

			Uri.Builder builder = AdlibAdPlatform.getInstance().getCommonParams(ctx);
			builder.appendQueryParameter("key", mediaKey);
			builder.appendQueryParameter("type", type+"");
			builder.appendQueryParameter("prod", prod+"");
			builder.appendQueryParameter("width", width+"");
			builder.appendQueryParameter("height", height+"");
			// house=Y is added only when the flag is present and true; otherwise the parameter is
			// left out.
			if(!jsonObj.isNull("isHouseAd") && jsonObj.getBoolean("isHouseAd"))
				builder.appendQueryParameter("house", "Y");
				
			builder.appendQueryParameter("e_client", jsonObj.getString("eClient"));
			builder.appendQueryParameter("e_load", jsonObj.getString("eLoad"));
			builder.appendQueryParameter("e_auto", jsonObj.getString("eAuto"));

			
			// 파라미터 리스트 
			cache_key = url +"?" + builder.build().getEncodedQuery();
			LogUtil.getInstance().privateLog(getClass(), "send() url >> " + url);
			md5_key = AdlibAdPlatform.getInstance().getMD5(cache_key);
			
			// 통신 응답	
			Handler oHandler = new Handler() {
				public void handleMessage(Message message) {	
					AdlibDyListener adListener = null; 
					try {
						// The listener is read again from the JSON at reply time; if that read
						// fails it stays null and every callback is skipped.
						adListener = (AdlibDyListener)jsonObj.get("adListener");
					} catch (JSONException e) {}
					switch(message.what) {	
					case HttpUtil.DID_SUCCEED :
						LogUtil.getInstance().privateLog(getClass(), "HTTP Connection : Success");
						String result = (String) message.obj;
						// 광고 없음 여부
						boolean isNoAd = false;
						int interval = -1;
						try {
							JSONObject json = new JSONObject(result);
							// Only result "0" with data.count equal to 1 delivers ads; any other
							// reply, or an exception thrown by onAdsLoaded, reports NO_AD.
							if(json.getString("result").equals("0")) {
								JSONObject jsonData = json.getJSONObject("data");
								// A missing interval throws here and sends the reply down the
								// DATA_ERROR path below.
								interval = jsonData.getInt("interval");

								/** 광고 받는 부분 리턴 */
								if(!jsonData.isNull("count") && jsonData.getInt("count") == 1) {
									try {
										if(adListener != null) {
											adListener.onAdsLoaded(jsonData);
										}
									} catch(Exception e) {
										isNoAd = true;
									}
								} else {
									isNoAd = true;
								}
							} else {
								/** 광고 없을 때 */
								isNoAd = true;
							}
							if(isNoAd && adListener != null) {
								adListener.onError(AdlibAdConstans.NO_AD);
							}
						} catch(Exception e) {
							LogUtil.getInstance().privateErrorLog(getClass(), "[Receive Data Parsing Error] e:"+ e.toString() + ", msg:" + e.getMessage());
							
							// 에러 저장
							saveError(md5_key, AdlibAdConstans.DATA_ERROR);
							if(adListener != null) {
								adListener.onError(AdlibAdConstans.DATA_ERROR);
							}
						}					
						break;
					case HttpUtil.DID_ERROR : 
						LogUtil.getInstance().privateLog(getClass(), "HTTP Connection : Error - "+(message.obj!= null ? message.obj.toString() : ""));
						
						// 에러 저장
						saveError(md5_key, AdlibAdConstans.NETWORK_ERROR);
						if(adListener != null) {
							adListener.onError(AdlibAdConstans.NETWORK_ERROR);
						}
						break;
					default:
						break;
					}
				}
			};
			
			boolean isReqCache = false;
			if(adResCache.containsKey(md5_key)) {
				// 캐시 항목은 널값이 될수 없음
				AdlibDyAdRes adRes = adResCache.get(md5_key);
				Date curDate = new Date();
				// A stored success is removed whether or not its sInterval has passed, so the
				// request always goes out again.
				if(adRes.isSuccess) {					
					// 1. 담겨진 시간이 frequency 시간 대비 유효하지 않다면 캐시 제거
					if(adRes.time.getTime() < curDate.getTime() - (1000 * adRes.sInterval) ){
						adResCache.remove(md5_key);
					}else {
						// 2. 담겨진 시간이 frequency 시간 이내에 있어도 캐시 제거 후 다시 받음
						adResCache.remove(md5_key);
					}					
				}
				else {		
					// 에러가 났을때 Network failures 시간 계산
					if(adRes.ErrorCode == AdlibAdConstans.NETWORK_ERROR){
						if(adRes.time.getTime() >= curDate.getTime()-(1000 * AdlibAdConstans.NETWORK_INTERVAL[adRes.networkIntervalIdx]) ){
							isReqCache = true;
							if(adListener != null) {
								adListener.onError(adRes.ErrorCode);
							}
						}
					}	
					// 1. 담겨진 시간이 failures 시간 대비 유효하지 않다면 캐시 제거
					else {
						// Other errors block for fInterval seconds from when they were stored;
						// after that the entry is dropped and the request proceeds.
						if(adRes.time.getTime() < curDate.getTime()-(1000 * adRes.fInterval) ){
							adResCache.remove(md5_key);
						}else {
						// 2. 에러가 났을때 error면서 담겨진 시간이 failures 시간 이내에 있다면 request 하지 않고 리스너 호출
							isReqCache = true;
							if(adListener != null) {
								adListener.onError(adRes.ErrorCode);
							}
						}
					}
				}
			}
			
			if(!isReqCache) {
				// POST 호출 
				HttpUtil post = new HttpUtil(oHandler);
				post.asyncExecute(url, builder, HttpUtil.Method.POST);	
			}
		} catch(Exception e) {
			// This catch also covers missing JSON keys; the listener is fetched again because the
			// try block's local is out of scope here.
			try{
				AdlibDyListener adListener = (AdlibDyListener)jsonObj.get("adListener");
				if(adListener != null) {
					adListener.onError(AdlibAdConstans.AD_SDK_ERROR);
				}
			} catch(Exception ex) {}
			LogUtil.getInstance().privateErrorLog(getClass(), "[send] e:"+ e.toString() + ", msg:" + e.getMessage());
		}

	}
	
	
	private void saveError(String md5_key, int errorCode) 
	{
		saveError(md5_key, errorCode, -1);
	}
	
	/**
	 * Records a failure stamped with the current time. For network errors the wait index advances
	 * from the previous entry for the same key and wraps to 0 after the last slot; with three
	 * slots the sequence is 0, 1, 2, 0. A first entry keeps the default index.
	 */
	private void saveError(String md5_key, int errorCode, int interval)
	{
		try{
			if(adResCache  == null)
				adResCache = new Hashtable<String, AdlibDyAdRes>();
	
			AdlibDyAdRes adRes = new AdlibDyAdRes();
			adRes.isSuccess = false;
			adRes.ErrorCode = errorCode;
			adRes.dynamicView = null;
			adRes.time = new Date();
			if(interval > 0)
				adRes.fInterval = interval;
			
			if(errorCode == AdlibAdConstans.NETWORK_ERROR) {
				AdlibDyAdRes temp =  adResCache.get(md5_key);
				if(temp != null){
					if(temp.networkIntervalIdx >= AdlibAdConstans.NETWORK_INTERVAL.length - 1)
						adRes.networkIntervalIdx = 0;
					else
						adRes.networkIntervalIdx = temp.networkIntervalIdx + 1;
				}
				temp = null;
			}
			
			adResCache.put(md5_key, adRes); 
			
		}catch(Exception e){}
	}
}
