/*
 * Requests an interstitial ad through an AdlibExManager and reports the result to a caller's
 * Handler, without showing anything. The Handler query overloads store the handler and an optional
 * size. query() then loads the key, makes sure the request list is filled, and starts at index 0;
 * requestAD dispatches on that entry. The listener set in init sends loaded ads to gotAd and
 * errors to showNextAdlibPlatform, which tries the next index or ends in failedAD. isDoingQuery
 * blocks overlapping Handler queries until gotAd or failedAD clears it.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.exad.AdlibExListener;
import com.rentanix.adlib.exad.AdlibExManager;
import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

public class AdlibAdInterstitialPreRequest extends AdlibAdInterstitial {

	private Context ctx;
	private AdlibManagerCore amc ;
	private AdlibExManager aeManager;
	
	/**
	 * Index into adlibAdList of the entry being requested; init and each query reset it to 0, and
	 * showNextAdlibPlatform advances it.
	 */
	private int reqIdx = 0;
	/**
	 * Request types are kept as decimal strings and parsed back to ints in requestAD.
	 */
	private ArrayList<String> adlibAdList = new ArrayList<String>();
	
	private String mediaKey;
	
	/**
	 * Set by the Handler query overloads and cleared by gotAd and failedAD; while it is true,
	 * those overloads return at once.
	 */
	private boolean isDoingQuery = false;
	
	/**
	 * Receives the DID_SUCCEED and DID_ERROR messages; while it is null, results are dropped.
	 */
	private Handler handler = null;
	
	private boolean isHouseAd = false;
	private boolean isDialogAd = false;
	private boolean isAutoAd = false;

	private int adMode = 0;
	/**
	 * -1 means no size was given; only a call to query(Handler, int, int) changes width and
	 * height.
	 */
	private int width = -1;
	private int height = -1;
	
	public AdlibAdInterstitialPreRequest(Context context, AdlibManagerCore amc, boolean isDialogAd, boolean isHouseAd, boolean isAutoAd)
	{
		ctx = context;
		this.amc = amc;
		this.isHouseAd = isHouseAd;
		this.isDialogAd = isDialogAd;
		this.isAutoAd = isAutoAd;
		// Running init here means the manager and listener exist before any query is made.
		init();
	}
	
	@Override
	public void init() {
		
		reqIdx = 0;
		getAdlist();
		
		aeManager = new AdlibExManager(ctx);
		aeManager.setHouseAd(isHouseAd);
		aeManager.setDialogAd(isDialogAd);
		aeManager.setAutoAd(isAutoAd);
		aeManager.setAdMode(amc.isAdlibTestMode() ? AdlibAdConstans.DEMO_MODE : AdlibAdConstans.LIVE_MODE);

		aeManager.setExAdListener(new AdlibExListener() {
			
			@Override
			public void onError(int errorCode) {
				LogUtil.getInstance().privateInfoLog( this.getClass(), "EI-onError:"+errorCode);
				// A load error moves on to the next list entry, or to failedAD when none is left.
				showNextAdlibPlatform();
			}
			
			@Override
			public void onAdsLoaded(JSONObject jsonAD) {
				try{
					
					LogUtil.getInstance().privateInfoLog( this.getClass(), "EI-onAdsLoaded:"+jsonAD.toString()  );
					gotAd(jsonAD) ;
				}catch(Exception e){
					LogUtil.getInstance().privateErrorLog( this.getClass(), e );
					
					// A failure while logging or handling the loaded ad is treated like a load
					// error.
					showNextAdlibPlatform();
				}
			}
		});

	}

	/**
	 * Rebuilds the list from nothing; in both modes it ends up with the one exchange-ad entry, so
	 * showNextAdlibPlatform goes straight to failedAD.
	 */
	private void getAdlist(){
		adlibAdList.clear();
		if(amc.isAdlibTestMode()){
			adlibAdList.add(""+AdlibAdConstans.REQ_INTERSTITIAL_EXCHANGE_AD);
			Collections.shuffle(adlibAdList);
		}else{
			adlibAdList.add(""+AdlibAdConstans.REQ_INTERSTITIAL_EXCHANGE_AD);
		}
		
		if(adlibAdList==null||adlibAdList.size()==0) return;

		LogUtil.getInstance().privateLog( this.getClass(), "InterstitialPreRequest adlibAdList:"+adlibAdList.size() );

		for(int i=0;i<adlibAdList.size();i++){
			LogUtil.getInstance().privateLog( this.getClass(), "InterstitialPreRequest adlibAdList["+i+"]:"+adlibAdList.get(i) );
		}
	}

	/**
	 * Keeps any width and height from an earlier sized call, since they are not reset here.
	 */
	public void query(Handler h)
	{
		if(isDoingQuery) return;
		
		isDoingQuery = true;
		
		handler = h;
		query();
	}
	
	/**
	 * h2 is the height; a dynamic-size request is made only when both values are positive.
	 */
	public void query(Handler h, int w, int h2)
	{
		if(isDoingQuery) return;
		
		isDoingQuery = true;

		handler = h;
		width = w;
		height = h2;
		query();
	}

	@Override
	public void query() {

		LogUtil.getInstance().privateLog( this.getClass(),"------------query (Interstitial View) -----------" );

		if(amc!=null)
			mediaKey = amc.getAdlibKey();
		
		// With no key there is nothing to request, so the query ends right away.
		if(mediaKey==null){
			failedAD();
			return;
		}
		
		aeManager.setAdlibKey(mediaKey);

		// Refill only when the list is empty; if it is still empty afterwards, there is no type to
		// request.
		if(adlibAdList==null||adlibAdList.size()==0)
		{
			getAdlist();
		}
		
		if(adlibAdList==null||adlibAdList.size()==0){
			failedAD();
			return;
		}
		
		reqIdx = 0;
		requestAD(reqIdx);
	}

	@Override
	public void requestAD(int adIdx) {
		try
		{
			// adMode keeps the parsed type so that gotAd can put it in its message.
			adMode =  Integer.parseInt(adlibAdList.get(adIdx));
			
			switch(adMode)
			{
				case AdlibAdConstans.REQ_INTERSTITIAL_EXCHANGE_AD:
				{
					// For example, 320 by 480 calls requestDynamicInters(320, 480); if either is
					// still -1, the default-size request is used.
					if(width>0&&height>0){
						aeManager.requestDynamicInters(width, height);
					}else
						aeManager.requestInterstitialAd();
					break;
				}
				// An unknown type ends the query instead of trying the next entry.
				default:
					failedAD();
					break;
			}
		}catch(Exception e){
			// A parse error or an out-of-range index also ends in failedAD.
			LogUtil.getInstance().privateErrorLog(this.getClass(),  e );
			failedAD();
		}
	}

	@Override
	public void showNextAdlibPlatform() {
		int curAdReqIdx = reqIdx;
		// Example: with list size 1 and reqIdx 0, 0 < 0 is false, so failedAD runs; with size 3
		// and reqIdx 1, index 2 is requested.
		if(curAdReqIdx<adlibAdList.size()-1)
		{
			reqIdx++;
			requestAD(reqIdx);
			
		}else{
			failedAD();
		}
	}
	
	@Override
	public void destroy(){

	}
	
	@Override
	public void gotAd(Object data) {
		// Cleared before the message is sent, so the receiver can start another query at once.
		isDoingQuery = false;
		try {
			
			if(handler!=null)
			{
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("adMode", adMode);
				jsonObj.put("adData", data);
				// The payload holds the request type, the raw ad data and the current time in
				// epoch milliseconds.
				jsonObj.put("adDate", new Date().getTime());
				Message msg = Message.obtain(handler, AdlibManagerCore.DID_SUCCEED, jsonObj);
				
				handler.sendMessage(msg);
			}
		} catch (Exception e) {}
	}


	@Override
	public void failedAD() {
		isDoingQuery = false;
		
		if(handler!=null)
		{
			// The error message carries the label "ADLIBr" as its obj.
			handler.sendMessage(Message.obtain(handler, AdlibManagerCore.DID_ERROR, "ADLIBr"));
		}
	}
}
