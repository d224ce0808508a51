/*
 * Keeps one shared ad SDK state object: the device identifier, user agent, carrier name, the
 * parsed ad configuration, and the first and last registered managers. On the first registration,
 * addManager calls initialize, which starts the background identifier lookup, reads the user agent
 * and sets up the global ImageLoader. For configuration, loadMediaConfig restores the cached JSON
 * from SharedPreferences through setCacheConfig and calls requestConfig only when the cached copy
 * is older than its stored interval; requestConfig posts the getCommonParams query and saves the
 * reply. Preference entries are keyed "key|mediaKey" for per-media values and by key alone for
 * common ones. The start and end dialog and interstitial methods act only for the first manager.
 */
package com.rentanix.adlib.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.AdlibUDID;
import com.rentanix.adlib.AdlibUUID;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.rentanix.adlib.dlg.AdlibDialogManager;
import com.rentanix.adlib.exad.AdlibExShared;
import com.rentanix.adlib.platform.interstitial.AdlibAdInterstitialRequest;
import com.rentanix.adlib.util.HttpUtil;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the main thread and the background task in generateAsyncGAID write to these fields; that
 * task writes udid.
 */
@SuppressLint("NewApi")
public class AdlibAdPlatform {
	/**
	 * destroy() sets this back to null, so the next getInstance builds a new object with default
	 * fields and an empty config.
	 */
	private static AdlibAdPlatform instance = null;
	/**
	 * Comes from the saved "gaid" preference in addManager, or from the background task (the
	 * advertising ID, else a random UUID); while null, getCommonParams leaves out the "udid"
	 * parameter.
	 */
	private String udid = null;

	/**
	 * Set at most once by initialize and sent as the "agent" parameter.
	 */
	private String userAgent = null;

	/**
	 * Network operator name read in initialize, sent as "tm".
	 */
	private String operationName = null;

	/**
	 * Language code, read again on each getCommonParams call that has a context; if that read
	 * fails, the last value is kept.
	 */
	private String lc = null;

	/**
	 * Package name, captured the first time getCommonParams gets a non-null context.
	 */
	private String bn = null;
	
	
	/**
	 * generateAsyncGAID sets this before its background lookup finishes, so true means the lookup
	 * has started, not that udid is set.
	 */
	private boolean isInitializedUdid = false;

	/**
	 * One handler per string key; putting a key again replaces the earlier handler.
	 */
	private HashMap<String,Handler> interstitialHandlerHash = new HashMap<String, Handler>();
	

	/**
	 * Only this manager may show start and end dialogs or interstitials; removeManager clears it,
	 * and the next addManager then becomes first and runs initialize again.
	 */
	private AdlibManagerCore mFirstAdManager = null;

	/**
	 * The most recently added manager; removeManager never clears it.
	 */
	private AdlibManagerCore mLastAdManager = null;

	/**
	 * Reset to true whenever a new first manager is set, and cleared when the delayed start
	 * interstitial request runs.
	 */
	private boolean isShowFirstInters = true;
	
	
	/**
	 * setCacheConfig replaces the whole object; a null xcommon means no configuration has been
	 * applied yet.
	 */
	private AdlibAdConfig adConfig = new AdlibAdConfig();

	private String gwUrl = null;
	
	
	/**
	 * Builds the instance on the first call and again after destroy() has cleared it; there is no
	 * locking.
	 */
	public static AdlibAdPlatform getInstance() {
		if(instance == null) {
			instance = new AdlibAdPlatform();
		}
		return instance;
	}

	/**
	 * The saved advertising ID overwrites udid on every call, so an identifier is ready before the
	 * background lookup in generateAsyncGAID finishes. Example: add A gives first=A, last=A and
	 * runs initialize; add B gives last=B; remove A clears first; add C makes C first and runs
	 * initialize again.
	 */
	public void addManager(AdlibManagerCore manager, Context ctx) {
        String gaid = getCommonConfig(ctx, "gaid");
        if(gaid != null && !gaid.equals("")) {
            udid = gaid;
        }

		mLastAdManager = manager;

		if(mFirstAdManager == null) {
			mFirstAdManager = manager;
			isShowFirstInters = true;
			
			initialize(ctx);
		}
	}
	
	/**
	 * Compares by reference and clears only the first slot; the last-manager reference stays.
	 */
	public void removeManager(AdlibManagerCore manager) {
		if(mFirstAdManager != null && mFirstAdManager == manager) {
			mFirstAdManager = null;
		}
	}
	
	
	
	public String getUDID() {
		return udid;
	}

	
	public String getUserAgent() {
		return userAgent;
	}
	
	/**
	 * Reads the "config_initialized|key" flag, which setCacheConfig sets to true after every call,
	 * even when parsing failed.
	 */
	public boolean isInitializedConfig(Context ctx, String key) {
		return getMediaConfigBoolean(ctx, "config_initialized", key);
	}
	
	public boolean isInitializedUdid() {
		return isInitializedUdid;
	}
	
	/**
	 * Builds the query shared by config requests, in a fixed order: udid, ver, agent, cc, ty=A,
	 * mo, br, os, bn, tm. udid, agent, cc, bn and tm are added only when they are non-null. The
	 * builder encodes values when the URI is built.
	 */
	public Uri.Builder getCommonParams(Context ctx) {
		Uri.Builder builder = new Uri.Builder();

		if(udid != null) { 
		  builder.appendQueryParameter("udid", udid);
		}
        builder.appendQueryParameter("ver", AdlibConfig.getInstance().getAdlibSDKVersion());
		
		if(userAgent != null) {
		  builder.appendQueryParameter("agent", userAgent);
		}
		
        // A failure reading the locale or package is ignored, so cc and bn fall back to the values
        // kept from earlier calls, or are left out.
        try {
			if(ctx != null) {
				Locale locale = ctx.getResources().getConfiguration().locale;
				lc = locale.getLanguage();
				
				if(bn == null) {
					bn = ctx.getPackageName();
				}
			}
        }
        catch(Exception e) { }
		
		if(lc != null) {
  		  builder.appendQueryParameter("cc", lc);
		}
		
		builder.appendQueryParameter("ty", "A");
		
		builder.appendQueryParameter("mo", Build.MODEL);
		builder.appendQueryParameter("br", Build.BRAND);
		
		builder.appendQueryParameter("os", Build.VERSION.RELEASE);
		
		if(bn != null) {
		  builder.appendQueryParameter("bn", bn);
		}

		if(operationName != null) {
		  builder.appendQueryParameter("tm", operationName);
		}
		
		return builder;
	}
	
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset, or null if MD5 is unavailable.
	 */
	public String getMD5 (String in) {
		String MD5 = new String();
		
		// 1. create a message digest string generator.
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");

			// 2. add the data
			messageDigest.update(in.getBytes());

			// 3. create a message digest
			byte[] byteData = messageDigest.digest();

			// 4. set the data of the digest into the string buffer.
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<byteData.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
				// byte 0x0A gives "10a" and then "0a", which keeps the leading zero.
				sb.append(Integer.toString((byteData[i]&0xff) + 0x100, 16).substring(1));
			}
			
