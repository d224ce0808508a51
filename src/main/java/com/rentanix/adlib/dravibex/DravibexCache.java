/*
 * Holds the shared state behind 3D ad loading. It is a lazily created singleton whose entries
 * table caches result codes per request key, with static helpers that map a content URL to a local
 * pak path under the engine's external directory. A response handler calls parseContents, which
 * either hands a local pak whose size matches the server length to the listener, or reports a
 * status and starts a download. putEntry records the codes that DravibexLoader checks before going
 * to the network. checkEngine and deleteOldResources manage the engine file and a weekly content
 * cleanup, and release empties both tables and drops the singleton.
 */
package com.rentanix.adlib.dravibex;

import android.content.Context;

import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdPlatformConstants;
import com.rentanix.adlib.platform.EngineInfo;
import com.rentanix.adlib.dravibex.util.TriDEngineManager;
import com.rentanix.adlib.util.FileDownloader;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

public final class DravibexCache {
    /**
     * Assigned by each DravibexLoader constructor, so it holds the most recent loader's context;
     * parseContents passes it to the engine availability check.
     */
    Context context = null;
       
    private static DravibexCache instance = null;
	/**
	 * Created on the first call; after release sets instance to null, the next call builds a new
	 * instance with empty tables.
	 */
	public static DravibexCache getInstance() {
		if(instance == null)
			instance = new DravibexCache();
		return instance;
	}

	private Hashtable<String, String> pathMap = new Hashtable<String, String>();
    /**
     * Keyed by the request key DravibexLoader derives from the full query URL; each value records
     * the last result code, when it was stored and its retry position.
     */
    Hashtable<String, DravibexCacheEntry> entries = new Hashtable<String, DravibexCacheEntry>();

	public final void release() {
		if(entries != null) {
			entries.clear();
			entries = null;
		}
		if(pathMap != null) {
			pathMap.clear();
			pathMap = null;
		}
		instance = null;
	}
    
    /**
     * Keeps the text of the last path segment before its first underscore, or before .pak when no
     * underscore sits past index 0: .../abc_main.json gives abc and .../abc.pak gives abc. A
     * segment with neither makes indexOf return -1, so substring throws and the result is an empty
     * string; a null path also gives an empty string.
     */
    private static String extractPackName(String path) {
    	String packName = "";
    	try {
  		  	String temp = path.substring(path.lastIndexOf("/") + 1);;
  		  	if(temp.indexOf("_") > 0)
  		  		temp = temp.substring(0, temp.indexOf("_")); //packpath
  		  	else
  		  		temp = temp.substring(0, temp.indexOf(".pak"));

  		  	packName = temp;
    	}
    	catch(Exception e) {}
    	return packName;
    }
    
    /**
     * Keeps the part of the last segment after its first underscore, or the whole segment when no
     * underscore sits past index 0: abc_main.json gives main.json, and abc.pak gives abc.pak.
     */
    private static String extractResourceName(String path) {
    	String resourceName = "";
    	try {
  		  	String temp = path.substring(path.lastIndexOf("/") + 1);;	
  		  	if(temp.indexOf("_") > 0)
  		  		temp = temp.substring(temp.indexOf("_") + 1); //file name

  		  	resourceName = temp;
    	}
    	catch(Exception e) {}
    	return resourceName;
    }
    
    /**
     * Rejecting . and .. stops either name from pointing at the current or the parent directory.
     */
    private static boolean isDotSegment(String name) {
    	return name.equals(".") || name.equals("..");
    }
    
