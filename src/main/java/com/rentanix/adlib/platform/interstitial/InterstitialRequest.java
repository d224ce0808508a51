package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.exad.ExadAdListener;
import com.rentanix.adlib.exad.ExchangeAdRequester;
import com.rentanix.adlib.dravibex.DravibexAdListener;
import com.rentanix.adlib.dravibex.DravibexLoader;
import com.rentanix.adlib.nativead.NativeAdCallback;
import com.rentanix.adlib.nativead.NativeAdHelper;
import com.rentanix.adlib.nativead.NativeAdRequest;
import com.rentanix.adlib.nativead.aditem.ImageAdData;
import com.rentanix.adlib.nativead.aditem.NativeAdItem;
import com.rentanix.adlib.nativead.aditem.NativeVideoAdItem;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdPlatformConstants;
import com.rentanix.adlib.unity.AdlibUnityPlugin;
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 전면광고를 요청하는 클래스
 *
 */
public final class InterstitialRequest extends InterstitialAdBase {
	/**
	 *	전면광고 화면을 시작할 context를 저장할 변수 
	 */
	Context context;
	/**
	 * 전면광고 요청할 광고 mode 인덱스 
	 */
	private int adIndex = 0;
	/**
	 * 전면광고 요청할 광고목록이 저장된 변수   
	 */
	private ArrayList<String> adList = new ArrayList<String>();
	/**
	 * 전면광고 요청이 진행 중인지 여부
	 */
	public boolean loading = false;
	/**
	 * 전면광고 요청 결과를 전달받는 handler 
	 */
	private Handler resultHandler = null;
	/**
	 * 전면광고가 표시되는 화면을 fullscreen으로 변경시키는지를 알려주는 변수
	 */
	public boolean isFull = false;
	/**
	 * true일 경우 전면광고 화면에 backSec 값을 전달하지 않음
	 */
	public boolean skipBackDelay = false;
	/**
	 * adlib 자체하우스 광고를 요청하는지 여부
	 */
	private boolean isHouse;
	/**
	 * adlib sdk의 매니져 
	 */
	private AdlibManagerCore manager = null;
	/**
	 * 전면광고 화면에 전달하는 만료 시간(expTime), 0 이하이면 전달하지 않음
	 */
	private long expireTime = 0;
	/**
	 * 해당 전면광고가 표시되는 화면의 위치
	 */
	public String position = null;
	/**
	 * 현재 요청 중인 광고 mode 
	 */
	private int adMode = 0;
	/**
	 * adlib 매니져에서 얻은 adlib 키
	 */
	private String adlibKey;
	/**
	 * adlib 서버에 네이티브 광고를 요청하는 객체
	 */
	private NativeAdRequest nativeRequest;
	/**
	 * adlib 서버에 교환 광고를 요청하는 객체 
	 */
	private ExchangeAdRequester exchangeRequest;
	/**
	 * 갭핑광고를 요청하는 객체 
	 */
	private DravibexLoader dravibexRequest;

	/**
	 * 전면광고 요청
	 * @param context 		전면광고 화면을 시작할 context 
	 * @param manager 		adlib sdk의 광고 요청을 총괄하는 매니져
	 * @param isHouse 		adlib 자체하우스 광고를 요청할때 true
	 */
	public InterstitialRequest(Context context, AdlibManagerCore manager, boolean isHouse) {
		// Stores only the context, manager and house flag; expireTime stays 0, so showAd never
		// adds expTime for requests built this way.
		this.context = context;
		this.manager = manager;
		this.isHouse = isHouse;
		this.initRequests();			
	}
	
	/**
	 *  전면광고 요청
	 * @param context 		전면광고 화면을 시작할 context 
	 * @param manager 		adlib sdk의 광고 요청을 총괄하는 매니져
	 * @param expireTime  	전면광고 화면에 전달하는 만료 시간
	 * @param isHouse 		adlib 자체하우스 광고를 요청할때 true
	 */
	public InterstitialRequest(Context context, AdlibManagerCore manager, long expireTime, boolean isHouse) {
		this.context = context;
		this.manager = manager;
		this.expireTime = expireTime;
		this.isHouse = isHouse;
		this.initRequests();
	}
	