			MD5 = sb.toString();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			MD5 = null;
		}
		
		return MD5;
	}
	
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 3 dp at density 1.5 gives 4.5 +
	 * 0.5 = 5.
	 */
	public int dpToPx(Context ctx, int dip) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}
	

    /**
     * Truncates toward zero with no rounding: 5 px at density 1.5 gives 3.33, so 3.
     */
    public int pxToDp(Context ctx, int px) {
        Float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (px / scale);
    }
    

	/**
	 * Under the app's internal files directory; initialize adds "/image" for the disk image cache.
	 */
	public String getCacheDir(Context ctx) {
		return ctx.getFilesDir().getAbsolutePath() + "/com.adlibr";
	}
	
	/**
	 * Destroys every child except newView and shows newView only if it is already a child. The
	 * return value says whether it was, so on false the caller still has to add it.
	 */
	public boolean showViewAndRemoveAll(View newView, ViewGroup vg) {
		int cnt = vg.getChildCount();
		View childView;
		ArrayList<View> removeList = new ArrayList<View>();
		boolean isExistView = false;
		
		// Children are first copied into a list, because destroyView removes each view from its
		// parent and would shift the indexes during this loop.
		for(int i=0; i<cnt; i++) {
			childView = vg.getChildAt(i);
			if(childView != null) {
				if(childView != newView) {
					removeList.add(childView);
				}
				else {
					isExistView = true;
				}
			}
		}
		
		for(int i=0; i<removeList.size(); i++) {
			destroyView(removeList.get(i));
		}
		removeList.clear();
		removeList = null;
		
		if(isExistView) {
			newView.setVisibility(View.VISIBLE);
		}
		
		return isExistView;
	}
	
	
	/**
	 * Same copy-then-destroy approach as showViewAndRemoveAll, but every child goes; exceptions
	 * are ignored.
	 */
	public void destroyChildView(ViewGroup vg) {
		LogUtil.getInstance().privateLog(getClass(), "=============destroyChildView==============");
		
		try {
			int cnt = vg.getChildCount();
			View childView;
			ArrayList<View> removeList = new ArrayList<View>();
			
			for(int i=0; i<cnt; i++) {
				childView = vg.getChildAt(i);
				if(childView != null) {
					removeList.add(childView);
				}
			}
			
			for(int i=0; i<removeList.size(); i++) {
				destroyView(removeList.get(i));
			}
			removeList.clear();
			removeList = null;
		}
		catch(Exception e) {
			
		}
	}

	
	/**
	 * Hides the view, detaches it from its parent, then calls a public no-argument destroy() if
	 * the view's class has one.
	 */
	public void destroyView(View v) {
		LogUtil.getInstance().privateInfoLog(getClass(), "destroyView:" + v);
		
		try {
			if(v != null) {
				v.setVisibility(View.GONE);
				
				ViewGroup vg = (ViewGroup)v.getParent();
				if(vg != null) {
					vg.removeView(v);
				}
				
				// call destroy() reflectively if the view provides one (e.g. WebView)
				try {
					// getMethod throws NoSuchMethodException for views without destroy(), and the
					// empty catch lets those views pass.
					Method method = v.getClass().getMethod("destroy");
					method.invoke(v);
				} catch (Exception e) {
			         
				}
				
				v = null;
			}			
		}
		catch(Exception e) {}
	}


	/**
	 * If no config is applied yet, restores the cached one for mediaKey first, then opens clickUrl
	 * as it is. Returns true only if startActivity did not throw; no matching activity, or a null
	 * mediaKey, gives false.
	 */
	public boolean gotoBrowser(Context ctx, String clickUrl, String mediaKey, int type, int prod, int svc) {
		boolean result = false;
		
		try {
			String url = clickUrl;
			
			if(adConfig.xcommon == null) {
				String configData = "";
				if(!mediaKey.equals("")) {
					configData = getMediaConfig(ctx, "config_data", mediaKey);
				}
				if(!configData.equals("")) {
					try {
						JSONObject job = new JSONObject(configData);
						AdlibAdPlatform.getInstance().setCacheConfig(ctx, job, mediaKey, null);
					}
					catch(JSONException e) { }
				}
			}
			
			Uri uri = Uri.parse(url);
			Intent intent = new Intent();
			// NEW_TASK lets the intent start from a non-Activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			ctx.startActivity(intent);

			result = true;
		}
		catch(Exception e) {
			
		}

		return result;
		
	}

	/**
	 * When a click_url is configured, wraps clickUrl in a redirect of the form
	 * click_url?key=…&…&landing=<encoded clickUrl>; otherwise returns clickUrl unchanged. An
	 * exception also returns clickUrl, because url holds it before any step that can fail.
	 */
	public String getLandingUrl(Context ctx, String clickUrl, String mediaKey, int type, int prod, int svc) {
		String url = "";
		
		try {
			url = clickUrl;
			
			if(adConfig.xcommon == null) {
				String configData = "";
				if(!mediaKey.equals("")) {
					configData = getMediaConfig(ctx, "config_data", mediaKey);
				}
				if(!configData.equals("")) {
					try {
						JSONObject job = new JSONObject(configData);
						AdlibAdPlatform.getInstance().setCacheConfig(ctx, job, mediaKey, null);
					}
					catch(JSONException e) { }
				}
			}			
			
			// Only agent, tm and landing are URL-encoded here; the other values are added raw.
			if(adConfig.click_url != null && !adConfig.click_url.equals("") && mediaKey != null) {
				String paringUrl = adConfig.click_url;
				paringUrl += "?";
				paringUrl += "key=" + mediaKey;
				paringUrl += "&udid=" + udid;
				paringUrl += "&ver=" + AdlibConfig.getInstance().getAdlibSDKVersion();
				if(userAgent != null) {
				  paringUrl += "&agent=" + URLEncoder.encode(userAgent, "utf-8");
				}
				
				Locale locale = ctx.getResources().getConfiguration().locale;
				// This local lc hides the field, so the field is left unchanged here.
				String lc = locale.getLanguage();
				
				paringUrl += "&cc=" + lc;
				paringUrl += "&ty=A";
				paringUrl += "&mo=" + Build.MODEL;
				paringUrl += "&os=" + Build.VERSION.RELEASE;
				paringUrl += "&bn=" + ctx.getPackageName();
				if(operationName != null) {
				  paringUrl += "&tm=" + URLEncoder.encode(operationName, "utf-8");
				}
		
				paringUrl += "&type=" + type;
				paringUrl += "&prod=" + prod;
				paringUrl += "&svc=" + svc;
				
				paringUrl += "&landing=" + URLEncoder.encode(url, "utf-8");
				
				LogUtil.getInstance().privateLog(getClass(), "paringUrl : " + paringUrl);
				url = paringUrl;
			}

		}
		catch(Exception e) {
			
		}

		return url;
		
	}

	
	/**
	 * Casts to Activity, so any other context, or null, throws inside the try and gives 0.
	 */
	public int getDeviceWidthPx(Context ctx) {
		try {
			DisplayMetrics disp = ((Activity) ctx).getResources().getDisplayMetrics();
			return disp.widthPixels;
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	public int getDeviceHeightPx(Context ctx) {
		try {
			DisplayMetrics disp =  ((Activity) ctx).getResources().getDisplayMetrics();
			return disp.heightPixels;
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	/**
	 * True only when an active network exists and isConnected() reports it as connected.
	 */
	public boolean isOnline(Context ctx) {
		try {

			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
			    return true;
			}
			
			return false;
		}
		catch(Exception e) {
			LogUtil.getInstance().privateErrorLog(getClass(), e);
			return false;
		}
	}

	
	/**
	 * True whenever an active network exists, even if it is not connected yet, unlike isOnline.
	 */
	public boolean isNetworkConnected(Context ctx) {
		try {
			ConnectivityManager cm =  (ConnectivityManager)
			ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if(activeNetwork == null) {
				return false;
			}
	
			return true;
		}
		catch(Exception e) {
			LogUtil.getInstance().privateErrorLog(getClass(), e);
			return false;
		}
	}
		
	/**
	 * Runs each time a new first manager registers. The identifier steps run only while
	 * isInitializedUdid is false, which in practice means once per instance; the user agent, image
	 * loader and carrier steps each guard or catch their own failures.
	 */
	public void initialize(Context context) {
		AdlibDialogManager.getInstance().clear();
		
		// udid initialize
        if(!AdlibAdPlatform.getInstance().isInitializedUdid()) {
        	// This sets isInitializedUdid at once, so a later initialize skips clearing cached
        	// data and checking the manifest.
        	AdlibAdPlatform.getInstance().generateAsyncGAID(context);
			
			// 광고 초기화
			AdlibConfig.getInstance().clearCachedData(context);
			
			AdlibConfig.getInstance().checkManifest(context);
        }

		
		// userAgent
		try {
			if(context != null && userAgent == null) {
				// API 17 and later has a static getter; older versions need a throwaway WebView
				// just to read its settings string, and it is destroyed right away.
				if(Build.VERSION.SDK_INT >= 17)
					userAgent = WebSettings.getDefaultUserAgent(context);
				else {
					WebView webview = new WebView(context);
					userAgent = webview.getSettings().getUserAgentString();
					webview.destroy();
					webview = null;
				}
			}	
		}
		catch(Exception e) {
			LogUtil.getInstance().privateErrorLog(getClass(), e);
		}

		
		// ImageLoader
		try {
			// ImageLoader is a global singleton, so it is set up only once; a later initialize or
			// a new instance after destroy() skips this step.
			if(context != null && !ImageLoader.getInstance().isInited()) {
				File cacheFile = null;
				try {
					String cacheDir = getCacheDir(context) + "/image";

					cacheFile = new File(cacheDir);
					if(!cacheFile.exists()) {
						cacheFile.mkdirs();
					}
					// Checked a second time because mkdirs can fail quietly; the library's default
					// cache directory is the fallback.
					if(!cacheFile.exists()) {
						cacheFile = StorageUtils.getCacheDirectory(context);
					}
				}
				catch(Exception e) {
					cacheFile = StorageUtils.getCacheDirectory(context);
				}

			    DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		        .cacheInMemory(true)
		        .cacheOnDisk(true)
		        .build();
				
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				        .defaultDisplayImageOptions(defaultOptions)
				        .diskCache(new UnlimitedDiskCache(cacheFile))
				        .build();
				ImageLoader.getInstance().init(config);
			}
		}
		catch(Exception e) {
			LogUtil.getInstance().privateErrorLog(getClass(), e);
		}
	
		
		try {
			// With a null context or no telephony service this throws and is ignored, so
			// operationName stays as it was and "tm" may be left out.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			operationName = tm.getNetworkOperatorName();
			LogUtil.getInstance().privateLog(getClass(), "getNETWORKCountryIso:" + tm.getNetworkCountryIso());
			LogUtil.getInstance().privateLog(getClass(), "getSimCountryIso:" + tm.getSimCountryIso());
		}
		catch(Exception e) { }
		
	}
	
	
	/**
	 * Resets config and dialog state, destroys AdlibExShared and drops the singleton. Fields such
	 * as udid are lost until addManager reloads the saved advertising ID; ImageLoader stays
	 * initialized.
	 */
	public void destroy() {
		// 광고 초기화
		AdlibConfig.getInstance().initialize();
		
		AdlibDialogManager.getInstance().initialize();
		
		AdlibExShared.getInstance().destroy();
		
		instance = null;		
	}
	
	
	/**
	 * Parses into a new config object and assigns it only if every field parses. A field of the
	 * wrong type, such as a non-integer banner_time, makes getInt throw, leaving adConfig and amc
	 * as they were. Missing keys keep AdlibAdConfig defaults, and config_initialized is set
	 * afterwards whether or not parsing succeeded.
	 */
	public void setCacheConfig(Context ctx, JSONObject jsonData, String mediaKey, AdlibManagerCore amc) {
		AdlibAdConfig tempConfig = new AdlibAdConfig(); 
		try {
			// Current time in milliseconds; requestConfig stores it as config_data_utime for the
			// freshness check in loadMediaConfig.
			tempConfig.updateDate = new Date().getTime();
			
			if(!jsonData.isNull("xcommon")) {
				tempConfig.xcommon = jsonData.getJSONObject("xcommon");
				
				if(!tempConfig.xcommon.isNull("config_url")) {
					tempConfig.config_url = tempConfig.xcommon.getString("config_url");
				}
				if(!tempConfig.xcommon.isNull("click_url")) {
					tempConfig.click_url = tempConfig.xcommon.getString("click_url");
				}
				if(!tempConfig.xcommon.isNull("pkg_url")) {
					tempConfig.pkg_url = tempConfig.xcommon.getString("pkg_url");
				}
				if(!tempConfig.xcommon.isNull("xad_date")) {
					tempConfig.xad_date = tempConfig.xcommon.getString("xad_date");
				}
			}
			if(!jsonData.isNull("xsmart")) {
				tempConfig.xsmart = jsonData.getJSONObject("xsmart");
				
				if(!tempConfig.xsmart.isNull("request_url")) {
					tempConfig.smart_url = tempConfig.xsmart.getString("request_url");
				}
				if(!tempConfig.xsmart.isNull("demo_url")) {
					tempConfig.smart_demo_url = tempConfig.xsmart.getString("demo_url");
				}
				if(!tempConfig.xsmart.isNull("banner_time")) {
					tempConfig.smart_banner_time = tempConfig.xsmart.getInt("banner_time");
				}
				if(!tempConfig.xsmart.isNull("half_time")) {
					tempConfig.smart_half_time = tempConfig.xsmart.getInt("half_time");
				}
			}
			// Only the three integers are kept; the xpreload object itself is not stored.
			if(!jsonData.isNull("xpreload")) {
				JSONObject xpreload = jsonData.getJSONObject("xpreload");
				if(!xpreload.isNull("interval")) {
					tempConfig.preload_interval = xpreload.getInt("interval");
				}
				if(!xpreload.isNull("check")) {
					tempConfig.preload_check = xpreload.getInt("check");
				}
				if(!xpreload.isNull("display")) {
					tempConfig.preload_display = xpreload.getInt("display");
				}
			}
			if(!jsonData.isNull("xschedule")) {
				tempConfig.xschedule = jsonData.getJSONObject("xschedule");
				if(!tempConfig.xschedule.isNull("inters_use")) {
					tempConfig.inters_use = tempConfig.xschedule.getInt("inters_use");
				}
				if(!tempConfig.xschedule.isNull("banner_use")) {
					tempConfig.banner_use = tempConfig.xschedule.getInt("banner_use");
				}
				if(!tempConfig.xschedule.isNull("half_use")) {
					tempConfig.half_use = tempConfig.xschedule.getInt("half_use");
				}
				if(!tempConfig.xschedule.isNull("inters_daily_freq")) {
					// True only for the exact string "Y"; any other value, including "y", gives
					// false.
					tempConfig.inters_daily_freq = tempConfig.xschedule.getString("inters_daily_freq").equals("Y");
				}
				
			}
			
			adConfig = tempConfig;
			
			if(amc != null) {
				amc.setAdConfig(adConfig);
			}
		}
		catch(Exception e) {
			LogUtil.getInstance().privateErrorLog(getClass(), e);
	    } 
		
		setMediaConfigBoolean(ctx, "config_initialized", mediaKey, true);
	}
	
	/**
	 * Sends a POST for mediaKey's configuration. Messages to handler: what=1 is an error (obj is a
	 * String, or null from the outer catch), 2 is success with the raw data string, and 3 asks the
	 * caller to retry. An empty key or a null context returns without any message.
	 */
	public void requestConfig(final Context ctx, final String mediaKey, final AdlibManagerCore amc, final Handler handler, final boolean isRetry) {
		LogUtil.getInstance().privateLog(getClass(), "===========requestConfig : " + mediaKey + ", udid : " + udid + ", isRetry : " + isRetry + "=============");
		
		try {
			if(mediaKey == null || mediaKey.equals("")) {
				// 키가 없으면 처리 하지 않는다
				return;
			}
			if(ctx == null) {
				// 컨텍스트가 없으면 처리 하지 않는다
				return;
			}
			
			Uri.Builder builder = AdlibAdPlatform.getInstance().getCommonParams(ctx);

			// A fixed udid value is sent when no identifier exists yet, so the parameter is always
			// present.
			if(udid == null) {
			  builder.appendQueryParameter("udid", "xxxxxxxxxx");
			}
			
			builder.appendQueryParameter("key", mediaKey);
			
			// config date check
			if(adConfig != null && adConfig.xad_date != null) {
				builder.appendQueryParameter("date", adConfig.xad_date);
			}

			// An empty query reports error 1 and sends no request.
			if(builder.build().getEncodedQuery() == null || builder.build().getEncodedQuery().equals("")) {
				LogUtil.getInstance().privateErrorLog(getClass(), "The config parameter is empty.");
			    if(handler != null) {
			    	handler.sendMessage(Message.obtain(handler, 1, "The config parameter is empty."));
			    }
			    
				return;
			}
			

			
			// handler: 1 = error, 2 = success
	    	Handler oHandler = new Handler(Looper.getMainLooper()) {
	            public void handleMessage(Message message) {
	    			switch (message.what) {
	    			case HttpUtil.DID_ERROR :
	    				LogUtil.getInstance().privateLog(getClass(), "HTTP Connection : Error - " + (message.obj != null ? message.obj.toString() : ""));
	    				
	    			    if(handler != null) {
	    			    	handler.sendMessage(Message.obtain(handler, 1, "HTTP Connection : Error - " + (message.obj != null ? message.obj.toString() : "")));
	    			    }
	    				
	    				break;
	    			case HttpUtil.DID_SUCCEED :
	    				LogUtil.getInstance().privateLog(getClass(), "HTTP Connection : Success");

	    				String result = (String) message.obj;
	    				
	    				try {
	    					JSONObject json = new JSONObject(result);

	    					// Success requires "result" to be the string "0"; anything else is
	    					// reported as error 1 with no retry.
	    					if(json.getString("result").equals("0")) {
	    						if(!json.isNull("data")) {
	    							JSONObject jsonData = json.getJSONObject("data");
	    							
	    							// 콘피그 정보를 세팅한다 
	    							AdlibAdPlatform.this.setCacheConfig(ctx, jsonData, mediaKey, amc);
	    							
	    							// Defaults to 600 when "interval" is missing or not an
	    							// integer; loadMediaConfig later clamps the stored value to
	    							// 1–3600 seconds.
	    							int interval = 600;
	    							try {
	    								interval = jsonData.getInt("interval");
	    							}
	    							catch(Exception e) {
	    								interval = 600;
	    							}

	    							LogUtil.getInstance().privateLog(getClass(), "adConfig.updateDate : " + adConfig.updateDate);
	    							// 콘피그 정보를 저장한다.
	    							AdlibAdPlatform.this.setMediaConfig(ctx, "config_data", mediaKey, json.getString("data"));
	    							AdlibAdPlatform.this.setMediaConfigLong(ctx, "config_data_utime", mediaKey, adConfig.updateDate);
	    							AdlibAdPlatform.this.setMediaConfigLong(ctx, "config_data_interval", mediaKey, interval);
	    							
	    							// Schedule parsing and the success message 2 happen only when
	    							// both amc and handler are present; otherwise the data is
	    							// applied and saved with no notice.
	    							if(amc != null && handler != null) {
		    			    			if(!jsonData.isNull("xschedule")) {
		    			    				amc.parsingSchedule(jsonData.getString("xschedule"));
		    			    			}
			    				    	
		    			    			handler.sendMessage(Message.obtain(handler, 2, json.getString("data")));
	    							}
	    						}
	    						else {
	    			    	    	// A reply without "data" asks for one retry (3) on the first
	    			    	    	// attempt and reports error 1 on the retry.
	    			    	    	if(handler != null && isRetry == false) {
	    			    	    		// retry 호출을 한다
	    			    	    		handler.sendEmptyMessage(3);
	    			    	    	}
	    			    	    	else
	    			    			if(handler != null && isRetry == true) {
	    			    				handler.sendMessage(Message.obtain(handler, 1, "[Receive Data Null]"));
	    			    			}
	    						}
	    					}
	    					else {
		    			    	if(handler != null) {
		    						handler.sendMessage(Message.obtain(handler, 1, "[Receive Data Error]"));
		    					}
	    					}
	    				}
	    				catch(Exception e) {
	    					LogUtil.getInstance().privateErrorLog(getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
	    				
	    					// A parsing failure follows the same retry-once rule as a missing
	    					// "data".
	    					if(handler != null && isRetry == false) {
	    			    		// retry 호출을 한다
	    			    		handler.sendEmptyMessage(3);
	    					}
	    			    	else
	    			    	if(handler != null && isRetry == true) {
	    	    				handler.sendMessage(Message.obtain(handler, 1, "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage()));
	    	    			}
	    				}
	    				break;
	    			}
	            }
	    	};
	    	
	    	// http 연결 
			String url = null;
			// Endpoint order: config_url from the current config, then gwUrl if it is an http or
			// https address, then the built-in CONFIG_URL. A retry skips config_url, so it falls
			// back to gwUrl or the built-in address.
			if(adConfig != null) {
				url  = adConfig.getConfig_url();
			}
			
			if(isRetry) {
				url = null;
			}
			if(url != null && !url.equals("")) {
				new HttpUtil(oHandler).asyncExecute(url, builder, HttpUtil.Method.POST);
			}
			else
			if(gwUrl != null && (gwUrl.startsWith("http://") || gwUrl.startsWith("https://"))) {
				new HttpUtil(oHandler).asyncExecute(gwUrl, builder, HttpUtil.Method.POST);
			}
			else {
				new HttpUtil(oHandler).asyncExecute(AdlibAdConstans.CONFIG_URL, builder, HttpUtil.Method.POST);
			}
		}
		catch(Exception e) {
		    // Sends an empty error message (obj is null), unlike the String messages above.
		    if(handler != null) {
				handler.sendEmptyMessage(1);
		    }
			LogUtil.getInstance().privateErrorLog(getClass(), "[AdlibAdPlatform] e:" + e.toString() + ", msg:" + e.getMessage());
		}
		
	}

	
	public AdlibAdConfig getAdConfig() {
		return adConfig;
	}

	/**
	 * Runs checkUUID on the calling thread, then looks up the advertising ID in an AsyncTask. udid
	 * becomes that ID or, if it is empty, the random UUID. Only a real advertising ID is saved as
	 * "gaid" for addManager to reuse later.
	 */
	public void generateAsyncGAID(Context context) {
		isInitializedUdid = true;
		
		final Context ctx = context;
		
        AdlibUUID.getInstance().checkUUID(context);
        
        String openUdid = AdlibUUID.getInstance().getRandomUUID();
        LogUtil.getInstance().privateLog(getClass(), openUdid);
        
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String gaid = AdlibUDID.getInstance().generateSyncGAID(ctx);
				LogUtil.getInstance().privateLog(getClass(), gaid);

				if(gaid == null || gaid.equals("")) {
		          udid = AdlibUUID.getInstance().getRandomUUID();
				}
				else {
		          udid = gaid;
				}
				
				if(gaid != null && !gaid.equals("")) {
					//udid를 저장합니다.
					AdlibAdPlatform.this.setCommonConfig(ctx, "gaid", gaid);
				}

				return gaid;
			}
        };
        task.execute();
	}
	
    /**
     * Returns the map's values ordered by ascending integer key, not by value. Example: {3:"c",
     * 1:"a", 2:"b"} gives [a, b, c]. A null key makes the TreeMap copy throw.
     */
    public ArrayList<String> sortByValue(HashMap<Integer, String> map) {
        ArrayList<String> keys = new ArrayList<String>();  
        TreeMap<Integer, String> tm = new TreeMap<Integer, String>(map);
        Iterator<Integer> iter = tm.keySet().iterator();
        
        int key;
        String value;
        while (iter.hasNext()) {
            key = iter.next();
            value = map.get(key);
            
            keys.add(value);
        }
        
        return keys;
    }
    

	/**
	 * Stored as "key|mediaKey" in the private preference file; a null context, key or mediaKey is
	 * ignored without a write.
	 */
	public void setMediaConfigBoolean(Context ctx, String key, String mediaKey, boolean value) {
		try {
			if(ctx == null) return;
			if(key == null || mediaKey == null) return;
			
			SharedPreferences prefs = ctx.getSharedPreferences(AdlibAdConstans.PREFERENCE_NAME, 0);
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putBoolean(key + "|" + mediaKey, value);
		    // apply() updates memory at once and writes to disk in the background, so a following
		    // getter already sees the new value.
		    editor.apply();
		}
		catch(Exception e) { LogUtil.getInstance().privateErrorLog(getClass(), e); }
	}
	
	public void setMediaConfigLong(Context ctx, String key, String mediaKey, long value) {
		try {
			if(ctx == null) return;
			if(key == null || mediaKey == null) return;
			
			SharedPreferences prefs = ctx.getSharedPreferences(AdlibAdConstans.PREFERENCE_NAME, 0);
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putLong(key + "|" + mediaKey, value);
		    editor.apply();
		}
		catch(Exception e) { LogUtil.getInstance().privateErrorLog(getClass(), e); }
	}
	
	public void setMediaConfig(Context ctx, String key, String mediaKey, String value) {
		try {
			if(ctx == null) return;
			if(key == null || mediaKey == null) return;
			
			SharedPreferences prefs = ctx.getSharedPreferences(AdlibAdConstans.PREFERENCE_NAME, 0);
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString(key + "|" + mediaKey, value);
		    editor.apply();
		}
		catch(Exception e) { LogUtil.getInstance().privateErrorLog(getClass(), e); }
	}
	
	/**
	 * Common values use the bare key, in the same file as the per-media "key|mediaKey" entries.
	 */
	public void setCommonConfig(Context ctx, String key, String value) {
		try {
			if(ctx == null) return;
			if(key == null) return;
			
			SharedPreferences prefs = ctx.getSharedPreferences(AdlibAdConstans.PREFERENCE_NAME, 0);
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString(key, value);
		    editor.apply();
		}
		catch(Exception e) { LogUtil.getInstance().privateErrorLog(getClass(), e); }
	}

	public void setCommonConfigLong(Context ctx, String key, long value) {
		try {
			if(ctx == null) return;
			if(key == null) return;
			
			SharedPreferences prefs = ctx.getSharedPreferences(AdlibAdConstans.PREFERENCE_NAME, 0);
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putLong(key, value);
		    editor.apply();
		}
		catch(Exception e) { LogUtil.getInstance().privateErrorLog(getClass(), e); }
	}
	
	
	
	/**
	 * Returns "" for a missing entry, null arguments or an error, so callers cannot tell these
	 * cases apart. Reads synchronize on this object, but the setters do not.
	 */
	public String getMediaConfig(Context ctx, String key, String mediaKey) {
		synchronized(this) {
			try {
				if(ctx == null) return "";
				if(key == null || mediaKey == null) return "";
				
				SharedPreferences prefs = ctx.getSharedPreferences(AdlibAdConstans.PREFERENCE_NAME, 0);
			    return prefs.getString(key + "|" + mediaKey, "");
			}
			catch(Exception e) {
				LogUtil.getInstance().privateErrorLog(getClass(), e);
				return "";
			}
		}
	}
	
	/**
	 * 0 stands for missing, null arguments or an error; loadMediaConfig treats an updateTime of 0
	 * as having no timestamp.
	 */
	public long getMediaConfigLong(Context ctx, String key, String mediaKey) {
		synchronized (this) {
			try {
				if(ctx == null) return 0;
				if(key == null || mediaKey == null) return 0;
				
				SharedPreferences prefs = ctx.getSharedPreferences(AdlibAdConstans.PREFERENCE_NAME, 0);
			    
				return prefs.getLong(key + "|" + mediaKey, 0);
			}
			catch(Exception e) {
				LogUtil.getInstance().privateErrorLog(getClass(), e);
				return 0;
			}
		}
	}
	
	/**
	 * false for missing, null arguments or an error, which is also the value before setCacheConfig
	 * has run.
	 */
	public boolean getMediaConfigBoolean(Context ctx, String key, String mediaKey) {
		synchronized (this) {
			try {
				if(ctx == null) return false;
				if(key == null || mediaKey == null) return false;
				
				SharedPreferences prefs = ctx.getSharedPreferences(AdlibAdConstans.PREFERENCE_NAME, 0);
			    
				return prefs.getBoolean(key + "|" + mediaKey, false);
			}
			catch(Exception e) {
				LogUtil.getInstance().privateErrorLog(getClass(), e);
				return false;
			}
		}
	}
	
	public String getCommonConfig(Context ctx, String key) {
		synchronized (this) {
			try {
				if(ctx == null) return "";
				if(key == null) return "";
				
				SharedPreferences prefs = ctx.getSharedPreferences(AdlibAdConstans.PREFERENCE_NAME, 0);
			    return prefs.getString(key, "");
			}
			catch(Exception e) {
				LogUtil.getInstance().privateErrorLog(getClass(), e);
				return "";
			}
		}
	}
	
	public long getCommonConfigLong(Context ctx, String key) {
		synchronized (this) {
			try {
				if(ctx == null) return 0;
				if(key == null) return 0;
				
				SharedPreferences prefs = ctx.getSharedPreferences(AdlibAdConstans.PREFERENCE_NAME, 0);
			    
				return prefs.getLong(key, 0);
			}
			catch(Exception e) {
				LogUtil.getInstance().privateErrorLog(getClass(), e);
				return 0;
			}
		}
	}
	
	
	/**
	 * Applies the cached config and schedule at once, then requests a new copy only if the cache
	 * is missing or stale. A retry request (3) from the first attempt is sent again with isRetry
	 * true and no handler, so the retry's outcome goes to no handler.
	 */
	public void loadMediaConfig(final Context ctx, final String mediaKey, final AdlibManagerCore amc) {
		try {
			if(mediaKey == null || mediaKey.equals("")) return;
			
			String configData = "";
			if(!mediaKey.equals("")) {
				configData = getMediaConfig(ctx, "config_data", mediaKey);
			}
			LogUtil.getInstance().privateLog(getClass(), mediaKey + " - saved config data : " + configData);

			// 저장된 콘피그 정보가 있을 경우 세팅한다
			if(!configData.equals("")) {
				try {
					JSONObject job = new JSONObject(configData);
					AdlibAdPlatform.getInstance().setCacheConfig(ctx, job, mediaKey, amc);
				}
				catch(JSONException e) { }

				// parse the saved schedule
				try {
					// Parsed a second time on its own; a null amc throws here and is ignored, so
					// restoring the config above still counts.
					JSONObject o = new JSONObject(configData);
	    			if(!o.isNull("xschedule")) {
	    				amc.parsingSchedule(o.getString("xschedule"));
	    			}
				}
				catch(Exception e) {}
			}
			
			// Preference에 콘피그 정보가 있으면 업데이트 날짜를 체크한다
			long updateTime = AdlibAdPlatform.getInstance().getMediaConfigLong(ctx, "config_data_utime", mediaKey);
			long interval = AdlibAdPlatform.getInstance().getMediaConfigLong(ctx, "config_data_interval", mediaKey);
			// Clamps the interval to 1–3600 seconds and uses 600 when it is outside that range or
			// missing.
			if(interval <= 0 || interval > 3600) {
				interval = 600;
			}
			
			// Fresh means updated within the last interval. Example: interval 600 and a save 300 s
			// ago give updateTime > now − 600000, so the method returns without a request; a save
			// 700 s ago is stale and leads to a request.
			if(!configData.equals("") && (updateTime > 0)) {
				long baseTime = interval * 1000;
				
				long currentTime = new Date().getTime();
				long checkTime = currentTime - (baseTime);
				
				if(updateTime > checkTime) {
					// 데이터가 유효한 시간이 남았다, 콘피그 데이터를 요청하지 않는다.
					LogUtil.getInstance().privateLog(getClass(), "Already you got config information.");
					return;
				}
				LogUtil.getInstance().privateLog(getClass(), "You need to get config information.");
			}
			
	    	// The no-argument Handler binds to the calling thread's looper; on a thread without
	    	// one the constructor throws and the empty catch ends the method with no request.
	    	Handler oHandler = new Handler() {
	            public void handleMessage(Message message) {
	    			switch (message.what) {
	    			case 3 :
	    		    	AdlibAdPlatform.getInstance().requestConfig(ctx, mediaKey, amc, null, true);
	    				break;
	    			}
	            }
	    	};
	    	
	    	AdlibAdPlatform.getInstance().requestConfig(ctx, mediaKey, amc, oHandler, false);

		}
		catch(Exception e) {

		}
	}

	
	/**
	 * Same flow as the version above, but it reports to the caller: 1 for an empty key or an
	 * exception, 2 with no obj when the cache is fresh, and otherwise whatever requestConfig
	 * sends. This includes 3 on a first failed reply, which the caller must handle to retry.
	 */
	public void loadMediaConfig(final Context ctx, final String mediaKey, final AdlibManagerCore amc, final Handler handler) {
		try {
			if(mediaKey == null || mediaKey.equals("")) {
	            if(handler != null) {
	            	handler.sendMessage(Message.obtain(handler, 1, "The mediaKey is empty."));
	            }
				return;
			}
			
			String configData = "";
			if(!mediaKey.equals("")) {
				configData = getMediaConfig(ctx, "config_data", mediaKey);
			}
			LogUtil.getInstance().privateLog(getClass(), mediaKey + " - saved config data : " + configData);

			// 저장된 콘피그 정보가 있을 경우 세팅한다
			if(!configData.equals("")) {
				try {
					JSONObject job = new JSONObject(configData);
					AdlibAdPlatform.getInstance().setCacheConfig(ctx, job, mediaKey, amc);
				}
				catch(JSONException e) { }

				// parse the saved schedule
				try {
					JSONObject o = new JSONObject(configData);
	    			if(!o.isNull("xschedule")) {
	    				amc.parsingSchedule(o.getString("xschedule"));
	    			}
				}
				catch(Exception e) {}
			}
			
			// Preference에 콘피그 정보가 있으면 업데이트 날짜를 체크한다
			long updateTime = AdlibAdPlatform.getInstance().getMediaConfigLong(ctx, "config_data_utime", mediaKey);
			long interval = AdlibAdPlatform.getInstance().getMediaConfigLong(ctx, "config_data_interval", mediaKey);
			if(interval <= 0 || interval > 3600) {
				interval = 600;
			}
			
			if(!configData.equals("") && (updateTime > 0)) {
				long baseTime = interval * 1000;
				
				long currentTime = new Date().getTime();
				long checkTime = currentTime - (baseTime);
				
				if(updateTime > checkTime) {
					// 데이터가 유효한 시간이 남았다, 콘피그 데이터를 요청하지 않는다.
					LogUtil.getInstance().privateLog(getClass(), "Already you got config information.");
                    if(handler != null) {
                    	handler.sendEmptyMessage(2);
                    }
					return;
				}
				LogUtil.getInstance().privateLog(getClass(), "You need to get config information.");
			}
			
			AdlibAdPlatform.getInstance().requestConfig(ctx, mediaKey, amc, handler, false);

		}
		catch(Exception e) {
            if(handler != null) {
            	handler.sendEmptyMessage(1);
            }
		}
	}	
	
	
	
	
	public AdlibManagerCore getLastAdManager() {
		return mLastAdManager;
	}

	/**
	 * Compares by reference; a null first manager never matches.
	 */
	public boolean isFirstAdManager(AdlibManagerCore adlibManager) {
		if(mFirstAdManager != null && mFirstAdManager == adlibManager) {
			return true;
		}
		return false;
	}
	
	public void showStartDialog(final AdlibManagerCore adlibManager, final Context ctx) {
		if(isFirstAdManager(adlibManager)) {
	    	AdlibDialogManager adMan = AdlibDialogManager.getInstance();
	    	Handler hListener = new Handler() {
				 @Override
	             public void handleMessage(Message message) {
	    			switch (message.what) {
	    			case 10 :
	    				boolean result = ((AdlibManager)adlibManager).chkDialog(ctx, "@start");
	    				
	    				LogUtil.getInstance().privateLog(getClass(), "showStartDialog : " + result);
	    				
	    				break;
	    			}
	    		}
			};
	    	adMan.setHandler(hListener);
		}
	}
	

	public void showEndDialog(final AdlibManagerCore adlibManager, final Context ctx) {
		try {				  
			if(isFirstAdManager(adlibManager)) {
				if(((Activity) ctx).isFinishing()) {
					boolean result = ((AdlibManager)adlibManager).chkDialog(ctx, "@exit");
					LogUtil.getInstance().privateLog(getClass(), "showEndDialog : " + result);
				}
			}
		}
		catch(Exception e) { }
	}
	
	public void showStartInterstitialAd(final AdlibManagerCore adlibManager, final Context ctx) {
		try {
			if(isFirstAdManager(adlibManager) && isShowFirstInters) {
				if(((AdlibManager)adlibManager).isAvailableInters()) {
					if(AdlibDialogManager.getInstance().intersOK("@start")) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								isShowFirstInters = false;
								AdlibAdInterstitialRequest interstitialActivityRequest = new AdlibAdInterstitialRequest(ctx, adlibManager, false, true);
								interstitialActivityRequest.query("@start");
								
								LogUtil.getInstance().privateLog(getClass(), "showStartIntersitialAd");
							}
						}, 500);
					}
				}
				else
				{
					((AdlibManager)adlibManager).sendIntersDailyError();
				}
			}
		}
		catch(Exception e) { }
	}
	
	public void showEndInterstitialAd(final AdlibManagerCore adlibManager, final Context ctx) {
		try {
			if(isFirstAdManager(adlibManager)) {
				if(((Activity) ctx).isFinishing()) {
					boolean result = false;
					
					if(AdlibDialogManager.getInstance().intersOK("@exit")) {
						result = ((AdlibManager)adlibManager).showInterstitial("@exit");
						
						LogUtil.getInstance().privateLog(getClass(), "showEndInterstitialAd : " + result);
					}
					
					if(!result) {
						destroy();
					}
				}
			}
		}
		catch(Exception e) { }			
	}
	
	public void addInterstitialHandler(String key, Handler h) {
		try {
    		interstitialHandlerHash.put(key, h);
		}
		catch(Exception e) {
			
		}
	}
	
	/**
	 * Removes by key alone, whatever handler is stored; the h argument is not compared.
	 */
	public void removeInterstitialHandler(String key, Handler h) {
		try {
			interstitialHandlerHash.remove(key);
		}
		catch(Exception e) {
			
		}
	}
	
	/**
	 * Returns null when no handler is registered for the key.
	 */
	public Handler getInterstitialHandler(String key) {
		Handler h = null;
		
		try {
			if(interstitialHandlerHash.containsKey(key)) {
	    		h = interstitialHandlerHash.get(key);
			}
		}
		catch(Exception e) {
			
		}
		
		return h;
	}		

    // ImageLoader
	public void displayImage(String uri, ImageView iv) {
		// Uses the global ImageLoader; errors, such as calling it before initialize has set it up,
		// are logged.
		try {
			ImageLoader.getInstance().displayImage(uri, iv);
		}
		catch(Exception e) { LogUtil.getInstance().privateErrorLog(getClass(), e); }
	}
	

	public void displayImage(String uri, ImageAware imageAware) {
		try {
			ImageLoader.getInstance().displayImage(uri, imageAware);
		}
		catch(Exception e) { LogUtil.getInstance().privateErrorLog(getClass(), e); }
	}
	
	
	public void displayImage(String uri, ImageView iv, ImageLoadingListener imageLoadingListener) {
		try {
			// Unlike the other image methods, errors here are ignored without logging.
			ImageLoader.getInstance().displayImage(uri, iv, imageLoadingListener);
		}
		catch(Exception e) { }
	}
	
	public void loadImage(String uri, ImageLoadingListener imageLoadingListener) {
		try {
			ImageLoader.getInstance().loadImage(uri, imageLoadingListener);
		}
		catch(Exception e) { LogUtil.getInstance().privateErrorLog(getClass(), e); }
	}
	
	public void cancelDisplayTask(ImageView iv) { 
		try {
			ImageLoader.getInstance().cancelDisplayTask(iv);
		}
		catch(Exception e) { LogUtil.getInstance().privateErrorLog(getClass(), e); }
	}
	
	public void setGwUrl(String gwUrl) {
		this.gwUrl = gwUrl;
	}
}