    /**
     * Builds root/pack/resource, where the folder under externalDir follows the type: 1 or 5 is
     * banner, 2 or 6 inters, 100 icon, 7 intro, 8 section and 9 virtual. For .../abc_main.json
     * with type 1 this gives externalDir/banner/abc/main.json. For any other type rootPath stays
     * empty and the result is /abc/main.json. An empty or dot-segment name gives an empty string.
     */
    static String resolvePath(String url, int type) {
    	String path = "";
    	String rootPath = "";
    	String packName = extractPackName(url);
    	String resourceName = extractResourceName(url);

    	try {
        	if(type == 1 || type == 5) {
        		rootPath = TriDEngineManager.externalDir + "/banner";
        	}
        	else if(type == 2 || type == 6) {
        		rootPath = TriDEngineManager.externalDir + "/inters";
        	}
        	else if(type == 100) {
        		rootPath = TriDEngineManager.externalDir + "/icon";
        	}
        	else if(type == 7) {
        		rootPath = TriDEngineManager.externalDir + "/intro";
        	}
        	else if(type == 8) {
        		rootPath = TriDEngineManager.externalDir + "/section";
        	}
        	else if(type == 9) {
        		rootPath = TriDEngineManager.externalDir + "/virtual";
        	}

    		if(packName != null && !packName.equals("") && resourceName != null && !resourceName.equals("")
    				&& !isDotSegment(packName) && !isDotSegment(resourceName))
    			path = rootPath + "/" + packName + "/" + resourceName;
    	}
        catch(Exception e) {}
    			
    	return path;
    }

    /**
     * Starts an async engine download when the local file is missing or its size differs from a
     * positive server length. Nothing happens when both dravibex flags are 0 or a required engine
     * check fails.
     */
    public final void checkEngine(Context context) {
    	try {
            EngineInfo engine = AdPlatform.getInstance().engineInfo;
            LogUtil.getInstance().logDebug(getClass(), "setDravibexSource - engine path ::: " + engine.getEnginePath());
            LogUtil.getInstance().logDebug(getClass(), "setDravibexSource - engine version ::: " + engine.getEngineVersion());
            LogUtil.getInstance().logDebug(getClass(), "setDravibexSource - engine length ::: " + engine.getEngineLength());
            if (engine.getDravibexFlagA()==0 &&   engine.getDravibexFlagB()==0){
                LogUtil.getInstance().logDebugIfDebug(getClass(), "The 3D advertising of Adlib is disable!");
                return;
            }
            
            boolean isCheckEngine = AdPlatform.getInstance().engineInfo.isEngineCheckRequired();
            // When the platform requires an engine check, nothing is downloaded unless
            // isEngineAvailable confirms the engine for this context.
            if(isCheckEngine && !AdPlatform.getInstance().isEngineAvailable(context)) return;
            
            String enginePath = engine.getEnginePath();
            File enginePathFile = new File(enginePath);
            if (enginePathFile.exists()) {
                long localenginePathFileLength = enginePathFile.length();
                long serverengineLength = engine.getEngineLength();
                if(serverengineLength > 0 && localenginePathFileLength != serverengineLength) {
                    new FileDownloader().downloadEngineAsync(context);
                }
            }
            else {
                new FileDownloader().downloadEngineAsync(context);
            }

    	}
    	catch(Exception e) { LogUtil.getInstance().logInfoException(getClass(), e); }
    }
    
    /**
     * Returns everything after the last slash; with no slash, lastIndexOf gives -1, so the whole
     * string comes back. A null input returns an empty string.
     */
    public static String fileName(String s) {
    	try {
    		return s.substring(s.lastIndexOf("/") + 1, s.length());
    	}
    	catch(Exception e) {
    		return "";
    	}
    }
    
    /**
     * Cuts the last segment at its first dot, drops the first four characters and parses the rest:
     * .../trid12.pak gives 12. No dot, four or fewer characters before the dot, or non-digits make
     * it return 0.
     */
    public static int parseVersion(String s) {
    	try {
    		s = s.substring(s.lastIndexOf("/") + 1);
    		return Integer.parseInt(s.substring(0, s.indexOf(".")).substring(4));
    	}
    	catch(Exception e) {}
    	
    	return 0;
    }