	/**
	 * adlib 서버에 광고할을할 인스턴스를 초기화하고 이벤트 핸들러를 연결
	 */
	private void initRequests(){
		// Each new requester starts at the first entry of a freshly loaded list.
		this.adIndex = 0;
		loadAdList();
		
		//1:네이티브 광고 요청 객체 
		nativeRequest = new NativeAdRequest(context);
		nativeRequest.houseAd = this.isHouse;
		// In the manager's house mode the native requester uses source 1 instead of the SDK native
		// mode.
		if(this.manager.houseMode){
			//하우스 광고일때 
			nativeRequest.adSource = 1;
		}else{
			//일반 광고일때 
			nativeRequest.adSource = AdPlatformConstants.SDK_NATIVE_AD_MODE;
		}
		
		nativeRequest.listener = new NativeAdCallback() {
			@Override
			public void onAdsLoaded(JSONObject data) {
				// The ad is shown only when its media is already on the device; any other outcome,
				// including an exception, moves on to the next mode.
				boolean completed = false;
				try {
					LogUtil.getInstance().logInfo(getClass(), "NI-onAdsLoaded:"+data.toString());
					
					NativeAdHelper helper = NativeAdHelper.getInstance();
					
					NativeAdItem adItem = helper.parseAdItem(data);
					// A video counts as ready only if its cached file exists and a MediaPlayer
					// accepts it as a data source; the probe player is released whether or not
					// that succeeded.
					if(adItem instanceof NativeVideoAdItem){
						String videoPath = ((NativeVideoAdItem)adItem).videoUrl;
						if(videoPath != null && helper.getCachedFile(videoPath)!=null){
							try {
								MediaPlayer mp = new MediaPlayer();
								helper.attachPlayer(mp);
								
								FileInputStream fis = null;
								try {
									fis = new FileInputStream(helper.getCachedFile(videoPath));
									mp.setDataSource(fis.getFD());
									
									completed = true;
								} catch (Exception e) {
									LogUtil.getInstance().logInfoException(getClass(), e);
								} finally{
									try{if(fis !=null )fis.close();} catch (Exception e){}
								}
					
				        		helper.releasePlayer(mp);
								
							} catch (Exception  e) {
								LogUtil.getInstance().logInfoException(getClass(), e);
							}
						}
					}else{
						// Any item that is not a video is treated as ImageAdData; a failed cast
						// lands in the outer catch and leads to tryNextAd.
						String fileName = ((ImageAdData) adItem).imageUrl;
						if(AdPlatform.getInstance().isImageCached(fileName)){
							completed = true;
						}else{
							LogUtil.getInstance().logDebug(getClass(), "NI : The image file is not saved. -> "+fileName);
						}
					}
				} catch (Exception e) {
					LogUtil.getInstance().logInfoException(getClass(), e);
				}
				
				if(completed){
					showAd(data);
				}else{
					tryNextAd();
				}
			}
			@Override
			public void onAdsReloaded(JSONObject data) {}
			@Override
			public void onAdClicked() {}
			@Override
			public void onAdStatus(int status) {}
			@Override
			public void onAdClosed() {}
			@Override
			public void onError(int error) {
				LogUtil.getInstance().logInfo(getClass(), "NI-onError:"+error);
				tryNextAd();
			}
		};
		
		//2:교환 광고 요청 객체 
		exchangeRequest = new ExchangeAdRequester(context);
		// Exchange ads use the SDK exchange mode in both house and normal mode.
		exchangeRequest.adSource = AdPlatformConstants.SDK_EXCHANGE_AD_MODE;
		exchangeRequest.houseAd = this.isHouse;
		exchangeRequest.listener = new ExadAdListener() {
			
			@Override
			public void onAdsLoaded(String adData, String etc) {
				try{
					LogUtil.getInstance().logInfo(getClass(), "EI-onAdsLoaded:"+adData);
					showAd(adData);
				}catch (Exception e) {
					LogUtil.getInstance().logInfoException(getClass(), e);
					tryNextAd();
				}
			}
			
			@Override
			public void onError(int errorCode) {
				LogUtil.getInstance().logInfo(getClass(), "EI-onError:"+errorCode);
				tryNextAd();
			}
		};
		
		dravibexRequest = new DravibexLoader(context);
		dravibexRequest.houseAd = isHouse;
		if(this.manager.houseMode){
			//하우스 광고일때 
			dravibexRequest.adSource = 1;
		}else{
			//일반 광고일때 
			dravibexRequest.adSource = AdPlatformConstants.SDK_DRAVIBEX_AD_MODE;
		}
		dravibexRequest.listener = new DravibexAdListener() {
			
			@Override
			public void onAdsLoaded(JSONObject data) {
				boolean completed = false;
				try{
					LogUtil.getInstance().logInfo(getClass(), "GI-onAdsLoaded:"+data);
					
					int i_ver = AdPlatform.getInstance().prefs.getPakVersion();
					String i_path = AdPlatform.getInstance().prefs.getPakPath();
					
					LogUtil.getInstance().logDebug(getClass(), "i ver >>> "+ i_ver);
					LogUtil.getInstance().logDebug(getClass(), "i path >>> "+ i_path);
					LogUtil.getInstance().logDebug(getClass(), "i pakpath >>> "+ data.getString("pak_path"));
					
					// Needs a stored engine version above 0, an engine path and a pak_path; a
					// missing pak_path throws from getString and also leads to tryNextAd.
					if(i_ver > 0 && i_path!=null &&	data.getString("pak_path")!=null){
						completed = true;
					}
				}catch (Exception e) {
					LogUtil.getInstance().logInfoException(getClass(), e);
				}
				if(completed){
					showAd(data);
				}else{
					tryNextAd();
				}
			}
			
			@Override
			public void onError(int result) {
				LogUtil.getInstance().logInfo(getClass(), "GI-onError: "+result);
				
				tryNextAd();
				
			}
		};
	}
	
