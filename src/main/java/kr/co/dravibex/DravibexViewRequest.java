/*
 * Loads one ad for a slot through a DravibexEngine and reports the outcome to a
 * DravibexAdListener. load stores the type and listener, takes the slot id from the loader, and
 * queries either at once or, when the platform is not ready, after a one-second delay. queryEngine
 * turns the ad type into an engine query number. The engine's listener checks that an engine is
 * installed, hands the response to the loader, and turns the loader's result string into success
 * or a numeric failure code. notifyFailed maps that code to an AdError, and the shared loading
 * flag makes any further load a no-op until a result arrives.
 */
package kr.co.dravibex;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.dravibex.DravibexEngine;
import com.rentanix.adlib.dravibex.DravibexListener;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.platform.PlatformSettings;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Wraps a DravibexEngine for one slot and turns its callbacks into DravibexAdListener results; only
 * one load runs at a time.
 */
public class DravibexViewRequest   extends BaseAdRequest {

    private AdlibConfig.DravibexType dravibexType;
    private DravibexEngine engine;
    private Context context;
    private String slotId;
    /**
     * Set by load and cleared by notifyFailed, or in onAdsLoaded once an engine is confirmed;
     * while it is true, load returns at once.
     */
    boolean loading =false;
    DravibexLoader loader = null;
    DravibexAdListener adListener = null;
    private FrameLayout container = null;

    public DravibexViewRequest(Context context,DravibexLoader loader,FrameLayout container) {
        this(context,loader);
        this.container = container;
    }

    public DravibexViewRequest(Context context,DravibexLoader loader) {
        this.context = context;
        this.loader = loader;

        // Each request owns its own engine, and the engine's mode is fixed here before the
        // listener is attached.
        this.engine = new DravibexEngine(this.context);
        // direct mode is engine mode 1
        if(this.loader!=null && this.loader.config.useDirectMode)
            this.engine.mode = 1;
        else
            this.engine.mode = PlatformSettings.SDK_DRAVIBEX_AD_MODE;

        this.engine.listener = new DravibexListener() {
            @Override
            public void onError(int code) {
                LogUtil.getInstance().logInfo(getClass(),"DI-onError:"+code);
                // The engine's code is passed on unchanged, so a code that notifyFailed does not
                // list clears loading but tells the listener nothing.
                notifyFailed(code);
            }

            @Override
            public void onAdsLoaded(JSONObject response) {
                boolean hasEngine = false;
                try{

                    LogUtil.getInstance().logInfo(getClass(),"GI-onAdsLoaded:"+response.toString());

                    // Needs an installed engine (version above 0 and a path) plus a pak path in
                    // the response; anything else is reported as 500, DRAVIBEX_NO_ENGINE.
                    int engineVersion  = PlatformManager.getInstance().info.getVersion();
                    String enginePath  = PlatformManager.getInstance().info.getPath();

                    LogUtil.getInstance().logDebug(getClass(),"i ver >>> " + engineVersion);
                    LogUtil.getInstance().logDebug(getClass(),"i path >>> " + enginePath);
                    LogUtil.getInstance().logDebug(getClass(),"i pakpath >>> " + response.getString("pak_path"));

                    // getString throws when pak_path is absent, so a missing key ends in the catch
                    // with code 400 (INTERNAL_ERROR), not 500.
                    if(engineVersion >0 && enginePath !=null && response.getString("pak_path")!=null){

                        hasEngine = true;
                    }

                }catch(Exception e){
                    LogUtil.getInstance().logInfoException(getClass(),e);
                    // The return keeps the loader from seeing a response that could not be
                    // checked.
                    notifyFailed(400);
                    return;
                }

                if(hasEngine) {
                    // Loading is cleared before the loader runs, so a listener callback below may
                    // start a new load.
                    loading = false;
                    String result = "";
                    try{
                        if (loader != null) {
                            result = loader.processAd(response);
                            // setRequest runs only after processAd returns, so it is skipped if
                            // processAd throws.
                            loader.setRequest(DravibexViewRequest.this);
                        }

                        // loader result codes: "0" ok, "1".."4" known failures, others internal error
                        if(result.equals("0")){
                            if(adListener!=null)
                                adListener.onReceiveAd();
                        }
                        else if(result .equals("1")){
                            notifyFailed(501);
                        }
                        else if(result .equals("2")){
                            // Result "2" becomes code 0 and is reported as AD_SDK_LOADING; for
                            // example "3" becomes 500 and is reported as DRAVIBEX_NO_ENGINE.
                            notifyFailed(0);
                        }
                        else if(result .equals("3")){
                            notifyFailed(500);
                        }
                        else if(result .equals("4")){
                            notifyFailed(502);
                        }
                        else{
                            // With a null loader, result stays "" and ends here as INTERNAL_ERROR.
                            notifyFailed(100);
                        }

                    }catch(Exception e){
                        LogUtil.getInstance().logInfoException(DravibexViewRequest.this.getClass(),e);
                        // Any exception from the loader or listener is reported as AD_SDK_LOADING.
                        notifyFailed(0);
                    }
                }
                else
                    notifyFailed(500);
            }
        };
    }