    /**
     * Treats the stored long preference as the time of the last cleanup. A stored 0 (first run)
     * records now and deletes at once. Later calls delete and reset the stamp only after 604800000
     * ms have passed, so a stamp set six days ago leaves content in place.
     */
    public final void deleteOldResources(Context context) {
    	long currentTime = new Date().getTime();  
    	long deleteTime = AdPlatform.getInstance().getLongPref(context, "3D_resouce_delete_date");
    	if(deleteTime == 0) {
        	LogUtil.getInstance().logDebug(getClass(), "Dravibex deleteResource : " + deleteTime);
    		AdPlatform.getInstance().putLongPref(context, "3D_resouce_delete_date", currentTime);

    		TriDEngineManager.deleteTridContents(context);
    	}
    	else {
        	if (currentTime - deleteTime >= 604800000) { //1week
        		AdPlatform.getInstance().putLongPref(context, "3D_resouce_delete_date", currentTime);
            	LogUtil.getInstance().logDebug(getClass(), "Dravibex deleteResource : " + deleteTime);

        		TriDEngineManager.deleteTridContents(context);
        	}
    	}
    }

    /**
     * Compares the local pak for contents.main with contents.length. A present file whose size
     * matches, or any present file when length is 0 or less, goes to onAdReceived as pak_path,
     * length and the ad. A size mismatch reports 200 and a missing file reports 501; both then
     * start a download. A missing contents, length or main key throws to the caller.
     */
    void parseContents(JSONObject ad, DravibexAdListener adListener, int type) throws Exception {
    	JSONObject contents = ad.getJSONObject("contents");
    	long serverPakSize = contents.getInt("length");
    	String url = contents.getString("main");
    	String path = resolvePath(url, type);
    	LogUtil.getInstance().logDebug(getClass(), "[parseContents] url:" + url + ", path:" + path + " ->  serverPakSize : " + serverPakSize);

    	if(path != null && !path.equals("")) {
    		File pakFile = new File(path);
    		if(pakFile.exists()) {
    			long localPakSize = pakFile.length();
    			LogUtil.getInstance().logDebug(getClass(), "[parseContents] path:" + path + " ->  localPakSize : " + localPakSize + ", serverPakSize : " + serverPakSize);
    			if(serverPakSize > 0 && localPakSize != serverPakSize) {
    				// outdated local pak: report no ad and fetch it again
    				if(adListener != null) adListener.onStatus(200);
    				// The download is skipped only when an engine check is required and the engine
    				// is not available.
    				if(!AdPlatform.getInstance().engineInfo.isEngineCheckRequired() || AdPlatform.getInstance().isEngineAvailable(context))
    					new FileDownloader().downloadFile(url, path);
    			}
    			else {
    				JSONObject result = new JSONObject();
    				result.put("pak_path", path);
    				result.put("length", serverPakSize);
    				result.put("ad", ad);
    				if(adListener != null) adListener.onAdReceived(result);
    			}
    		}
    		else {
    			if(adListener != null) adListener.onStatus(501);
    			if(!AdPlatform.getInstance().engineInfo.isEngineCheckRequired() || AdPlatform.getInstance().isEngineAvailable(context))
    				new FileDownloader().downloadFile(url, path);
    		}
    		return;
    	}

    	// Reached when resolvePath returned empty, for example when the last URL segment has
    	// neither an underscore past index 0 nor .pak.
    	if(adListener != null) adListener.onStatus(200);
    }

    /**
     * Replaces any entry for the key with a fresh one stamped now, with no custom expiry and no
     * data. For 300 the retry index moves one past the previous entry's index and wraps to 0 after
     * the last NETWORK_INTERVAL slot; with three intervals, repeated failures go 1, 2, 0. A
     * handler still holding a released instance finds entries null, and the exception is
     * swallowed.
     */
    void putEntry(String key, int resultCode) {
    	try {
    		DravibexCacheEntry entry = new DravibexCacheEntry();
    		entry.useCustomExpiry = false;
    		entry.resultCode = resultCode;
    		entry.data = null;
    		entry.time = new Date();

    		// network errors step through the retry intervals
    		if(resultCode == 300) {
    			DravibexCacheEntry old = entries.get(key);
    			if(old != null) {
    				if(old.retryIndex < AdPlatformConstants.NETWORK_INTERVAL.length - 1)
    					entry.retryIndex = old.retryIndex + 1;
    				else
    					entry.retryIndex = 0;
    			}
    		}

    		entries.put(key, entry);
    	}
    	catch(Exception e) {}
    }
}