	/**
	 * 광고를 요청할 목록을 읽어오고 로그에 기록한다.
	 */
	private void loadAdList(){
		this.adList.clear();
		// House mode always tries dravibex (31) first, then native (11). Otherwise the platform's
		// list replaces this list object, and that list may be null or empty.
		if(this.manager.houseMode){
			//하우스 광고일때: 갭핑(31), 네이티브(11) 
			this.adList.add("31");
			this.adList.add("11");
		}else{
			//일반 광고일때 
			this.adList = AdPlatform.getInstance().getInterstitialAdList();	//일반 광고모드중 타입 목록 반환
		}

		// An empty or null list is left as is; queryAds tries to reload it before failing.
		if(this.adList == null || this.adList.size() == 0) return;
		
		LogUtil.getInstance().logDebug(getClass(), "InterstitialRequest adlibAdList:"+this.adList.size());
		for(int i = 0 ; i < this.adList.size() ; i++){
			LogUtil.getInstance().logDebug(getClass(), "InterstitialRequest adlibAdList["+i+"]:"+this.adList.get(i));
		}
	}
	
	
	/**
	 * adlib 서버에 전면광고를 요청한다.
	 * @param resultHandler 	전면광고 요청 결과를 전달받는 handler 
	 * @param isFull		  	전면광고가 표시되는 화면을 fullscreen으로 변경시키는지를 알려주는 변수
	 * @param skipBackDelay    	true일 경우 전면광고 화면에 backSec 값을 전달하지 않음
	 */
	public final void request(Handler resultHandler, boolean isFull, boolean skipBackDelay){
		// A call made while a request is running is dropped without any handler message. Only
		// showAd or notifyFailure clears loading.
		if(loading)return;
		loading = true;
		this.resultHandler = resultHandler;
		this.isFull = isFull;
		this.skipBackDelay = skipBackDelay;
		// position is cleared on every request, so showAd passes null unless it is set again
		// before an ad loads.
		this.position = null;
		
		queryAds();
	}
	
	/**
	 * 전면광고를 요청한다.
	 */
	public final void queryAds(){
		// Without a manager the key from the previous query is kept. A null key fails at once,
		// before any network request.
		if(this.manager != null){
			this.adlibKey = this.manager.getAdlibKey();
		}
		if(adlibKey==null){
			this.notifyFailure();
			return;
		}
		// All three requesters get the key before any of them loads, because any mode can come up
		// later through tryNextAd.
		nativeRequest.mediaKey = adlibKey;
		exchangeRequest.mediaKey = adlibKey;
		dravibexRequest.mediaKey = adlibKey;
		if(this.adList == null || this.adList.size() == 0) this.loadAdList();
		if(this.adList == null || this.adList.size() == 0){
			this.notifyFailure();
			return;
		}
		
		LogUtil.getInstance().logDebug(getClass(), "------------query (Interstitial Activity) -----------");
		
		// Every query walks the list from the start. For example, with ["31","11"] a dravibex
		// failure moves on to native, and a native failure ends in notifyFailure.
		this.adIndex = 0;
		queryAt(adIndex);
	}
	
