/*
 * Requests a matched ad through an ad engine and reports either success or an AdError to a
 * listener. The constructor builds the engine and gives it a listener that checks the engine
 * version, the engine path and the response's pak_path before parsing. requestAd rejects
 * overlapping requests with the loading flag, takes the key from the loader and starts the engine
 * at once, or one second later if the platform is not ready. startEngine turns the ad type into a
 * load code. Engine callbacks end in parseResult or notifyError, and each of these clears loading.
 */
package kr.co.dravibex;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.dravibex.DravibexAdEngine;
import com.rentanix.adlib.dravibex.DravibexEngineListener;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdPlatformConstants;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/** 
 * 
 * <p> 
 * 정합광고 매니저 클래스<br/>
 * 정합광고 요청 및 결과 전달을 담당한다.<br/>
 * 
 */ 
public final class DravibexAdManager extends DravibexAdBase
{

	private String adlibKey;
	private Context context;
	private DravibexConfig.DravibexType dravibexType;
	private DravibexAdEngine adEngine;
	
	/** 광고 가져오기 작업 중 여부 */
	boolean loading = false;
	
	DravibexLoader loader = null;
	DravibexAdListener listener = null;
	
	/** 
	 * 생성자
	 */
	public DravibexAdManager(Context c, DravibexLoader loader)
	{
		this.context = c;
		this.loader = loader;
		
		this.adEngine = new DravibexAdEngine(this.context);
		
		// The loader's pakMode selects ad source 1; otherwise the SDK dravibex mode is used.
		if ( this.loader != null && this.loader.adEngine.pakMode )
			this.adEngine.adSource = 1;
		else
			this.adEngine.adSource = AdPlatformConstants.SDK_DRAVIBEX_AD_MODE;
		
		this.adEngine.listener = new DravibexEngineListener()
		{
			@Override
			public final void onError(int error)
			{
				LogUtil.getInstance().logInfo( this.getClass(), "DI-onError:"+error);
				
				notifyError(error);
			}

			@Override
			public final void onAdsLoaded(JSONObject data)
			{
				// Stays true unless one of the engine or data checks fails; exceptions skip it and
				// report directly.
				boolean success = true;
				
				try
				{
					LogUtil.getInstance().logInfo( this.getClass(), "GI-onAdsLoaded:"+data.toString() );
					
					int ver = AdPlatform.getInstance().engineInfo.getVersion();
					String path = AdPlatform.getInstance().engineInfo.getPath();
					
					LogUtil.getInstance().logDebug( this.getClass(), "i ver >>> "+ver );
					LogUtil.getInstance().logDebug( this.getClass(), "i path >>> "+path );
					// getString throws when pak_path is absent, so a missing key goes through the
					// catch below and never reaches the null test.
					LogUtil.getInstance().logDebug( this.getClass(), "i pakpath >>> "+data.getString("pak_path") );
					
					// A non-positive engine version or a null path or pak_path reports
					// DRAVIBEX_NO_ENGINE.
					if ( ver <= 0 || path == null || data.getString("pak_path") == null )
					{
						success = false;
					}
				}
				catch ( Exception e )
				{
					LogUtil.getInstance().logInfoException(this.getClass(), e);
					// Any exception here, including a null data object or a missing pak_path,
					// becomes code 400, which notifyError reports as INTERNAL_ERROR.
					notifyError(400);
					return;
				}

				if ( success )
					parseResult(data);
				else
					notifyError(500);
			}
		};
	
	}
	