    public final void load(AdlibConfig.DravibexType type,DravibexAdListener adListener){

        // A call made while a load is in flight keeps the earlier type and listener, and its own
        // listener is never called.
        if(loading)
            return;
        loading=true;

        this.dravibexType = type;
        this.adListener = adListener;


        // Without a loader, slotId keeps its previous value, so the very first load with a null
        // loader fails below.
        if(loader!=null)
            this.slotId = loader.slotId;

        if( this.slotId == null) {
            // Code 0 reaches the listener as AD_SDK_LOADING and resets loading.
            notifyFailed(0);
            return;
        }

        this.engine.slotId = slotId;
        // Caching is turned off on every load, whatever the engine held before.
        this.engine.useCache = false;

        // 3D POP 광고 호출
        LogUtil.getInstance().logDebug(getClass(),"------------query (3D POP) -----------" );

        if(PlatformManager.getInstance().ready)
            queryEngine();
        else{
            // A Handler built with no arguments binds to the calling thread's Looper, so load must
            // run on a thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the delay the query is sent without checking ready again.
                    queryEngine();
                }
            }, 1000);
        }
    }


    public final void queryEngine(){
        try{
            // A type not listed here, including null, sends no query and fails with internal error.
            if(dravibexType == AdlibConfig.DravibexType.ICON_LEFT ||dravibexType == AdlibConfig.DravibexType.ICON_RIGHT){
                // Both icon placements share query number 100.
                this.engine.query(100);
            }
            else if(dravibexType == AdlibConfig.DravibexType.BANNER){
                this.engine.query(5);
            }
            else if(dravibexType == AdlibConfig.DravibexType.INTERSTITIAL){
                this.engine.query(6);
            }
            else if(dravibexType == AdlibConfig.DravibexType.INTRO){
                this.engine.query(7);
            }
            else if(dravibexType == AdlibConfig.DravibexType.HOME_SECTION){
                this.engine.query(8);
            }
            else if(dravibexType == AdlibConfig.DravibexType.VIRTUAL){
                this.engine.query(9);
            }
            else{
                // The loading flag is cleared here, since no engine callback will follow.
                notifyFailed(100);
            }
        }catch(Exception e){
            LogUtil.getInstance().logInfoException(getClass(),e);
            notifyFailed(100);
        }
    }

    /**
     * Codes 100, 400 and 900 all become INTERNAL_ERROR, while 0 means AD_SDK_LOADING rather than
     * success. Any other code clears loading and notifies no one.
     */
    public final void notifyFailed(int code) {

        loading = false;

        // Loading is cleared first, so a request with no listener can still be loaded again.
        if(adListener==null)
            return;

        switch(code) {
            case   0 : // sdk loading
                adListener.onFailedToReceiveAd(AdError.AD_SDK_LOADING);
                break;
            case   100 : // system error
                adListener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
                break;
            case   200 : // No Ad
                adListener.onFailedToReceiveAd(AdError.NO_AD);
                break;
            case   300 : // network error
                adListener.onFailedToReceiveAd(AdError.NETWORK_ERROR);
                break;
            case   400 : // failed
                adListener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
                break;
            case   500 : // failed
                adListener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_ENGINE);
                break;
            case   501 : // failed
                adListener.onFailedToReceiveAd(AdError.DRAVIBEX_NO_PAK);
                break;
            case   502 : // failed
                adListener.onFailedToReceiveAd(AdError.DRAVIBEX_UNSUPPORTED_3D);
                break;
            case   900 : // system error
                adListener.onFailedToReceiveAd(AdError.INTERNAL_ERROR);
                break;
            default:
                break;
        }
    }


}
