/*
 * Ties ad display to an Android screen's lifecycle and adds a preloaded interstitial ad. init
 * hands the key and this manager to AdlibAdPlatform to load media config. onResume stores the
 * context and starts a ProcThread, and onPause pauses the ad container and stops the schedule.
 * onDestroy clears the context and unregisters the manager from the platform. requestInterstitial
 * fetches an ad into preInterstitialObj, isLoadedInterstitial checks that it is under 10 minutes
 * old, and showInterstitial opens AdlibDialogActivity with it. State such as myctx, ads and th is
 * inherited from AdlibManagerCore.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.interstitial.AdlibAdInterstitialPreRequest;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;

import org.json.JSONObject;

public class AdlibManagerSimple extends AdlibManagerCore
{
	
	public AdlibManagerSimple(String key)
	{
		mAdlibKey = key;
	}
	
	/**
	 * Leaves mAdlibKey unset; init reads the key when it runs, so a key set later through
	 * setAdlibKey does not reach an init that has already run.
	 */
	public AdlibManagerSimple()
	{

	}
	
	public void setAdlibKey(String key)
	{
		mAdlibKey = key;
	}
	
	/*----------------------------
	 * AD_LIB 프로세스를 시작한다   
	 *-----------------------------*/
	protected void init(Context ctx)
	{
		AdlibAdPlatform.getInstance().loadMediaConfig(ctx, mAdlibKey, this);
	}

	/*----------------------------
	 * Activity의 onPause  
	 *-----------------------------*/
	public void onPause(Context ctx)
	{
		// The lifecycle methods lock on this manager, so they don't interleave with each other or
		// with checkCurrentSchedule; any exception is only logged, never rethrown.
		synchronized (this) 
		{
		try {
			pauseAdsContainer();
			stopSchedule();
		} catch (Exception e) {
			LogUtil.getInstance().printError(getClass(), e);
		}
		}
	}
	
	/*----------------------------
	 * Activity의 onResume  
	 *-----------------------------*/
	public void onResume(Context ctx)
	{
		synchronized (this) 
		{
		try {
			resumeAdsContainer();
			// The interstitial methods read myctx, so storing it here lets them use the screen
			// that is currently resumed.
			myctx = ctx;	
			startSchedule();
		} catch (Exception e) {
			LogUtil.getInstance().printError(getClass(), e);
		}
		}
	}
	
	/*----------------------------
	 * Activity의 onResume  
	 *-----------------------------*/
	public void onResume(Context ctx, Handler h)
	{
		synchronized (this) 
		{
		try {
			// Stores the caller's handler first; otherwise the same as onResume(Context).
			rbViewHandler = h;
			resumeAdsContainer();
			myctx = ctx;	
			startSchedule();
		} catch (Exception e) {
			LogUtil.getInstance().printError(getClass(),  e);
		}
		}
	}
	

	/*----------------------------
	 * Activity의 onDestroy
	 *-----------------------------*/
	public void onDestroy(Context ctx)
	{	
		synchronized (this) 
		{
		try{
				destroyAdsContainer();
				// With myctx null, isLoadedInterstitial returns false, so showInterstitial does
				// nothing after destroy.
				myctx = null;
				AdlibAdPlatform.getInstance().removeManager(this);
		} catch (Exception e) {
			LogUtil.getInstance().printError(getClass(),  e);
		}
		}
	}

	/*----------------------------
	 * 모든 구성 스케쥴을 구성한다   
	 *-----------------------------*/
	protected void checkCurrentSchedule()
	{
		synchronized (this) 
		{
			// Runs once: after the first call the flag returns early, so the index, next step and
			// list are not reset again.
			if (bGotSchedule) return;

			nAdsCurrentIndex = 0;
			lAdsNextStep = 0;  
			
			listSchedule.clear();
			// The schedule holds exactly one entry, built from "7" and 20.
			listSchedule.add(new AdlibSchedule("7", 20));
			
			bGotSchedule = true;
		}
	}
	
	protected void checkCurrentDynamicSchedule()
	{

	}

	/*----------------------------
	 * runnable을 구동한다
	 *-----------------------------*/
	protected void startSchedule()
	{
		// The th==null check keeps repeated onResume calls from starting a second ProcThread; with
		// no ads container nothing starts.
		if (ads!=null && th==null)
		{
			lAdsNextStep = 0;	
			th = new ProcThread();
			th.start();
		}
	}

	protected void requestInterstitial(Handler hListener)
	{
		preInters_handler = hListener;
		// The caller's handler is registered with the platform under this manager's toString()
		// with "_preload" appended.
		AdlibAdPlatform.getInstance().addInterstitialHandler(this.toString()+"_preload", preInters_handler);

		// Example: an ad stored 5 minutes ago (300000 ms) is still under the 600000 ms limit, so
		// no new request is made; at 11 minutes it is dropped and a fresh query follows.
		if (preInterstitialObj != null)
		{
			long adDate = 0;
			
			try{
				adDate = preInterstitialObj.getLong("adDate");
			}catch(Exception e) {}
			
			// a preloaded ad expires after 10 minutes
			if (new Date().getTime() - adDate > 10*60*1000L)
			{
				preInterstitialObj = null;
			}
			else 
			{
				return;
			}
		}
		
		// On success the returned JSON becomes the preloaded ad and the caller gets DID_SUCCEED
		// with "ADLIBr" as obj; on error only DID_ERROR is forwarded and preInterstitialObj stays
		// null.
		Handler handler = new Handler() 
		{	
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case DID_ERROR:
					if (preInters_handler != null) preInters_handler.sendEmptyMessage(DID_ERROR);
					break;
				case DID_SUCCEED:
					preInterstitialObj = (JSONObject) msg.obj;
					if (preInters_handler != null) preInters_handler.sendMessage(Message.obtain(preInters_handler, DID_SUCCEED, "ADLIBr"));
					break;
				default:
					break;
				}
			}	
		};
		
		AdlibAdInterstitialPreRequest interstitialViewRequest = new AdlibAdInterstitialPreRequest(myctx, this, false, false, false);
		interstitialViewRequest.query(handler);
		
		
	}
	public boolean isLoadedInterstitial()
	{
		// False without a context or a network. A missing adDate reads as 0, so the ad counts as
		// expired and is dropped.
		if (myctx == null) return false;
		if ( ! AdlibAdPlatform.getInstance().isOnline(myctx) ) return false;

		if (preInterstitialObj == null) return false;
		long adDate = 0;
		
		try{
			adDate = preInterstitialObj.getLong("adDate");
		}catch(Exception e) {}
		
		
		if (new Date().getTime() - adDate > 10*60*1000L)
		{
			preInterstitialObj = null;
			return false;
		}
		
		return true;
	}
	
	public void showInterstitial()
	{
		if ( ! isLoadedInterstitial() ) return;
		
		// If the fields are missing, adMode stays 0 and adData stays null. Only mode
		// REQ_INTERSTITIAL_EXCHANGE_AD carries an adData object, passed on as a string.
		int adMode = 0;
		String adData = null;
		
		try{
			adMode = preInterstitialObj.getInt("adMode");
			
			switch(adMode)
			{
			case AdlibAdConstans.REQ_INTERSTITIAL_EXCHANGE_AD:
				adData = preInterstitialObj.getJSONObject("adData").toString();
				break;
			case 0:
				break;
			}
			
		}catch(Exception ee){}

		// Any failure while building or starting the activity is swallowed without a log.
		try{
			
			if (myctx instanceof Activity)
			{
				// Cleared before launch, so each preloaded ad is shown at most once; a context
				// that is not an Activity leaves the ad stored and shows nothing.
				preInterstitialObj = null;
			
				Bundle bun = new Bundle();
				bun.putString("type", "interstitial");
				bun.putBoolean("isFull", true);
				bun.putString("amc", this.toString());
				bun.putBoolean("preload", true);
				bun.putString("mediaKey", getAdlibKey());
				bun.putInt("adMode", adMode);
				bun.putString("data", adData);
				
				Intent intent = new Intent(myctx, AdlibDialogActivity.class);
	
				intent.putExtras(bun); 
				((Activity)myctx).startActivity(intent);
			}

		}catch (Exception e2) 
		{
		}
	}
}
