/*
 * Requests a batch of native ads through a NativeAdRequest and hands them to the caller's
 * listeners once. Delivery happens when every requested ad has reported back, when the request
 * reports an error, or when a timer fires. queryInventory builds a fresh NativeAdCallback for each
 * query, installs it on the request object, starts the request and then posts the timeout
 * runnable. The callback and the timeout share pendingItems, the querying flag and timeoutHandler.
 * Whichever path finishes first clears querying, so the other paths skip delivery, and the timeout
 * also marks the callback cancelled so that later results are dropped.
 */
package com.rentanix.adlib.platform.nativeads;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.nativead.NativeAdCallback;
import com.rentanix.adlib.nativead.NativeAdRequest;
import com.rentanix.adlib.nativead.NativeAdHelper;
import com.rentanix.adlib.nativead.aditem.ImageAdData;
import com.rentanix.adlib.nativead.aditem.NativeAdItem;
import com.rentanix.adlib.nativead.aditem.NativeVideoAdItem;
import com.rentanix.adlib.platform.AdPlatformConstants;
import com.rentanix.adlib.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

/**
 * Holds the state of one query at a time; calling queryInventory while querying is true returns at
 * once, and that call never gets a callback.
 */
public final class AdlibNativeAdLoader {

    public String adlibKey;
    public AdlibNativeAdListener listener = null;
    public AdlibNativeImageAdListener imageListener = null;
    /**
     * Collects items in arrival order as ads load; a finished query drains it into the list handed
     * to the listeners.
     */
    public Queue<AdlibNativeItem> pendingItems = new LinkedList<AdlibNativeItem>();
    private Context context;
    public AdlibManagerCore adlibManager;
    /**
     * True from the start of queryInventory until the first completion path runs; it rejects
     * overlapping queries and keeps delivery to at most once per query.
     */
    public boolean querying = false;
    /**
     * Carries the pending timeout of the running query; whichever path finishes removes its
     * messages and sets it to null.
     */
    public Handler timeoutHandler = null;
    public NativeAdRequest loader;
    public NativeAdCallback callback = null;

    /**
     * Creates the request object once per loader. adMode 1 is used when the manager is
     * native-only, otherwise the platform SDK mode. mgr is read here, so it must not be null.
     */
    public AdlibNativeAdLoader(Context context, AdlibManagerCore mgr) {
        this.context = context;
        adlibManager = mgr;

        loader = new NativeAdRequest(this.context);
        if (adlibManager.nativeAdOnly) {
            loader.adMode = 1;
        } else {
            loader.adMode = AdPlatformConstants.SDK_NATIVE_AD_MODE;
        }
    }

