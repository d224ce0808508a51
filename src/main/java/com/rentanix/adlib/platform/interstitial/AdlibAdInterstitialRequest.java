/*
 * Requests an interstitial ad and, once one arrives, opens AdlibDialogActivity to show it,
 * reporting success or failure to an optional Handler. Callers start with query(Handler, isFull,
 * enableBackKey) or query(position); both set display options and then call query(). query() loads
 * the key, fills the request list if it is empty, and starts at its first entry. The listener from
 * init sends loaded ads to gotAd and errors to showNextAdlibPlatform, which tries the next entry
 * or calls failedAD. gotAd packs the display options, key, position and ad data into the
 * activity's extras; isDoingQuery blocks overlapping queries until a result clears it.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.exad.AdlibExListener;
import com.rentanix.adlib.exad.AdlibExManager;
import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class AdlibAdInterstitialRequest extends AdlibAdInterstitial {

	private Context ctx;
	private AdlibManagerCore amc = null;
	private AdlibExManager aeManager;

	private int reqIdx = 0;
	private ArrayList<String> adlibAdList = new ArrayList<String>();

	private String mediaKey;
	
	/**
	 * Set only by the expiry constructor; a positive value is passed to the activity as "expTime",
	 * and 0 sends nothing.
	 */
	private long adExpTime = 0;

	/**
	 * Set by both query overloads and cleared by gotAd and failedAD; while it is true, those
	 * overloads return at once.
	 */
	private boolean isDoingQuery = false;
	
	/**
	 * Set only by the Handler query; query(String) leaves it as an earlier call set it, or null,
	 * in which case no messages are sent.
	 */
	private Handler handler = null;
	
	/**
	 * Passed to the activity as "isFull".
	 */
	private boolean isFullSize = false;
	/**
	 * When false, gotAd adds a "backSec" extra.
	 */
	private boolean isEnableBackKey = false;
	
	private boolean isHouseAd = false;
	private boolean isAutoAd = false;
	
	/**
	 * Forwarded to the activity as "position"; the Handler query clears it so that an old position
	 * does not carry over.
	 */
	private String position = null;

	private int adMode = 0;
	
	public AdlibAdInterstitialRequest(Context context, AdlibManagerCore amc, boolean isHouseAd, boolean isAutoAd)
	{
		ctx = context;
		this.amc = amc;
		this.isHouseAd = isHouseAd;
		this.isAutoAd = isAutoAd;
		// In this constructor adExpTime stays 0, so no expiry is sent.
		init();
	}
	
	public AdlibAdInterstitialRequest(Context context, AdlibManagerCore amc, long expTime, boolean isHouseAd)
	{
		ctx = context;
		this.amc = amc;
		this.adExpTime = expTime;
		this.isHouseAd = isHouseAd;
		// The expiry constructor always turns the auto flag off.
		this.isAutoAd = false;
		init();
	}
	
	public void init() {
		
		reqIdx = 0;
		getAdlist();
		
		aeManager = new AdlibExManager(ctx);
		aeManager.setAdMode(amc.isAdlibTestMode() ? AdlibAdConstans.DEMO_MODE : AdlibAdConstans.LIVE_MODE);
		aeManager.setHouseAd(isHouseAd);
		aeManager.setAutoAd(isAutoAd);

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
	 * Rebuilds the list from nothing; in both modes it holds the one exchange-ad entry, so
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

		LogUtil.getInstance().privateLog( this.getClass(), "InterstitialRequest adlibAdList:"+adlibAdList.size() );

		for(int i=0;i<adlibAdList.size();i++){
			LogUtil.getInstance().privateLog( this.getClass(), "InterstitialRequest adlibAdList["+i+"]:"+adlibAdList.get(i) );
		}
	}

	public void query(Handler h, boolean isFull, boolean enableBackKey)
	{
		if(isDoingQuery) return;
		
		isDoingQuery = true;
		
		handler = h;
		isFullSize = isFull;
		isEnableBackKey = enableBackKey;
		position = null;
		query();
	}
	
	/**
	 * Always shows full size with the back key enabled, and reports to whatever handler is already
	 * stored.
	 */
	public void query(String position)
	{
		if(isDoingQuery) return;
		
		isDoingQuery = true;

		isFullSize = true;
		isEnableBackKey = true;
		this.position = position;
		query();
	}

	@Override
	public void query() {

		if(amc!=null)
			mediaKey = amc.getAdlibKey();
		
		if(mediaKey==null){
			failedAD();
			return;
		}
		
		aeManager.setAdlibKey(mediaKey);
		if(adlibAdList==null||adlibAdList.size()==0)
		{
			getAdlist();
		}
		
		if(adlibAdList==null||adlibAdList.size()==0){
			failedAD();
			return;
		}
		
		// Logged only after the key and list checks pass.
		LogUtil.getInstance().privateLog( this.getClass(),"------------query (Interstitial Activity) -----------" );

		reqIdx = 0;
		requestAD(reqIdx);
	}

	public void requestAD(int adIdx) {
		try
		{
			adMode =  Integer.parseInt(adlibAdList.get(adIdx));
			
			switch(adMode)
			{
				case AdlibAdConstans.REQ_INTERSTITIAL_EXCHANGE_AD:
				{
					// This path always makes the default-size request, since this class keeps no
					// width or height.
					aeManager.requestInterstitialAd();
					break;
				}
				default:
					// An unknown type ends the query instead of trying the next entry.
					failedAD();
					break;
			}
		}catch(Exception e){
			LogUtil.getInstance().privateErrorLog(this.getClass(),  e );
			failedAD();
		}
	}

	public void showNextAdlibPlatform() {
		int curAdReqIdx = reqIdx;
		// Example: with list size 1 and reqIdx 0, 0 < 0 is false, so failedAD runs.
		if(curAdReqIdx<adlibAdList.size()-1)
		{
			reqIdx++;
			requestAD(reqIdx);
			
		}else{
			failedAD();
		}
	}
	
	public void destroy(){

	}
	
	@Override
	public void gotAd(Object data) {
		// Cleared first, so a new query can start even when the result is then dropped.
		isDoingQuery = false;
		
		// When the core reports the interstitial as cancelled, the ad is dropped with no message
		// and no activity.
		if(amc.isCancelInterstitial())	return;
			
		try {
			if(handler!=null)
			{
				// Success is sent before the activity starts; the obj is "HOUSE" for house ads and
				// "ADLIBr" otherwise.
				String platform = (isHouseAd)?"HOUSE":"ADLIBr";
				handler.sendMessage(Message.obtain(handler, AdlibManagerCore.DID_SUCCEED, platform));
			}

			Bundle b = new Bundle();
			
			b.putString("type", "interstitial");
			b.putBoolean("isFull", isFullSize);
			// The value 1500 goes under "backSec" only when the back key is disabled; otherwise
			// that extra is left out.
			if(!isEnableBackKey)
				b.putInt("backSec", 1500);
			b.putInt("adMode", adMode);
			// The core is passed as its toString text, not as the object itself.
			b.putString("amc", amc.toString());
			
			b.putString("mediaKey", mediaKey);
			
			b.putString("position", position);
			// On this path preload is always false.
			b.putBoolean("preload", false);
			
			b.putBoolean("isHouse", isHouseAd);
			// The loaded ad data is passed as its string form for the activity to read.
			b.putString("data", data.toString());
			
			if(adExpTime>0)
				b.putLong("expTime", adExpTime);
			
			// If building the extras or starting the activity throws, the catch sends DID_ERROR,
			// possibly after DID_SUCCEED has already been sent.
			Intent intent = new Intent(ctx, AdlibDialogActivity.class);
			intent.putExtras(b);
			ctx.startActivity(intent);
			
		} catch (Exception e) {
			LogUtil.getInstance().privateErrorLog( this.getClass(), e );
			
			if(handler!=null)
			{
				String platform = (isHouseAd)?"HOUSE":"ADLIBr";
				handler.sendMessage(Message.obtain(handler, AdlibManagerCore.DID_ERROR, platform));
			}
		}
	}


	@Override
	public void failedAD() {
		isDoingQuery = false;
		
		if(handler!=null)
		{
			// Failures carry the same platform label that success uses.
			String platform = (isHouseAd)?"HOUSE":"ADLIBr";
			handler.sendMessage(Message.obtain(handler, AdlibManagerCore.DID_ERROR, platform));
		}
	}
}
