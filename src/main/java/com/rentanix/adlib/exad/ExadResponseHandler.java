/*
 * Handles the result of one external HTML ad request: what 1 is a failed connection and what 2
 * carries the response text. A result of "0" with count 1 has its ad.adm run through
 * ExadCache.prepareHtml, with the convert flag and the viewport mode, and passed to onAdReceived
 * with the optional bgcolor. Other shapes cache 200, a failure caches 300 and an unparsable body
 * caches 400, and each of these codes is also reported through onStatus. A received ad is not
 * cached.
 */
package com.rentanix.adlib.exad;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

final class ExadResponseHandler extends Handler
{        	            	   

	final ExadCache cache; 
	private final JSONObject request;
    /**
     * Passed as vmode to prepareHtml.
     */
    private final int viewportMode;
    private final String key;

    ExadResponseHandler(ExadCache inCache, JSONObject inRequest, int inViewportMode, String inKey)
    {
        super();
        cache = inCache;
        request = inRequest;
        viewportMode = inViewportMode;
        key = inKey;
    }
    
    @Override
    public final void handleMessage(Message msg)
    {
    	ExadAdListener adListener = null;
    	try { adListener = (ExadAdListener) request.get("adListener"); } catch (JSONException e) {}

        switch(msg.what)
        {
            case 1: // request failed
                LogUtil.getInstance().logDebug(getClass(), "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));
                cache.putEntry(key, 300, -1);
                if(adListener != null) adListener.onStatus(300);
                return; 
                
            case 2: // request completed
                LogUtil.getInstance().logDebug(getClass(), "HTTP Connection : Success");
                String result = (String) msg.obj;
                boolean hasError = false;
                // Stays -1 when result is not "0", so that 200 is cached with the entry's own
                // expiry rather than a response interval.
                int expires = -1;
                try
                {                	                	
                	boolean isConvert = false;
                	
                	JSONObject response = new JSONObject(result);
                    if(response.getString("result").equals("0")) {
                    	JSONObject data = response.getJSONObject("data");
                    	// A missing interval throws, and the response is cached as 400.
                    	expires = data.getInt("interval");
                    	
                        // Only count 1 is handled; a null or any other count falls through to the
                        // 200 path.
                        if(!data.isNull("count") && (data.getInt("count") == 1)) {
                        	/******************************
                        	 * Common response parsing
                        	 ******************************/
                        	String bgcolor = null;

	                    	// Both convert and bgcolor are optional; missing or other values leave
	                    	// isConvert false and bgcolor null.
	                    	try {
		                    	if(data.getString("convert").equals("Y"))
		                    		isConvert = true;
	                    	}
	                    	catch(Exception e) {}

                        	try {
	                    		bgcolor = data.getJSONObject("ad").getString("bgcolor");
	                    	}
	                    	catch(Exception e2) {}
	                    	
                        	/********************
                        	 * Text response
                        	 ********************/	                    	
                        	try {
	                    		// A missing ad or adm, or an exception thrown by the listener,
	                    		// ends here as 200 rather than 400.
	                    		String adm = cache.prepareHtml(data.getJSONObject("ad").getString("adm"), isConvert, viewportMode);
	                    		
	                    		if(adListener != null) adListener.onAdReceived(adm, bgcolor);
                        	}
                        	catch(Exception e2) {
                            	hasError = true;
                            }
                        }
                        else {
                        	hasError = true;
                        }
                    }
                    else {
                    	hasError = true;
                    }

                    // With result "0", interval 30 and count 2, this stores a 200 entry with
                    // expirySeconds 30.
                    if(hasError) {
                    	cache.putEntry(key, 200, expires);
                    	if(adListener != null) adListener.onStatus(200);
                    }
                }
                catch(Exception e)
                {
                    LogUtil.getInstance().logError(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
                    cache.putEntry(key, 400, -1);
                    if(adListener != null) adListener.onStatus(400);
                }
                return; 
                
            default:
                return;
        }
    }
}
