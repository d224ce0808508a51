/*
 * Fills one interstitial slot by walking an ordered list of ad-type codes, asking the native,
 * exchange or dravibex requester for each entry in turn. Each requester's listener either accepts
 * the result through onAdLoaded or moves on with tryNextAd, so one loadAd call becomes a chain
 * that ends in exactly one handler message: what 1 with the ad on success, or what -1 on failure.
 * The instance state currentIndex, adMode and queried is shared across that chain, and queried
 * blocks a second loadAd until the chain ends.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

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
import com.rentanix.adlib.platform.AdPlatformConstants;
import com.rentanix.adlib.platform.AdPlatformManager;
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public final class InterstitialAdLoader extends InterstitialAdBase {

	private Context context;
	private AdlibManagerCore manager; 
	private String adlibKey; 

	private int currentIndex = 0;
	private ArrayList<String> adList = new ArrayList<String>();
	/**
	 * Set by loadAd and cleared only by onAdLoaded or sendFailure, so while it is true a new
	 * loadAd returns without doing anything.
	 */
	private boolean queried=false;
	private Handler handler = null;

	private NativeAdRequest nativeRequester; 
	private ExchangeAdRequester exchangeRequester; 
	private DravibexLoader dravibexRequester;
	private boolean preload = false;
	private boolean standalone = false;
	/**
	 * Code of the entry most recently requested; onAdLoaded copies it into the result so the
	 * receiver can tell which requester produced the data.
	 */
	private int adMode = 0;

	public InterstitialAdLoader(Context context, AdlibManagerCore manager, boolean preloading) {
		this.context = context;
		this.manager = manager;
		this.preload = preloading;
        this.standalone = false;
		initRequesters();
	}

	/**
	 * A standalone loader always preloads, so its list never includes dravibex.
	 */
	public InterstitialAdLoader(Context context, AdlibManagerCore manager) {
		this.context = context;
		this.manager = manager;
		this.preload = true;
        this.standalone = true;
		initRequesters();
	}
	
	/**
	 * Requester settings such as house-ad mode are read once here, so later changes to the manager
	 * need a new loader.
	 */
	private void initRequesters() { 

		currentIndex = 0;
		buildAdList();

		// native ad
		nativeRequester = new NativeAdRequest(context);
        nativeRequester.standalone = standalone;
		if(manager.houseAdMode)
			nativeRequester.adSource = 1; // house ad
		else
            nativeRequester.adSource = AdPlatformConstants.SDK_NATIVE_AD_MODE;
		nativeRequester.listener = new NativeAdCallback() {
			@Override
			public void onReady() {
			}
			@Override
			public void onEventCode(int code) {
			}
			@Override
			public void onClosed() {
			}
			@Override
			public void onError(int errCode) {
				LogUtil.getInstance().logInfo(getClass(), "NI-onError:"+errCode);
				tryNextAd();
			}

			@Override
			public void onAdsLoaded(JSONObject info) {

				boolean imageAvailable = false;

				try {

					LogUtil.getInstance().logInfo(getClass(), "NI-onAdsLoaded:"+info.toString());
					NativeAdHelper adHelper = NativeAdHelper.getInstance();
                    NativeAdItem adItem = adHelper.toAdItem(info);

					// A video item counts as available only if its cached file opens as a
					// MediaPlayer data source; the player is released right away, so this only
					// checks that the file is usable.
					if(adItem instanceof NativeVideoAdItem) {

						String vcUrl = ((NativeVideoAdItem)adItem).videoPath;

						if(vcUrl != null) {

							String vcFilePath = NativeAdHelper.getInstance().getCachedFilePath(vcUrl);
							if(vcFilePath != null) {
								try {
									MediaPlayer mp = new MediaPlayer();
									NativeAdHelper.getInstance().registerPlayer(mp);
									FileInputStream fis = null;
									try {
                                        fis = new FileInputStream(NativeAdHelper.getInstance().getCachedFilePath(vcUrl));
										mp.setDataSource(fis.getFD());
										imageAvailable = true;
									} catch (Exception e) {
										LogUtil.getInstance().logInfoException(getClass(), e);
									} finally {
										// a failed close is ignored
										try {
											if(fis != null) {
												fis.close();
											}
										} catch (Exception e) {
										}
									}
                                    NativeAdHelper.getInstance().releasePlayer(mp);
								} catch (Exception e) {
									LogUtil.getInstance().logInfoException(getClass(), e);
								}
							}
						}
						
					} else {

						// Any exception in this block, a failed cast to ImageAdData included,
						// reaches the outer catch and leaves imageAvailable false, so the next
						// entry is tried.
						String imagePath = ((ImageAdData)adItem).imagePath;

                        if (AdPlatformManager.getInstance().isImageSaved(imagePath)) {
							imageAvailable = true;
						} else {
							LogUtil.getInstance().logDebug(getClass(), "NI : The image file is not saved. -> "+imagePath);
						}
					}
				} catch (Exception e) {
					LogUtil.getInstance().logInfoException(getClass(), e);
				}

				if(imageAvailable) {
					onAdLoaded(info);
				} else {
					tryNextAd();
				}
			}

			@Override
			public void onDataReceived(JSONObject info) {
			}
		};

		// exchange ad
		exchangeRequester = new ExchangeAdRequester(context); 
        exchangeRequester.standalone = standalone;
		exchangeRequester.adSource = AdPlatformConstants.SDK_EXCHANGE_AD_MODE; 
		exchangeRequester.listener = new ExadAdListener() {
			@Override
			public void onError(int errCode) {
				LogUtil.getInstance().logInfo(getClass(), "EI-onError:"+errCode);
				tryNextAd();
			}

			@Override
			public void onAdsLoaded(String bitmapFileUri, String url) {

				try {					

					LogUtil.getInstance().logInfo(getClass(), "EI-onAdsLoaded:"+bitmapFileUri);
					// The bitmap file URI, a String, becomes the adData value of the result.
					onAdLoaded(bitmapFileUri);

				} catch (Exception e) {
					LogUtil.getInstance().logInfoException(getClass(), e);
					tryNextAd();
				}
			} 
		};

		// dravibex ad
		dravibexRequester = new DravibexLoader(context);
        dravibexRequester.houseAd = standalone;
		if(manager.houseAdMode)
			dravibexRequester.adSource = 1; // house ad
		else
			dravibexRequester.adSource = AdPlatformConstants.SDK_DRAVIBEX_AD_MODE;
		dravibexRequester.listener = new DravibexAdListener() {
			
			@Override
			public void onError(int errCode) {
				LogUtil.getInstance().logInfo(getClass(), "GI-onError:"+errCode);
				tryNextAd();
			}
			
			@Override
			public void onAdsLoaded(JSONObject data) {

				boolean dravibexAvailable = false;

				try {
					LogUtil.getInstance().logInfo(getClass(), "GI-onAdsLoaded:"+data);

					int iVer = AdPlatformManager.getInstance().engineInfo.getEngineVersion();
					String iPath = AdPlatformManager.getInstance().engineInfo.getEnginePath();

					LogUtil.getInstance().logDebug(getClass(), "i ver >>> " + iVer);
					LogUtil.getInstance().logDebug(getClass(), "i path >>> " + iPath);
					LogUtil.getInstance().logDebug(getClass(), "i pakpath >>> " + data.getString("pak_path"));

					// This is the same engine and pak check as DravibexAdLoader2. Here a failure
					// tries the next ad instead of reporting an error.
					if(iVer > 0 && iPath != null && data.getString("pak_path") != null) {
						dravibexAvailable = true;
					}

				} catch (Exception e) {
					LogUtil.getInstance().logInfoException(getClass(), e);
				}

				if(dravibexAvailable) {
					onAdLoaded(data);
				} else {
					tryNextAd();
				}
			}
		};
	}
	
	/**
	 * For example, a platform list of "31","11","21" gives "11","21" when preloading and stays
	 * whole otherwise. ArrayList.remove drops only the first "31". House-ad mode ignores the
	 * platform list and gives "11", or "31" then "11" when not preloading.
	 */
	private void buildAdList() {

		adList.clear();

		// Preloading leaves out dravibex ("31"), in both house-ad and normal mode.
		if(preload) { // for preloading

			// build preload adlist (dravibex is excluded)
			if(manager.houseAdMode) { // is house ad
                adList.add("11");
			} else { // not house ad
                ArrayList<String> platformList = AdPlatformManager.getInstance().getAdList();
                if(platformList != null) adList.addAll(platformList);
                adList.remove("31");
			}

		} else { // except preloading

			if(manager.houseAdMode) { // is house ad
                adList.add("31");
                adList.add("11");
			} else { // not house ad
                ArrayList<String> platformList = AdPlatformManager.getInstance().getAdList();
                if(platformList != null) adList.addAll(platformList);
			}
		}

		// getAdList may have returned null or an empty list, so only log when entries exist.
		if(adList!=null && adList.size()!=0) {
			LogUtil.getInstance().logDebug(getClass(),"InterstitialPreRequest adlibAdList:"+adList.size());
			for(int i=0;i<adList.size();i++) {
				LogUtil.getInstance().logDebug(getClass(),"InterstitialPreRequest adlibAdList["+i+"]:"+adList.get(i));
			}
		}
	}
	
	/**
	 * The handler receives both outcomes. A null manager or a null adlib key ends at once with a
	 * failure message, and the request keys are set only after that check.
	 */
	public final void loadAd(Handler handler) {
		
		if(queried) {
			return;
		}
		queried = true;		
		this.handler = handler;
				
		LogUtil.getInstance().logDebug(getClass(), "------------query (Interstitial View) -----------");

		// check adlib key
		if(manager!=null) {
			adlibKey = manager.getAdlibKey();
		}
		if(adlibKey==null) {
			sendFailure();
			return;
		}

		nativeRequester.mediaKey = adlibKey; 
		exchangeRequester.mediaKey = adlibKey; 
		dravibexRequester.mediaKey = adlibKey;
		
		
		// An empty list from construction is built again here, so a platform list that is filled
		// later is still used.
		if(adList==null || adList.size()==0) {
			
			buildAdList();
		}

		if(adList==null || adList.size()==0) {
			sendFailure();
			return;
		} else {
			// Each new query starts from the first entry, whatever index the previous chain ended
			// on.
			currentIndex = 0;
			requestAdAt(currentIndex);
		}

	}

	/**
	 * 해당 순서(index)에 대한 광고 요청
	 * @param idx
	 */
	private void requestAdAt(int idx) { 
		
		try {
			// "31" is dravibex, "11" is native and "21" is exchange. An unknown code or a parse
			// failure ends the chain with a failure instead of trying the next entry.
			adMode = Integer.parseInt(adList.get(idx));
			
			// Each requester answers later through the listener set up in initRequesters, and that
			// listener continues the chain.
			switch(adMode) {
				case 31 : // dravibex view
					dravibexRequester.loadAd(2);
					break;
				case 11 : // native
                    nativeRequester.loadAd();
					break;
				case 21 : // exchange
					exchangeRequester.loadAd(2);
					break;
				default:
					sendFailure();
			}
			
		} catch(Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
			sendFailure();
		}
	}
	
	/**
	 * Moves forward only while a later entry exists. With three entries, index 0 moves to 1 and
	 * index 2 sends a failure.
	 */
	public final void tryNextAd() { 
		
		if(currentIndex < adList.size()-1) {
			++currentIndex;
			requestAdAt(currentIndex);
		} else {
			sendFailure();
		}
	}
	
	/**
	 * The message object is a JSONObject with adMode, adData and adDate in epoch milliseconds.
	 * adData is a JSONObject for native and dravibex, or a URI string for exchange. queried is
	 * cleared first, so a new loadAd is accepted even when the handler is null and the result is
	 * dropped. Exceptions while building or sending the message are swallowed with no failure
	 * message.
	 */
	public final void onAdLoaded(Object info) {
		
		queried=false;
		try {
			if(handler == null)
				return;

            JSONObject adData = new JSONObject();
			adData.put("adMode", adMode);
			adData.put("adData", info);
			adData.put("adDate", new Date().getTime());
			Message msg = Message.obtain(handler, 1, adData);
			handler.sendMessage (msg);
		} catch (Exception e) {
		}
	} 
	
	/**
	 * Clears queried so the next loadAd can run, then posts what -1 with a fixed string object;
	 * with no handler, nothing is sent.
	 */
	private void sendFailure() {
		queried=false;
		if(handler != null)
			handler.sendMessage(Message.obtain(handler, -1, "ADLIBr"));
	}
}