    /**
     * contentType and adCnt go to the request unchanged. timeout is in seconds and is multiplied
     * by 1000 for postDelayed, so a timeout of 5 delivers whatever has arrived after 5000 ms.
     * Results come back only through listener and imageListener.
     */
    public final void queryInventory(AdlibConfig.ContentType contentType, int adCnt, long timeout, final AdlibNativeAdListener adListener) {
        LogUtil.getInstance().logDebug(getClass(), "------------query native inventory-----------");
        // 요청 전 or 요청중 여부 판단
        if(querying)
            return;

        // 요청 시작
        querying = true;


        // With a null manager, adlibKey keeps the value from the previous query.
        if (adlibManager != null) {
            adlibKey = adlibManager.getAdlibKey();
        }
        loader.adlibKey = adlibKey;
        this.listener = adListener;

        // A new callback per query gets its own counters, so counts from an earlier query never
        // mix into this one.
        callback = new NativeAdCallback() {
            // Set by the request through setAdsCount. receiveCount is already 1 at the first
            // check, so if this stays 0, loads and failures never complete the query and only
            // onError or the timeout can.
            int adsCount = 0;
            int receiveCount = 0;
            // Set only by cancel(), which the timeout calls; once true, every result from the
            // request is ignored.
            boolean cancelled = false;
            @Override
            public void setAdsCount(int count) {
                this.adsCount = count;
            }

            // The batch form is not used; ads are handled one at a time in onAdLoaded.
            @Override
            public void onAdsLoaded(JSONObject jsonObj) {

            }

            @Override
            public void onAdLoaded(JSONObject jsonObj) {
                if(!cancelled) {
                    receiveCount++;
                    NativeAdHelper.init();
                    NativeAdItem adItem = NativeAdHelper.createItem(jsonObj);
                    LogUtil.getInstance().logInfo(getClass(), "NN-onAdsLoadedNi - receiveCnt : " + receiveCount + ", adsCnt : " + adsCount);

                    // contentType is set only for video and image items; any other item keeps
                    // whatever AdlibNativeItem starts with.
                    AdlibNativeItem nativeItem = new AdlibNativeItem();
                    nativeItem.adlibKey = adlibKey;
                    nativeItem.adItem = adItem;
                    if (adItem instanceof NativeVideoAdItem) {
                        nativeItem.contentType = AdlibConfig.ContentType.VIDEO;
                    }
                    else if(adItem instanceof ImageAdData) {
                        nativeItem.contentType = AdlibConfig.ContentType.IMAGE;
                    }

                    try {
                        // Recreates the queue if the public field was set to null. An exception
                        // while adding drops this item silently, but it has already been counted
                        // toward adsCount.
                        if(pendingItems == null)
                            pendingItems = new LinkedList<>();
                        pendingItems.add(nativeItem);
                    }catch(Exception e){
                    }

                    // 요청한 만큼 받았으면 이벤트를 처리한다.
                    if (receiveCount == adsCount) {
                        // Timeout handler 제거
                        if (timeoutHandler != null) {
                            // Removes the timeout before delivering so the timer cannot deliver a
                            // second time. With adsCount 3, any mix of three loads and failures
                            // reaches here; for example, two loads and one failure deliver a list
                            // of two items.
                            timeoutHandler.removeCallbacksAndMessages(null);
                            timeoutHandler = null;
                        }

                        LogUtil.getInstance().logDebug(AdlibNativeAdLoader.this.getClass(), "NN : notifyEvent");
                        // Skips delivery when the timeout or onError has already finished this
                        // query.
                        if (querying) {
                            querying = false;
                            if (pendingItems != null && !pendingItems.isEmpty()) {
                                // Drains the queue into a new list for the listener; imageListener
                                // gets only the first element, which is the ad that arrived first.
                                ArrayList<AdlibNativeItem> items = new ArrayList<>();
                                while (!pendingItems.isEmpty()) {
                                    AdlibNativeItem item = pendingItems.remove();
                                    items.add(item);
                                }
                                if (listener != null) {
                                    listener.onReceiveAd(items);
                                }
                                if (imageListener != null) {
                                    imageListener.onReceiveAd(items.get(0));
                                }
                                pendingItems.clear();
                            }
                            else {
                                // When no ad loaded, both listeners get error code 200.
                                if (listener != null) {
                                    listener.onError(200);
                                }
                                if (imageListener != null) {
                                    imageListener.onError(200);
                                }
                            }
                        }
                    }
                }
            }

            // Counts a failed ad toward adsCount without queuing an item, so a batch in which
            // every ad fails ends in onError(200), not an empty list.
            @Override
            public void onAdFailed() {
                if(!cancelled) {
                    receiveCount++;

                    // 요청한 만큼 받았으면 이벤트를 처리한다.
                    if (receiveCount == adsCount) {
                        // Timeout handler 제거
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacksAndMessages(null);
                            timeoutHandler = null;
                        }

                        LogUtil.getInstance().logDebug(AdlibNativeAdLoader.this.getClass(), "NN : notifyEvent");
                        if (querying) {
                            querying = false;
                            if (pendingItems != null && !pendingItems.isEmpty()) {
                                ArrayList<AdlibNativeItem> items = new ArrayList<>();
                                while (!pendingItems.isEmpty()) {
                                    AdlibNativeItem item = pendingItems.remove();
                                    items.add(item);
                                }
                                if (listener != null) {
                                    listener.onReceiveAd(items);
                                }
                                if (imageListener != null) {
                                    imageListener.onReceiveAd(items.get(0));
                                }
                                pendingItems.clear();
                            }
                            else {
                                if (listener != null) {
                                    listener.onError(200);
                                }
                                if (imageListener != null) {
                                    imageListener.onError(200);
                                }
                            }
                        }
                    }

                }
            }

            // Ends the query at once whatever the counts are. Ads already queued are delivered as
            // a partial list; otherwise the listeners get 200, not the reported errorCode, which
            // is only logged.
            @Override
            public void onError(int errorCode) {
                LogUtil.getInstance().logInfo(getClass(), "NN-onError:" + errorCode);
                if(!cancelled) {
                    // Timeout handler 제거
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacksAndMessages(null);
                        timeoutHandler = null;
                    }

                    LogUtil.getInstance().logDebug(AdlibNativeAdLoader.this.getClass(), "NN : notifyEvent");
                    if (querying) {
                        querying = false;
                        if (pendingItems != null && !pendingItems.isEmpty()) {
                            ArrayList<AdlibNativeItem> items = new ArrayList<>();
                            while (!pendingItems.isEmpty()) {
                                AdlibNativeItem item = pendingItems.remove();
                                items.add(item);
                            }
                            if (listener != null) {
                                listener.onReceiveAd(items);
                            }
                            if (imageListener != null) {
                                imageListener.onReceiveAd(items.get(0));
                            }
                            pendingItems.clear();
                        }
                        else {
                            if (listener != null) {
                                listener.onError(200);
                            }
                            if (imageListener != null) {
                                imageListener.onError(200);
                            }
                        }
                    }
                }
            }

