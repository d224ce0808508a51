/*
 * An Android view container that asks an AdlibExManager for one exchange banner and shows it
 * through an AdlibAdBannerExchange child. query() reads the key, calls the inherited queryAd(),
 * then requestAD() adds an invisible child sized for the banner and starts the request. The
 * listener built in init() either hands the loaded JSON to that child or removes it and moves to
 * the next entry in the request list. successAttachView() or failed() ends the query, and the
 * lifecycle methods reach only the child whose ad was loaded.
 */
package com.rentanix.adlib.platform.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.SubAdlibAdViewCore;
import com.rentanix.adlib.ads.AdlibSmartAds;
import com.rentanix.adlib.exad.AdlibExListener;
import com.rentanix.adlib.exad.AdlibExManager;
import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerExchange;
import com.rentanix.adlib.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class AdlibAdBanner extends SubAdlibAdViewCore {

	private Context ctx;
	/**
	 * A width and height of 0 mean no fixed size; only when both are above 0 is a dynamic banner
	 * of that size requested.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private AdlibExManager aeManager;

	/**
	 * Index into adlibAdList of the attempt in progress; init() and query() reset it to 0.
	 */
	private int reqIdx = 0;
	private ArrayList<String> adlibAdList = new ArrayList<String>();

	private boolean isHouseAd = false;
	/**
	 * Set by query() and cleared by failed() and successAttachView(), so a second query() before
	 * either runs returns at once.
	 */
	private boolean isDoingQuery = false;
	
	private String mediaKey;
	/**
	 * reqExchangeAD is the child waiting for a response, and addExchangeAD is the child whose ad
	 * has loaded; get() on either can return null.
	 */
	private WeakReference<AdlibAdBannerExchange> reqExchangeAD;
	private WeakReference<AdlibAdBannerExchange> addExchangeAD;

	private AdlibManagerCore amc;

	/**
	 * The two framework constructors skip init(), so ctx, amc and aeManager stay null; query() on
	 * such an instance finds mediaKey null and goes straight to failed().
	 */
	public AdlibAdBanner(Context context) {
		super(context);
	}
	
	public AdlibAdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * amc must be non-null, since init() calls it to set the manager mode.
	 */
	public AdlibAdBanner(Context ctx, AdlibManagerCore amc, boolean isHouse) {
		super(ctx);
		this.ctx = ctx;
		this.amc = amc;
		this.isHouseAd = isHouse;
		
		this.mWidth = 0;
		this.mHeight = 0;
		
		init();
	}

	public AdlibAdBanner(Context ctx, AdlibManagerCore amc, int width, int height, boolean isHouse) {
		super(ctx);
		this.ctx = ctx;
		this.amc = amc;
		this.isHouseAd = isHouse;
		
		this.mWidth = width;
		this.mHeight = height;
		
		init();
	}

	private void init() {
		this.reqIdx = 0;
		
		getAdlist();
		
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		aeManager = new AdlibExManager(ctx);
		aeManager.setAdMode(amc.isAdlibTestMode() ? AdlibAdConstans.DEMO_MODE : AdlibAdConstans.LIVE_MODE);
		aeManager.setHouseAd(isHouseAd);
		aeManager.setExAdListener(new AdlibExListener() {
			
			// Exceptions from removing the pending child are swallowed so the fallback to the next
			// entry always runs.
			public void onError(int err) {
				LogUtil.getInstance().privateInfoLog(getClass(), "EB-onError:"+err);
				
				try{
					removeView(reqExchangeAD.get());
				}catch(Exception _e){}
				
				showNextAdlibPlatform();
			}

			public void onAdsLoaded(JSONObject jsonAD) {
				LogUtil.getInstance().privateInfoLog(getClass(), "EB-onAdsLoaded:"+jsonAD);
				
				try {
					// The reference is moved before afterQuery so onPause and onResume reach the
					// child being shown; if the child is gone, the exception falls back to the
					// next entry.
					addExchangeAD = reqExchangeAD;
					reqExchangeAD = null;
					AdlibSmartAds smartAD = new AdlibSmartAds(jsonAD);
					addExchangeAD.get().afterQuery(smartAD);
				} catch (Exception e) {
					LogUtil.getInstance().privateErrorLog(getClass(), e);
					
					showNextAdlibPlatform();
				}
			}
		});
	}

	private void removeAddView(){
		try{
			if(addExchangeAD != null){
				if(addExchangeAD.get() != null)
					removeView(addExchangeAD.get());
				addExchangeAD.clear();
				addExchangeAD = null;
			}
		}catch(Exception _e){
			LogUtil.getInstance().printError(this.getClass(), "Failed to remove ExchangeAD : "+_e);
		}
	}	
	
	/**
	 * Every branch adds the single exchange code, so the list always holds one entry and the empty
	 * check below never returns.
	 */
	private void getAdlist() {
		adlibAdList.clear();
		
		if (mWidth > 0 && mHeight > 0) {
			adlibAdList.add(""+AdlibAdConstans.REQ_BANNER_EXCHANGE_AD);
		} else {
			if(amc.isAdlibTestMode())
				adlibAdList.add(""+AdlibAdConstans.REQ_BANNER_EXCHANGE_AD);
			else
				adlibAdList.add(""+AdlibAdConstans.REQ_BANNER_EXCHANGE_AD);
		}
			
		if (adlibAdList == null || adlibAdList.size() == 0) {
			return;
		} else {
			LogUtil.getInstance().privateLog(this.getClass(), "adlibAdList:"+adlibAdList.size());
			for (int i=0; i<adlibAdList.size(); i++) {
				LogUtil.getInstance().privateLog(this.getClass(), "adlibAdList["+i+"]:"+adlibAdList.get(i));
			}
		}
	}

	public void query() {
		LogUtil.getInstance().privateLog(this.getClass(), "------------query banner-----------");
		if (isDoingQuery) {
			return;
		}
		isDoingQuery = true;

		reqIdx = 0;
		
		// With amc null, mediaKey keeps its value from an earlier query.
		if(amc != null)
			mediaKey = amc.getAdlibKey();

		if (mediaKey == null) {
			// failed() clears isDoingQuery, so a later query() can try again.
			failed();
			return;
		}
		aeManager.setAdlibKey(mediaKey);
		
		// Drops any earlier pending reference before a new child is created.
		if (reqExchangeAD != null) {
			reqExchangeAD.clear();
			reqExchangeAD = null;
		}
		
		if (adlibAdList == null || adlibAdList.size() == 0) {
			getAdlist();
		}
		
		if (adlibAdList == null || adlibAdList.size() == 0) {
			failed();
		} else {
			queryAd();
			requestAD(reqIdx);
		}
	}

	@SuppressWarnings({ "deprecation" })
	private void requestAD(int adIdx) {
		try {
			int h = 50;
			if (mWidth > 0 && mHeight > 0) {
				h = mHeight;
			}
			// banner size 2: half banner
			if (amc.getBannerSize() == 2) {
				h = 250;
			}
			
			// A code other than the exchange code, or one that does not parse, ends in failed().
			int adMode = Integer.parseInt(adlibAdList.get(adIdx));
			
			if(adMode == AdlibAdConstans.REQ_BANNER_EXCHANGE_AD){
				
				if (mWidth == 0 || mHeight == 0) {
					if (amc.getBannerSize() == 2)
						reqExchangeAD = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, ctx, mediaKey, AdlibAdConstans.HALF_INVENTORY));
					else
						reqExchangeAD = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, ctx, mediaKey, AdlibAdConstans.BANNER_INVENTORY));
				} else {
					reqExchangeAD = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, ctx, mediaKey, mWidth, mHeight));
				}
				
				if (reqExchangeAD.get() != null) {
					reqExchangeAD.get().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, AdlibAdPlatform.getInstance().dpToPx(ctx, h)));
					// INVISIBLE keeps the child's layout space while it stays hidden.
					reqExchangeAD.get().setVisibility(INVISIBLE);
					addView(reqExchangeAD.get());
					// The request kind is chosen in this order: fixed size first, then half
					// banner, then standard banner.
					if (mWidth != 0 && mHeight != 0) {
						aeManager.requestDynamicBanner(mWidth, mHeight);
					} else if (amc.getBannerSize() == 2) {
						aeManager.requestHalfBannerAd();
					} else {
						aeManager.requestBannerAd();
					}
					
				}else{
					failed();
				}
			} else{
				failed();
			}
		} catch (Exception e) {
			LogUtil.getInstance().privateErrorLog(this.getClass(), e);
			
			failed();
		}
	}

	/*
	 * 광고 Clear
	 */
	public void clearAdView(){
        removeAllViews();
        super.clearAdView();
	}
	
	public void failed() {
		isDoingQuery = false;
		super.failed();
	}
	
	public void showNextAdlibPlatform() {
		// Posted to the main looper so the view work runs on the UI thread whichever thread
		// reports the error; with the one-entry list, 0 < 0 is false and failed() is called.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			public void run() {
				int curAdReqIdx = reqIdx;
				if (curAdReqIdx < adlibAdList.size() - 1) {
					reqIdx++;
					requestAD(reqIdx);
				} else {
					failed();
				}
			}
		});
	}

	public void animationView(View v) {
		if(amc == null) return;
		
		AdlibManagerCore.AdlibAnimationType aniType = amc.getRBAnimationType();
		
		if(aniType == AdlibManagerCore.AdlibAnimationType.SLIDE_LEFT_TO_RIGHT){
			TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
			trans.setDuration(300);
			trans.setFillAfter(true);
			v.startAnimation(trans);
		}else if(aniType == AdlibManagerCore.AdlibAnimationType.SLIDE_RIGHT_TO_LEFT){
			TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
			trans.setDuration(300);
			trans.setFillAfter(true);
			v.startAnimation(trans);
		}else if(aniType == AdlibManagerCore.AdlibAnimationType.ROTATE){
			// Despite the ROTATE name, this scales the width from 1 to 0 about the centre and
			// back, repeating twice in reverse at 200 ms each; any other type gets no animation.
			ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scale.setRepeatCount(2);
			scale.setRepeatMode(Animation.REVERSE);
			scale.setDuration(200);
			scale.setFillAfter(false);
			v.startAnimation(scale);
		}
	}

	public void successAttachView(int adType){
		isDoingQuery = false;
		if(amc != null)
			if(adType == AdlibAdConstans.EXCHANGE_AD_TYPE){
				if (amc.getBannerSize() == 2)
					amc.setRBannerExpSec(amc.getAdConfig().getSmart_half_time());
				else
					amc.setRBannerExpSec(amc.getAdConfig().getSmart_banner_time());
			}
		gotAd();
	}
	
	public void resetNextAdsTime(){
		if(amc != null)
			amc.resetNextAdsTime();
	}
	
	public void onPause(){
		try{
			// Only the child whose ad has loaded is paused; a still-pending child is not reached,
			// and exceptions are ignored.
			if(addExchangeAD != null)
				if(addExchangeAD.get() != null)
					addExchangeAD.get().onPause();
		}catch(Exception _e){}
	}
	
	public void onResume(){
		try{
			if(addExchangeAD != null)
				if(addExchangeAD.get() != null)
					addExchangeAD.get().onResume();
		}catch(Exception _e){}
	}

	public void onDestroy() {
		// Releases both references before destroying the manager, with each step guarded so one
		// failure does not stop the other.
		try {
			if(addExchangeAD != null){
				addExchangeAD.clear();
				addExchangeAD = null;
			}
			if(reqExchangeAD != null){
				reqExchangeAD.clear();
				reqExchangeAD = null;
			}
		} catch (Exception e) {}
		try{
			if(aeManager != null)
				aeManager.destroyAd();	
		}catch(Exception e){}
	}
}
