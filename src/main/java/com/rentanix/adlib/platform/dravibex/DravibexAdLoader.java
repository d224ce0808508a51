/*
 * Creates a DravibexLoader for one icon ad and listens for its results. When a loaded ad has an
 * installed engine and a pak path, it closes any previous frame on the icon ad, builds a new
 * AdlibAdDravibexFrame and maps that frame's loadAd code to listener callbacks. Failures from any
 * step go through notifyError, which clears loading and maps the numeric code to an AdError.
 * adUnitId, iconAlign and listener are read only when results arrive, so callers set them before
 * the engine returns an ad.
 */
package com.rentanix.adlib.platform.dravibex;

import android.content.Context;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibIconAd;
import com.rentanix.adlib.AdlibIconAdListener;
import com.rentanix.adlib.dravibex.DravibexAdListener;
import com.rentanix.adlib.dravibex.DravibexLoader;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdPlatformConstants;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Owns the DravibexLoader for one icon ad and turns its results into an AdlibAdDravibexFrame and
 * listener callbacks.
 */
public final class DravibexAdLoader {

	public Context context = null;
	
	public DravibexLoader engine;
	public AdlibIconAd iconAd = null;
	public AdlibIconAdListener listener = null;
	public boolean loading = false;
	
	public String adUnitId;
	
	/**
	 * Passed to each new frame; a null value makes that frame start a full-mode view.
	 */
	public AdlibConfig.IconAlign iconAlign;
	
	/**
	 * Null lets the frame find a container in the activity.
	 */
	FrameLayout container = null;

	public DravibexAdLoader(Context context, AdlibIconAd iconAd) {
		this.context = context;
		this.iconAd = iconAd;
		this.container = null;
		initLoader();
	}
	
	public DravibexAdLoader(Context context, AdlibIconAd iconAd, FrameLayout _container) {
		this.context = context;
		this.iconAd = iconAd;
		this.container = _container;
		initLoader();
	}

	/**
	 * Simple-mode icon ads use source 1; all others use the platform's default mode.
	 */
	private void initLoader() {

		engine = new DravibexLoader(context);
		
		if(iconAd!=null && iconAd.settings.simpleMode) {
			engine.adSource = 1;
		} else {
			engine.adSource = AdPlatformConstants.SDK_DRAVIBEX_AD_MODE;
		}

		engine.listener = new DravibexAdListener() {
			
			@Override
            public final void onError(int errorCode) {
				LogUtil.getInstance().logInfo(getClass(),"DI-onError:"+errorCode);
				notifyError(errorCode);
			}

			@Override
			public final void onAdsLoaded(JSONObject adInfo) {

				boolean bExist = false;

				try {

					LogUtil.getInstance().logInfo(getClass(), "GI-onAdsLoaded:"+adInfo.toString());

					 int i_ver = AdPlatform.getInstance().engineInfo.getEngineVersion();//글로벌 엔진 버전 : Integer, 미설치단말:0
					 String i_path = AdPlatform.getInstance().engineInfo.getEnginePath();//글로벌 엔진 저장 경로 : String, 미설치단말:null
					 
					LogUtil.getInstance().logDebug(getClass(),"i ver >>> "+i_ver);
					LogUtil.getInstance().logDebug(getClass(),"i path >>> "+i_path);
					LogUtil.getInstance().logDebug(getClass(),"i pakpath >>> "+adInfo.getString("pak_path"));
					
					// Content loads only when an engine is installed and a pak path is given;
					// otherwise the result is 500, or 900 from the catch when reading them throws.
					if(i_ver>0 && i_path!=null && adInfo.getString("pak_path")!=null) bExist = true;
					
				 } catch (Exception e) {
					 LogUtil.getInstance().logInfoException(getClass(), e);
					 // Returns so the listener gets only this one failure.
					 notifyError(900);
					 return;
				 }
				
				// 콘텐츠 Load
				if(bExist) {
					
					DravibexAdLoader adLoader = DravibexAdLoader.this;

					adLoader.loading = false;
					
					try {
						// Closes the previous frame first so that its view, timer and engine are
						// released before a new frame takes over.
						if(adLoader.iconAd.dravibexFrame!=null) adLoader.iconAd.dravibexFrame.close();
						AdlibAdDravibexFrame frame = new AdlibAdDravibexFrame(adLoader.context, adLoader.adUnitId, adLoader.iconAlign, adLoader, adLoader.container);
						String result = frame.loadAd(adInfo);
						// The frame is stored even when its load failed; its own close had cleared
						// this link, so the assignment sets it again.
						adLoader.iconAd.dravibexFrame = frame;
						// Maps load codes "1" to 501, "2" to 0, "3" to 500 and "4" to 502; any
						// other code, such as "5", maps to 900. A null result throws here and the
						// catch reports 900.
						if(result.equals("0")) {
							if(adLoader.listener!=null) adLoader.listener.onReceiveAd();
						} else if(result.equals("1")) {
							adLoader.notifyError(501);
						} else if(result.equals("2")) {
							adLoader.notifyError(0);
						} else if(result.equals("3")) {
							adLoader.notifyError(500);
						} else if(result.equals("4")) {
							adLoader.notifyError(502);
						} else {
							adLoader.notifyError(900);
						}

					} catch (Exception e) {
						LogUtil.getInstance().logInfoException(adLoader.getClass(), e);
						adLoader.notifyError(900);
					}
					
					
				} 
				else {
					DravibexAdLoader.this.notifyError(500);

				}

			}
		};

	}

	/**
	 * Calls engine.loadAd with 100, as the frame's hide task does; an exception is reported as
	 * 900.
	 */
	public final void cancel() {
		
		try {
			engine.loadAd(100);
		} catch(Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
			notifyError(900);
		}
		
	}

	/**
	 * Clears loading for every code; codes missing from the switch call nothing, and 100, 400 and
	 * 900 all map to INTERNAL_ERROR.
	 */
	public final void notifyError(int errorCode) {
		loading = false;
		if(listener!=null) {
			switch(errorCode) {
			case 0:
				listener.onFailedToReceiveAd(AdError.AD_SDK_LOADING); break;
			case 100:
				listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR); break;
			case 200:
				listener.onFailedToReceiveAd(AdError.NO_AD); break;
			case 300:
				listener.onFailedToReceiveAd(AdError.NETWORK_ERROR); break;
			case 400:
				listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR); break;
			case 500:
				listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_ENGINE); break;
			case 501:
				listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_PAK); break;
			case 502:
				listener.onFailedToReceiveAd(AdError.DRAVIBEX_UNSUPPORTED_3D); break;
			case 900:
				listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR); break;
			}
		} 
	}
}
