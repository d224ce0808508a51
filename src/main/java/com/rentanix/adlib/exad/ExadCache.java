/*
 * Keeps a process-wide singleton for external HTML ads. Its entries table caches result codes per
 * request key, written by ExadResponseHandler through putEntry. prepareHtml turns received ad
 * markup into a page with no-cache headers, optional viewport handling and a zero-margin style.
 * release clears the entries and the pending queue and drops the singleton.
 */
package com.rentanix.adlib.exad;

import android.content.Context;

import com.rentanix.adlib.jsoup.nodes.e;
import com.rentanix.adlib.platform.AdPlatformConstants;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public final class ExadCache {
    Context context = null;
    
	private static ExadCache instance = null;
	public static ExadCache getInstance() {
		if(instance == null)
			instance = new ExadCache();
		return instance;
	}
	
    Hashtable<String, ExadCacheEntry> entries = new Hashtable<String, ExadCacheEntry>();

	private Queue<JSONObject> pendingRequests = new LinkedList<JSONObject>();
	
	public boolean enabled = true;

	public final void release() {
		if(entries != null) {
			entries.clear();
			entries = null; 
		}
		if(pendingRequests != null) {
			pendingRequests.clear();
			pendingRequests = null;
		}
		instance = null;
	}
	
    /**
     * Unlike the 3D cache, this takes an expiry: a positive expires value is stored as
     * expirySeconds (an interval of 60 stores 60), while 0 or less, as the handlers' -1, keeps the
     * value the new entry starts with. For 300, the retry index steps and wraps over
     * NETWORK_INTERVAL.
     */
    void putEntry(String key, int resultCode, int expires) {
    	try {
            // After release, a handler that still holds this instance gets a fresh table here, and
            // its writes stay in this released instance.
            if(entries == null)
            	entries = new Hashtable<String, ExadCacheEntry>();
            
            ExadCacheEntry entry = new ExadCacheEntry();
            entry.useCustomExpiry = false;
            entry.resultCode = resultCode;
            entry.data = null;
            entry.time = new Date();
            if(expires > 0)
            	entry.expirySeconds = expires;
            
            // network errors step through the retry intervals
            if(resultCode == 300) {
            	ExadCacheEntry old = entries.get(key);
            	if(old != null) {
                    if(old.retryIndex < AdPlatformConstants.NETWORK_INTERVAL.length - 1)
                    	entry.retryIndex = old.retryIndex + 1;
                    else
                    	entry.retryIndex = 0;
            	}
            }
            
            entries.put(key, entry);
    	}
    	catch(Exception e) { LogUtil.getInstance().logInfoException(getClass(), e); }
    }

    /**
	 * @param html str
	 * @param convert Boolean
	 * @return changed html str
	 */
    public final String prepareHtml(String html, boolean convert, int vmode) {
		// When convert is set, the markup is returned unchanged. Otherwise vmode 1 adds a viewport
		// tag, vmode 2 also adds a scaling script, and any other value adds neither.
		if(convert)
			return html;
		
		com.rentanix.adlib.jsoup.parser.b parse = new com.rentanix.adlib.jsoup.parser.b();
		e doc = parse.a(html, "", com.rentanix.adlib.jsoup.parser.e.b());
		String head = "";
		com.rentanix.adlib.jsoup.select.c contentType = doc.a("head", doc).a("meta[http-equiv=Content-Type]");
		com.rentanix.adlib.jsoup.select.c meta_charset = doc.a("head", doc).a("meta[charset]");
        // The UTF-8 content-type tag is added only when neither a Content-Type http-equiv meta nor
        // a charset meta is matched.
        if ((contentType.isEmpty()) && (meta_charset.isEmpty())){
            head += "<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />";
        }
        
        
		// Each no-cache tag is added only when its selector matches nothing, so tags the ad
		// already declares are not duplicated.
		if(doc.b().a("meta[http-equiv=Cache-Control]").isEmpty()) {
			head += "<meta http-equiv='Cache-Control' content='no-cache, no-store, must-revalidate'>";
		}
		if(doc.b().a("meta[http-equiv=Pragma]").isEmpty()) {
			head += "<meta http-equiv='Pragma' content='no-cache'>";
		}
		if(doc.b().a("meta[http-equiv=Expires]").isEmpty()) {
			head += "<meta http-equiv='Expires' content='-1'>";
		}
		
		if(vmode == 1) {
			head += "<meta name='viewport' content='width=device-width, initial-scale=1'>";
		}
		else if(vmode == 2) {
			head += "<meta name='viewport' content='width=device-width, initial-scale=1'>";
			// On load the body is zoomed to window width over content width: a 640 px wide body in
			// a 320 px window gets zoom 0.5.
			String jsFn = "function customScaleThisScreen() { " +
					"var contentWidth = document.body.scrollWidth, " +
					"windowWidth = window.innerWidth, " +
					"newScale = windowWidth / contentWidth; " +
					"document.body.style.zoom = newScale; " +
				"} ";
			
			jsFn += "window.onload=customScaleThisScreen;";
			head += "<script>" + jsFn + "</script>";
		}
	    
	    // Added for every vmode: zero margin and padding, centered text, and hidden overflow in
	    // both directions.
	    head += "<style> *,body{margin:0;padding:0;} body{text-align:center;overflow-x:hidden; overflow-y:hidden;} </style>";
	    doc.b().b(head);

	    LogUtil.getInstance().logInfo(getClass(), "html:" + doc.j());
		
		return doc.j();
	}
}