            @Override
            public void cancel() {
                cancelled = true;
            }

        };

        // Installed before request() so that results the request reports synchronously still reach
        // this callback.
        loader.callback = callback;

        // An exception from request() is only logged; the timeout posted below still ends the
        // query, giving error 200 when nothing was queued.
        try {
            loader.request(contentType, adCnt);
        } catch (Exception e) {
            LogUtil.getInstance().logInfoException(getClass(), e);
        }

        // new Handler() binds to the calling thread's Looper, so queryInventory must run on a
        // thread that has one, and the timeout runs there. If the request already completed
        // synchronously, this timer still fires later but finds querying false and only cancels
        // the callback.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cancels the callback first so results arriving from now on are ignored, then
                // delivers whatever ads arrived so far, or error 200 if none did.
                LogUtil.getInstance().logDebug(getClass(), "NN : timoout");
                if(callback != null)
                {
                    callback.cancel();
                }

                // Timeout handler 제거
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    timeoutHandler = null;
                }

                LogUtil.getInstance().logDebug(AdlibNativeAdLoader.this.getClass(), "NN : notifyEvent");
                if (querying) {
                    querying = false;
                    if (pendingItems != null && !pendingItems.isEmpty()) {
                        ArrayList<AdlibNativeItem> items = new ArrayList<>();
                        while (!pendingItems.isEmpty()) {
                            AdlibNativeItem item = pendingItems.remove();
                            items.add(item);
                        }
                        if (listener != null) {
                            listener.onReceiveAd(items);
                        }
                        if (imageListener != null) {
                            imageListener.onReceiveAd(items.get(0));
                        }
                        pendingItems.clear();
                    }
                    else {
                        if (listener != null) {
                            listener.onError(200);
                        }
                        if (imageListener != null) {
                            imageListener.onError(200);
                        }
                    }
                }
            }
        }, timeout*1000);
    }
};