	/**
	 * 정합광고 가져오기
	 */
	public final void requestAd(DravibexConfig.DravibexType type, DravibexAdListener listener)
	{
		// A request made while another is in flight is dropped silently; only parseResult and
		// notifyError reset the flag.
		if ( this.loading )
			return;
		else
			this.loading = true;
		
		this.dravibexType = type;
		this.listener = listener;
		
		// The key is read again on each request. Without a loader it stays unset, so the check
		// below fails with code 0, which is reported as AD_SDK_LOADING.
		if ( this.loader != null )
			this.adlibKey = this.loader.getAdlibKey();
		
		if ( this.adlibKey == null )
		{
			notifyError(0); return;
		}
		
		if ( this.context == null )
		{
			notifyError(900); return;
		}
		
		this.adEngine.mediaKey = this.adlibKey;
		this.adEngine.houseAd = false;
		
		LogUtil.getInstance().logDebug( this.getClass(), "------------query (Dravibex) -----------");
		
		if ( AdPlatform.getInstance().isReady(this.context, this.adlibKey) )
		{
			startEngine();
		}
		else
		{
			// 플랫폼 준비가 안 된 경우 1초 후 다시 시작
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					startEngine();
				}
				
			}, 1000L );
		}
	}
	
	/**
	 * Each type maps to its own loadAd code; a null or other type starts no load and fails with
	 * INTERNAL_ERROR.
	 */
	public final void startEngine()
	{
		try
		{
			if ( this.dravibexType == DravibexConfig.DravibexType.ICON )
			{
				this.adEngine.loadAd(100);
			}
			else if ( this.dravibexType == DravibexConfig.DravibexType.BANNER )
			{
				this.adEngine.loadAd(5);
			}
			else if ( this.dravibexType == DravibexConfig.DravibexType.INTERSTITIAL )			
			{
				this.adEngine.loadAd(6);
			}
			else if ( this.dravibexType == DravibexConfig.DravibexType.INTRO )			
			{
				this.adEngine.loadAd(7);
			}
			else if ( this.dravibexType == DravibexConfig.DravibexType.HOME_SECTION )			
			{
				this.adEngine.loadAd(8);
			}
			else if ( this.dravibexType == DravibexConfig.DravibexType.VIRTUAL )			
			{
				this.adEngine.loadAd(9);
			}
			else
			{
				notifyError(100);
			}
			
		}
		catch ( Exception e )
		{
			LogUtil.getInstance().logInfoException(this.getClass(), e);
			
			notifyError(100);
		}
	}
	
	private void parseResult(JSONObject data)
	{
		// Cleared before the listener is called, so a listener may start a new requestAd from
		// inside onReceiveAd.
		this.loading = false;
		
		String result = "";
		
		try
		{
			// With no loader, result keeps its initial value, matches no case and ends in
			// INTERNAL_ERROR.
			if ( this.loader != null )
				result = this.loader.parseResponse(data);
			
			// Result mapping: "0" success, "1" DRAVIBEX_NO_PAK, "2" AD_SDK_LOADING, "3"
			// DRAVIBEX_NO_ENGINE, "4" DRAVIBEX_UNSUPPORTED_3D, anything else INTERNAL_ERROR.
			if ( result.equals("0") )
			{
				if ( this.listener != null ) this.listener.onReceiveAd();
			}
			else if ( result.equals("1") )
			{
				notifyError(501);
			}
			else if ( result.equals("2") )
			{
				notifyError(0);
			}
			else if ( result.equals("3") )
			{
				notifyError(500);
			}
			else if ( result.equals("4") )
			{
				notifyError(502);
			}
			else
			{
				notifyError(100);
			}
		}
		catch ( Exception e )
		{
			LogUtil.getInstance().logInfoException(this.getClass(), e);
			// An exception thrown while the loader parses is reported as AD_SDK_LOADING, not
			// INTERNAL_ERROR.
			notifyError(0);
		}
	}
	
	/**
	 * Codes 100, 400 and 900 all map to INTERNAL_ERROR. An unlisted code or a null listener still
	 * clears loading but sends no callback.
	 */
	public final void notifyError(int code)
	{
		this.loading = false;
		
		if ( this.listener != null )
		{
			switch (code)
			{
				case 0:
					this.listener.onFailedToReceiveAd(AdError.AD_SDK_LOADING);
					break;
				case 100:
					this.listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
					break;
				case 200:
					this.listener.onFailedToReceiveAd(AdError.NO_AD);
					break;
				case 300:
					this.listener.onFailedToReceiveAd(AdError.NETWORK_ERROR);
					break;
				case 400:
					this.listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
					break;
				case 500:
					this.listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_ENGINE);
					break;
				case 501:
					this.listener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_PAK);
					break;
				case 502:
					this.listener.onFailedToReceiveAd(AdError.DRAVIBEX_UNSUPPORTED_3D);
					break;
				case 900:
					this.listener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
					break;
				default:
					break;
			}
		}
	}
	
}
