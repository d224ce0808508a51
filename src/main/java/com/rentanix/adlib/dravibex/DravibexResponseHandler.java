/*
 * Receives the outcome of one 3D ad HTTP request as an Android Handler message: what 1 is a
 * failure and what 2 carries the response body. A failure caches 300 under the request key and
 * reports it. A body with result "0", an interval and at least one ad has one ad passed to
 * DravibexCache.parseContents, with the request's prod as the type. An empty ad list or a non-zero
 * result reports 200, and any parse or parseContents exception caches and reports 400.
 */
package com.rentanix.adlib.dravibex;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.util.LogUtil;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DravibexResponseHandler extends Handler
{
	/**
	 * The same cache instance the loader checked, so putEntry writes into the table the next
	 * loadAd reads.
	 */
	final DravibexCache cache;
	private final JSONObject request;
    /**
     * Computed by the loader from the full request URL.
     */
    private final String key;

    DravibexResponseHandler(DravibexCache inCache, JSONObject inRequest, String inKey)
    {
        super();
        cache = inCache;
        request = inRequest;
        key = inKey;
    }

    @Override
    public final void handleMessage(Message msg)
    {
    	DravibexAdListener adListener = null;
    	// If the request has no adListener, it stays null and every status call below is skipped.
    	try { adListener = (DravibexAdListener) request.get("adListener"); } catch (JSONException e) {}

        switch(msg.what)
        {
            case 1: // request failed
                LogUtil.getInstance().logError(getClass(), "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));
                // Caching the 300 makes DravibexLoader hold back repeat requests for the current
                // retry interval.
                cache.putEntry(key, 300);
                if(adListener != null) adListener.onStatus(300);
                return;

            case 2: // request completed
                LogUtil.getInstance().logDebug(getClass(), "HTTP Connection : Success");
                String result = (String) msg.obj;
                boolean hasError = false;
                try
                {
                	JSONObject response = new JSONObject(result);
                    if(response.getString("result").equals("0")) {
                    	JSONObject data = response.getJSONObject("data");
                    	// fails the parse when the interval is missing
                    	data.getInt("interval");

                    	boolean isDemo = false;
                    	if(!request.isNull("isDemo") && request.getBoolean("isDemo"))
                    		isDemo = true;
                    	int prod = request.getInt("prod");

                    	JSONArray ads = data.getJSONArray("ads");
                    	// A success with no ads is reported but not cached, so the next loadAd for
                    	// the same key goes to the network again.
                    	if(ads != null && ads.length() != 0) {
                    		// the demo source picks a random ad
                    		int index = 0;
                    		if(isDemo)
                    			index = new Random().nextInt(ads.length());
                    		JSONObject ad = ads.getJSONObject(index);
                    		// The product id is the value resolvePath uses to choose the content
                    		// folder.
                    		cache.parseContents(ad, adListener, prod);
                    	}
                    	else {
                    		hasError = true;
                    	}
                    }
                    else {
                    	hasError = true;
                    }

                    if(hasError && adListener != null)
                    	adListener.onStatus(200);
                }
                catch(Exception e)
                {
                    LogUtil.getInstance().logError(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
                    // A cached 400 is replayed by DravibexLoader until the entry's expirySeconds
                    // have passed.
                    cache.putEntry(key, 400);
                    if(adListener != null) adListener.onStatus(400);
                }
                return;

            default:
                return;
        }
    }
}
