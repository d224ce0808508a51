package com.rentanix.adlib.platform.dravibex;

import android.content.Context;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibDravibexAd;
import com.rentanix.adlib.AdlibDravibexAdListener;
import com.rentanix.adlib.dravibex.DravibexAdListener;
import com.rentanix.adlib.dravibex.DravibexLoader;
import com.rentanix.adlib.platform.AdPlatformConstants;
import com.rentanix.adlib.platform.AdPlatformManager;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Dravibex Ad Loader for Ad Engine
 */
public final class DravibexAdLoader2 {

	/**
	 * Fields are public so that DravibexLoadTask and AdlibAdDravibexFrame can reach the requester,
	 * listener and loading state.
	 */
	public Context context;
	public String adlibKey;
	public DravibexLoader adRequester;
	public boolean loading = false;
	public AdlibDravibexAd dravibexAd = null;
	public AdlibDravibexAdListener listener = null;

	FrameLayout frameLayout = null;
	boolean autoRefresh = false;
	
	public DravibexAdLoader2(Context context, AdlibDravibexAd dravibexAd, FrameLayout frameLayout, boolean autoRefresh) {
		this.context = context;
		this.dravibexAd = dravibexAd;
		this.frameLayout = frameLayout;
		this.autoRefresh = autoRefresh;
		
		adRequester = new DravibexLoader(context);
		// The house-ad source is chosen only when a dravibex ad is given and its manager is in
		// house-ad mode. A null dravibexAd falls back to the SDK dravibex mode.
		if(this.dravibexAd!=null && this.dravibexAd.managerCore.houseAdMode) {
			adRequester.adSource = 1; // house ad
		} else {
			adRequester.adSource = AdPlatformConstants.SDK_DRAVIBEX_AD_MODE;
		}
		adRequester.listener = new DravibexAdListener() {
			
			@Override
			public void onError(int errCode) {
				LogUtil.getInstance().logInfo(getClass(), "DI-onError:"+errCode);
				notifyError(errCode);
			}
			
			@Override
			public void onAdsLoaded(JSONObject data) {

				boolean dravibexAvailable = false;

				try {
					LogUtil.getInstance().logInfo(getClass(), "GI-onAdsLoaded:"+data.toString());

					int iVer = AdPlatformManager.getInstance().engineInfo.getEngineVersion();
					String iPath = AdPlatformManager.getInstance().engineInfo.getEnginePath();

					LogUtil.getInstance().logDebug(getClass(), "i ver >>> " + iVer);
					LogUtil.getInstance().logDebug(getClass(), "i path >>> " + iPath);
					LogUtil.getInstance().logDebug(getClass(), "i pakpath >>> " + data.getString("pak_path"));

					// A load counts only if the engine reports a positive version and a path, and
					// the response has "pak_path". If "pak_path" is missing, getString throws and
					// the catch handles it.
					if(iVer > 0 && iPath != null && data.getString("pak_path") != null) {
						dravibexAvailable = true;
					}

				} catch (Exception e) {
					LogUtil.getInstance().logInfoException(getClass(), e);
					notifyError(900);
					return;
				}

				if(dravibexAvailable) {
					onAdLoaded(data);
				} else {
					notifyError(500);
				}
			}
		};
	}
	
	/**
	 * 광고 로드가 실패하였을 때, 콜백을 호출한다.
	 * @param errCode
	 */
	public final void notifyError(int errCode) {
		// Loading is cleared before the listener check, so state resets even when no one is
		// listening.
		loading = false;
		// Codes not listed below reach the default branch and produce no callback.
		if(listener != null)
		switch(errCode) {
			case 200: 
				listener.onFailedToReceiveAd(AdError.NO_AD);
				break;
			case 300: 
				listener.onFailedToReceiveAd(AdError.NETWORK_ERROR);
				break;
			case 0: 
				listener.onFailedToReceiveAd(AdError.AD_SDK_LOADING);
				break;
			case 500: 
				listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_ENGINE);
				break;
			case 501: 
				listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_PAK);
				break;
			case 502: 
				listener.onFailedToReceiveAd(AdError.DRAVIBEX_UNSUPPORTED_3D);
				break;
			case 100: 
			case 400: 
			case 900: 
				listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
				break;
			default: 
				break;
		}
	}

	/**
	 * 광고 로드가 성공하였을 때 수행하는 메소드로, Dravibex Frame을 생성한다.
	 * @param adData
	 */
	private void onAdLoaded(JSONObject adData) {

		loading = false;
		try {
			// Any previous frame is closed before the new one is built, so only one frame is
			// active at a time.
			if(this.dravibexAd.dravibexFrame != null) {
				this.dravibexAd.dravibexFrame.close(); // 기존 프레임을 종료한다.
			}
			
			AdlibAdDravibexFrame frame = new AdlibAdDravibexFrame(context, adlibKey, this, frameLayout, autoRefresh, listener);
			String code = frame.loadAd(adData);
			// The frame is stored whatever code loadAd returns. A later call can then close it
			// even after an error result.
			this.dravibexAd.dravibexFrame = frame; // 새로운 광고 프레임을 담는다.
			
			if(code.equals("0")) { // run or ready
				if(listener!=null) listener.onReceiveAd();
			} else if(code.equals("1")) { // no pak
				notifyError(501);
			} else if(code.equals("2")) { // already running
				notifyError(0);
			} else if(code.equals("3")) { // no_engine
				notifyError(500);
			} else if(code.equals("4")) { // no_3d
				notifyError(502);
			} else {
				notifyError(900);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
			notifyError(900);
		}
	}
		

}