	/**
	 * adlib 서버에 전면광고를 요청한다.
	 * @param index 	광고를 요청할 광고목록의 인덱스
	 */
	private void queryAt(int index){
		try{
			// A non-numeric entry or an unknown mode ends the whole request with a failure rather
			// than trying the next entry.
			adMode = Integer.parseInt(adList.get(index));
			// 11: 네이티브, 21: 교환, 31: 갭핑
			switch(adMode){
			case 11:
				nativeRequest.loadAd();
				break;
			case 21:
				exchangeRequest.loadAd(2);
				break;	
			case 31:
				dravibexRequest.loadAd(2);
				break;
			default:
				notifyFailure();
				break;
			}
   		}catch(Exception e){
   			LogUtil.getInstance().logInfoException(getClass(), e);
   			this.notifyFailure();
   		}
	}
	
	
	/**
	 * adlib 서버에 전면광고를 요청할때 오류발생에 따라 전면광고 요청할 광고목록 인덱스를 증가시켜 다시 광고를 요청한다..
	 */
	public final void tryNextAd(){
		// The last index is size - 1, so after the final entry fails the caller gets what = -1.
		if(adIndex < adList.size() - 1){
			adIndex++;
			queryAt(adIndex);
		}else{
			notifyFailure();
		}
	}
	
	/**
	 * adlib 서버에 전면광고를 성공적으로 받은후 adlib의 fullscreen 전면광고 Activity를 start() 시킨다. 
	 * @param data		adlib 서버에 전면광고를 요청해서 얻은 광고 정보 
	 */
	public final void showAd(Object data) {
		// Cleared before anything else so a new request can start even if launching the activity
		// fails.
		loading = false;
		try{
			if(resultHandler != null){
				// Message what 1 means success and -1 means failure; obj is "HOUSE" or "ADLIBr"
				// depending on isHouse.
				String house = isHouse ? "HOUSE" : "ADLIBr";
				resultHandler.sendMessage(Message.obtain(resultHandler, 1, house));
			}

			Bundle bundle = new Bundle();
			bundle.putString("type", "interstitial");
			bundle.putBoolean("isFull", isFull);
			if(!skipBackDelay)
				bundle.putInt("backSec", 2500);
			bundle.putInt("adMode", adMode);
			bundle.putString("amc", manager.toString());
			bundle.putString("mediaKey", adlibKey);
			bundle.putString("position", position);
			bundle.putBoolean("preload", false);
			bundle.putBoolean("isHouse", isHouse);
			//data
			bundle.putString("data", data.toString());
			
			if(expireTime > 0){
				bundle.putLong("expTime", expireTime);
			}
			final Intent intent = new Intent(context, AdlibDialogActivity.class);
			intent.putExtras(bundle);
			// Under Unity the launch is delayed by 100 ms. new Handler() needs a Looper on the
			// calling thread; without one it throws, and the catch below reports the failure.
			if(AdlibUnityPlugin.instance().isUnityPlayer()){
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						context.startActivity(intent);
					}
				}, 100);
			}else
				context.startActivity(intent);
		}catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);

			// The success message has already been sent by this point, so the handler can get -1
			// after 1 for the same request.
			if(resultHandler != null){
				String house = isHouse ? "HOUSE" : "ADLIBr";
				resultHandler.sendMessage(Message.obtain(resultHandler, -1, house));
			}
		}
	}
	
	/**
	 * 전면광고를 성공적으로 받아오지 못했을때 표시할 작업을 하는 함수 
	 */
	private void notifyFailure(){
		loading = false;
		if(resultHandler != null){
			String house = isHouse ? "HOUSE" : "ADLIBr";
			resultHandler.sendMessage(Message.obtain(resultHandler, -1, house));
		}
	}
}
