/*
 * Loads and shows one ad view at a time inside an Activity's content view. loadAd replaces the
 * AdEngine, then 500 ms later asks a DravibexAdManager for ad info with this loader as listener.
 * parseResponse reads the JSON reply into report URLs, limits and action rules, and renderAd
 * attaches a reused DravibexViewLoader to a container. The view then reports events through
 * onTrigger, which starts a one-second duration ticker, sends GET reports, runs rule actions or
 * tears the ad down. For virtual ads a timeout timer posts to a handler that releases the views
 * and requests again; destroyAd blanks adKey and dravibexType so later reloads and timeouts do
 * nothing.
 */
package kr.co.dravibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdEngine;
import com.rentanix.adlib.AdError;
import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.dravibex.DravibexConfig.BannerAlign;
import kr.co.dravibex.DravibexConfig.DravibexType;
import kr.co.dravibex.DravibexConfig.IconAlign;
import kr.co.dravibex.DravibexConfig.MenuState;
import kr.co.dravibex.DravibexConfig.VRAlign;

import org.json.JSONObject;

/**
 * The Class DravibexLoader.
 */
public class DravibexLoader implements ViewOnDravibexListener, DravibexAdListener {
	
	/** The adkey. */
	private String adKey = null;
	
	/** The context. */
	private Context context = null;
	
	/** The activity. */
	private Activity activity = null;
	
	/** The dravibex type. */
	private DravibexType dravibexType = null;
	
	/** The ad listener. */
	private DravibexAdListener adListener = null;
	
	/** The layout */
	private FrameLayout container;
	
	/** The menu state. */
	private MenuState menuState = MenuState.ALL;
	
	/** The impression url. */
	private String impressionUrl = null;
	
	/** The view url. */
	private String viewUrl = null;
	/**
	 * URL template whose {IDX01}..{IDX10} placeholders are filled from interactionCounts in
	 * sendInteractionReport; expandUrl is requested as-is on trigger "10".
	 */
	private String interactionUrl = null;
	private String expandUrl = null;
	/**
	 * Set from the optional "pkg_type" field in parseResponse.
	 */
	private String packageType = null;
	
	/** The ad engine. */
	AdEngine adEngine;

	/** The view loader. */
	private DravibexViewLoader viewLoader;
	
	/** The tick count. */
	private int tickCount = 0;
	
	/** The display time. */
	private int displayTime = 3;
	
	/** The tick task. */
	private TimerTask tickTask = null;
	
	/** The tick timer. */
	private Timer tickTimer = null;
	
	/** The is paused. */
	private boolean paused = false;
	
	/** The interaction limit. */
	private int interactionLimit = 1;
	
	/** The interaction counts. */
	private int[] interactionCounts = new int[10]; 
	
	/** The has interaction. */
	private boolean hasInteraction = false;

	/** The rule json. */
	private JSONObject ruleJson = null;
	/**
	 * Timestamps substituted for {START} and {END} in the view report: startTime when the duration
	 * ticker starts, endTime when a report is sent.
	 */
	private String startTime = null;
	private String endTime = null;
	/**
	 * Gives a 14-digit local timestamp with no separators, year first and seconds last.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/** The dravibex listener. */
	private ViewOnDravibexListener dravibexListener = null;
	
	/** The notify listener. */
	private OnNotifyListener notifyListener = null;
	
	/** The is impression success */
	boolean impressionEnabled = false;
	
	/** The is reload on resume. */
	private boolean reloadOnResume = false;
	
	/** The destroy on pause. */
	private boolean destroyOnPause = false;
	
	/** The test mode, applied to each engine that loadAd creates. */
	private boolean testMode = false;
	
	/** For VR Test Mode */
	private boolean vrTestMode = false;
	/**
	 * Used only for virtual ads; when the task fires it sends message 0 to handler, which reloads
	 * the ad.
	 */
	private Timer timeoutTimer;
	private TimerTask timeoutTask;
	
	/** The alignValue. */
	private String alignValue = "NONE";
	
	/**
	 * Instantiates a new dravibex loader.
	 *
	 * @param context the context
	 * @param listener the listener
	 */
	public DravibexLoader(Context context, DravibexAdListener listener) {
		// The context must be an Activity or null, because attachContext casts it to Activity
		// without a check.
		super();
		attachContext(context);
		this.adListener = listener;
	}
	
	/**
	 * Instantiates a new dravibex loader.
	 *
	 * @param context the context
	 * @param listener the listener
	 * @param container the container
	 */
	public DravibexLoader(Context context, DravibexAdListener listener, FrameLayout container) {
		// A non-null container is used as the parent for the ad view; with the other constructor,
		// renderAd finds and caches one.
		super();
		attachContext(context);
		this.adListener = listener;
		this.container = container;
	}

	/**
	 * Attach context.
	 *
	 * @param c the c
	 */
	private void attachContext(Context c) {
		context = c;
		// The cast runs before the null check; a null context leaves both fields null and later
		// loads return early.
		activity = (Activity)context;
		if(c != null) {
			try {
				ViewGroup container = (ViewGroup)((Activity)c).findViewById(android.R.id.content);
				if (container == null) return;
				// Only one hidden "DravibexFlicker" view is kept per content view, shared by every
				// loader on that Activity.
				boolean isFirst = true;
				// Looks for an existing child tagged "DravibexFlicker"; its presence means another
				// loader on this Activity already added it.
				for(int i=0;i<container.getChildCount();i++) {
					View child = container.getChildAt(i);
					if (child == null) continue;
					if (child.getTag() == null) continue;
					if (((String)child.getTag()).equals("DravibexFlicker")) {
						isFirst = false;
						break;
					}
				}
				if (!isFirst) return;
				
				// A zero-sized, GONE SurfaceView inserted at index 0, below every other child of
				// the content view.
				SurfaceView surfaceView = new SurfaceView(c);
				FrameLayout.LayoutParams sLp = new FrameLayout.LayoutParams(0, 0);
				surfaceView.setLayoutParams(sLp);
				surfaceView.setVisibility(View.GONE);
				surfaceView.setTag("DravibexFlicker");
				container.addView(surfaceView, 0);
			} catch (Exception e) {
				LogUtil.getInstance().logExceptionIfDebug(this.getClass(), e);
			}
		}
	}
	
	/**
	 * Sets the dravibex listener.
	 *
	 * @param listener the new dravibex listener
	 */
	public void setDravibexListener(ViewOnDravibexListener listener) {
		dravibexListener = listener;
	}
	
	/**
	 * Sets the menu state.
	 *
	 * @param menuState the new menu state
	 */
	public void setDravibexMenuState(MenuState menuState) {
		this.menuState = menuState;
	}
	
	/**
	 * Sets the test mode.
	 *
	 * @param value the new test mode
	 */
	public void setTestMode(boolean value) {
		this.testMode = value;
		// An engine created later picks up testMode in loadAd, so calling this before or after
		// loading both work.
		if (this.adEngine != null) this.adEngine.setAdlibTestMode(value);
	}
	
	/**
	 * Gets the adlib key.
	 *
	 * @return the adlib key
	 */
	public String getAdlibKey() {
		return adKey;
	}
	
	public boolean isVRTestMode() {
		return vrTestMode;
	}

	public void setVRTestMode(boolean vrTestMode) {
		this.vrTestMode = vrTestMode;
	}
	
	/**
	 * Load icon ad.
	 *
	 * @param key the key
	 */
	public void loadIconAd(final String key, IconAlign iconAlign) {
		// A null alignment falls back to LEFT; renderAd passes the enum name to the view as
		// screenOption.
		if(iconAlign != null) {
			this.alignValue = iconAlign.name();
		}
		else {
			this.alignValue = IconAlign.LEFT.name();
		}
		loadAd(key, DravibexType.ICON);
	}
	
	/**
	 * Load banner ad.
	 *
	 * @param key the key
	 */
	public void loadBannerAd(final String key) {
		// Banners always use bottom alignment.
		this.alignValue = BannerAlign.BOTTOM.name();
		loadAd(key, DravibexType.BANNER);
	}
	
	public void loadVirtualAd(final String key, VRAlign vrAlign) {
		// Virtual alignment is passed as the enum's getValue() rather than its name.
		if(vrAlign != null) {
			this.alignValue = vrAlign.getValue();
		}
		else {
			this.alignValue = VRAlign.DEFAULT.getValue();
		}
		loadAd(key, DravibexType.VIRTUAL);
	}
	
	/**
	 * Load a ad.
	 *
	 * @param key the key
	 * @param type the type
	 */
	public void loadAd(final String key, final DravibexType type) {
		// Without a context the call is silently ignored and no listener callback fires.
		if(context == null) return;
		
		this.adKey = key;
		this.dravibexType = type;
		// Clearing viewUrl means no view report can be sent until parseResponse sets it from the
		// new reply.
		this.viewUrl = null;
		// The duration count starts from zero for each load.
		this.tickCount = 0;
		
		// The previous engine is destroyed first, so each loader holds at most one engine.
		if (adEngine != null) { // if manager has been loaded before
			adEngine.onDestroy(this.context);
			adEngine = null;
		}
		
		adEngine = new AdEngine(key); // load manager
		if (testMode) adEngine.setAdlibTestMode(true);
		
		// prepare() is called before onCreate(context), and the ad request is deferred until after
		// both.
		adEngine.prepare();
		
		adEngine.onCreate(this.context);
		
		// wait for a while for loading manager
		Handler handler = new Handler();
		// The request runs 500 ms later on the Looper of the calling thread, so loadAd must be
		// called from a thread that has one.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DravibexAdManager adManager = new DravibexAdManager(context, DravibexLoader.this);
				adManager.requestAd(type, DravibexLoader.this); // request ad info
			}
		}, 500);
	}
	
	/**
	 * Render ad.
	 *
	 * @param contentMap the content map
	 * @return the string
	 */
	private String renderAd(final Map<String, String> contentMap) {
		
		// Removal of the old "DravibexView" is posted to the UI thread, not done inline.
		if(activity != null) {
			// Removal of the old "DravibexView" is queued on the UI thread, so it runs after this
			// method has already continued.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(context != null) {
						try {
							ViewGroup container = (ViewGroup)((Activity)context).findViewById(android.R.id.content);
							if (container == null) return;
							for(int i=0;i<container.getChildCount();i++) {
								View child = container.getChildAt(i);
								if (child == null) continue;
								if (child.getTag() == null) continue;
								if (((String)child.getTag()).equals("DravibexView")) {
									container.removeView(child);
									break;
								}
							}
						} catch (Exception e) {
							LogUtil.getInstance().logExceptionIfDebug(DravibexLoader.this.getClass(), e);
						}
					}
				}
			});
		}
		
		// The view loader is reused across loads until releaseViews sets it to null.
		if(viewLoader == null) {
			viewLoader = new DravibexViewLoader(this.context);
			viewLoader.setTag("DravibexView");
			viewLoader.setActivity((Activity)this.context);
			viewLoader.setNotifyListener(this.notifyListener);
		}

		viewLoader.setDravibexType(this.dravibexType);
		viewLoader.setDravibexMenuState(this.menuState);
		
		String rlt;
		
		// The screen type string tells the view how to lay itself out; FULL gets no screenOption,
		// so the earlier value stays on the reused loader.
		if (dravibexType == DravibexType.BANNER) { // Banner
			viewLoader.screenType = "BANNER";
			viewLoader.screenOption = alignValue;
			rlt = viewLoader.start(activity, this, contentMap);
		} else if (dravibexType == DravibexType.ICON) { // Icon
			viewLoader.screenType = "ICON";
			viewLoader.screenOption = alignValue;
			rlt = viewLoader.start(activity, this, contentMap);
		} else if (dravibexType == DravibexType.VIRTUAL) { // Virtual
			viewLoader.screenType = "VIRTUAL";
			viewLoader.screenOption = alignValue;
			rlt = viewLoader.start(activity, this, contentMap);
		} else {
			viewLoader.screenType = "FULL"; // Full
			rlt = viewLoader.start(activity, this, contentMap);
		}
		
		LogUtil.getInstance().logDebug(getClass(), "[GI] rlt : " + rlt);
		
		// "0" means the view started; any other code is returned unchanged, and parseResponse then
		// destroys the ad.
		if (rlt.equals("0")) {
			if (container == null) {
				ViewGroup parentLayout = null;
				ViewGroup topLayout = (ViewGroup) activity.findViewById(android.R.id.content);
				// get a frameLayout that is topmost layout in current activity 
				for (int i = 0; i < topLayout.getChildCount(); i++) {
					try {
						parentLayout = (ViewGroup) topLayout.getChildAt(i);
						break;
					} catch (Exception e) {
						continue;
					}
				}
				// An empty content view leaves nothing to attach to, so the ad is torn down and
				// code "5" returned.
				if (parentLayout == null) {
					destroyAd();
					return "5";
				}
				
				// The first child's parent is the content view itself, which is cached as the
				// container for later renders.
				container = (FrameLayout) parentLayout.getParent();
			}
			
			// Detaching first prevents addView from throwing when the reused loader is still
			// attached from an earlier render.
			container.removeView(viewLoader);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			container.addView(viewLoader, lp);
			return "0";
		} else {
			return rlt;
		}
	}
	
	private void startTimeoutTimer(int retryTime) {
	  	// Cancelling first keeps at most one timeout pending. cancelTimeoutTimer nulls
	  	// timeoutTask, so a new TimerTask is made each time, since a TimerTask cannot be scheduled
	  	// twice.
	  	cancelTimeoutTimer();
	  	
	  	if (timeoutTask == null) {
	  		timeoutTask = new TimerTask() {
		  		@Override
				public void run() {
					// Runs on the Timer thread; the message moves the reload onto the handler's
					// Looper.
					handler.sendEmptyMessage(0);
				  }
			};
	  	}
	  	
	  	timeoutTimer = new Timer();
	  	
	  	// retryTime is in minutes: 3 gives 3*60*1000 = 180000 ms, and 0 or a negative value gives
	  	// the 300000 ms default.
	  	final int time = retryTime > 0 ? retryTime*60*1000 : 5*60*1000;
	  	
	  	if(vrTestMode) {
		  	// In VR test mode the reload happens after a fixed 20 seconds, ignoring retryTime.
		  	timeoutTimer.schedule(timeoutTask, 20000);
	  	}
	  	else {
			timeoutTimer.schedule(timeoutTask, time);
	  	}
	}
	
	private void cancelTimeoutTimer() {
		try {
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
				timeoutTimer.purge();
				timeoutTimer = null;
			}
		 	
			if (timeoutTask != null) {
				timeoutTask = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancel tick timer.
	 */
	private void cancelTickTimer() {
		// cancel() stops future runs and purge() drops cancelled tasks. Nulling both lets the next
		// "3" trigger start a fresh ticker.
		try {	
			if (tickTimer != null) {
				tickTimer.cancel();
				tickTimer.purge();
				tickTimer = null;
			}
		 	
			if (tickTask != null) {
				tickTask = null;
			}
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Send view report.
	 *
	 * @param type the type
	 * @param param the param
	 */
	private void sendImpressionReport(int type, int param) {
		try {
			// impressionEnabled becomes true only after the impression request sent on trigger "3"
			// reports message 2, so no view report goes out before that.
			if(impressionEnabled == false) {
				LogUtil.getInstance().logErrorIfDebug(this.getClass(), "Failed to send 3D Ad impression.");
				return;
			}
			
			if (viewUrl == null) return;
			
			// endTime is taken at send time, so {END} marks when the report fired.
			endTime = dateFormat.format(new Date());
			String url = viewUrl;

			if (startTime != null) {
				url = url.replace("{START}", startTime+"");
			}
			if (endTime != null) {
				url = url.replace("{END}", endTime+"");
			}
			
			// Type 0 puts the interaction total in {IRCNT}; type 1 puts the elapsed seconds in
			// {DURATION}. For example, with displayTime 3 the ticker sends {DURATION}=3.
			switch (type) {
			  case 0:
				  url = url.replace("{IRCNT}", param+"");
				  break;
			  case 1:
				  url = url.replace("{DURATION}", param+"");
				  break;
			}
			
			if(url == null) return;
			
			LogUtil.getInstance().logDebug(this.getClass(), "[GI] sendReport [" + type + "] : " + url);
			
			HttpRequestTask httpTask = new HttpRequestTask();
			httpTask.request(url, null, HttpRequestTask.HttpMethod.GET);
			
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}
	}
	
	/**
	 * Send interaction(s) report.
	 */
	private void sendInteractionReport() {
		try {
			if (interactionUrl == null) return;
			
			String url = interactionUrl;
			
			// Indexes 0..8 fill {IDX01}..{IDX09} and index 9 fills {IDX10}; counts [2,0,...] turn
			// {IDX01} into 2 and the rest into 0.
			for (int i=0; i<interactionCounts.length; i++) {
				if (i < 9)
				  url = url.replace("{IDX0" + (i+1) + "}", interactionCounts[i]+"");
				else
				  url = url.replace("{IDX" + (i+1) + "}", interactionCounts[i]+"");
			}
			
			LogUtil.getInstance().logDebug(this.getClass(), "[GI] sendReport [transInteractionURL] : " + url);
			
			HttpRequestTask httpTask = new HttpRequestTask();
			httpTask.request(url, null, HttpRequestTask.HttpMethod.GET);
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}
	}
	
	public void resumeAd() {
		if(viewLoader != null) {
			viewLoader.onResume();
		}
		// reloadOnResume is set by pauseAd. The reload is skipped when destroyAd has blanked the
		// key and type, and the flag is cleared either way.
		if (reloadOnResume) {
			if (adKey != null && !adKey.equals("") && dravibexType != null) {
				loadAd(adKey, dravibexType);
			}
			reloadOnResume = false;
		}
	}

	/**
	 * Pause a ad.
	 */
	public void pauseAd() {
		if(viewLoader != null) {
			viewLoader.onPause();
		}
		// Every pause marks a reload for the next resume; destroyOnPause is set by the deep-link
		// action in performAction.
		reloadOnResume = true;
		if (this.destroyOnPause) {
			this.destroyAd();
		} else {
			releaseViews();
			cancelTimeoutTimer();
		}
	}
	
	/**
	 * Destroy a ad.
	 */
	public void destroyAd() {
		// Unlike releaseViews, this also blanks the key and type, which stops resume reloads,
		// virtual timeouts and trigger-300 handling from using this ad again.
		releaseViews();
		cancelTimeoutTimer();
		dravibexListener = null;
		
		this.adKey = "";
		this.dravibexType = null;
		this.viewUrl = null;
	}
	
	public void reloadAd() {
		// After 300 ms, re-applies the stored screen type and option to the current view, using
		// the same screenType/screenOption that renderAd set.
		if (viewLoader != null)
		{
		    (new android.os.Handler()).postDelayed(
		    	new Runnable() {
					public void run() {
						if (viewLoader != null) {
							viewLoader.setScreenLayout(viewLoader.screenType, viewLoader.screenOption);
						}
					}
					   	
		   		}, 
		   	300);
		}
	}
	
	/**
	 * Removes the view tagged "DravibexView" from the content view.
	 */
	private void removeDravibexView() {
		// Only the first child tagged "DravibexView" is removed.
		if(context != null) {
			try {
				ViewGroup container = (ViewGroup)((Activity)context).findViewById(android.R.id.content);
				if (container == null) return;
				for(int i=0;i<container.getChildCount();i++) {
					View child = container.getChildAt(i);
					if (child == null) continue;
					if (child.getTag() == null) continue;
					if (((String)child.getTag()).equals("DravibexView")) {
						container.removeView(child);
						return;
					}
				}
			} catch (Exception e) {
				LogUtil.getInstance().logExceptionIfDebug(this.getClass(), e);
			}
		}
	}
	
	/**
	 * Removes the view tagged "DravibexFlicker" from the content view.
	 */
	private void removeFlickerView() {
		// Removes the shared "DravibexFlicker" surface, so the next attachContext on this Activity
		// would add a new one.
		if(context != null) {
			try {
				ViewGroup container = (ViewGroup)((Activity)context).findViewById(android.R.id.content);
				if (container == null) return;
				for(int i=0;i<container.getChildCount();i++) {
					View child = container.getChildAt(i);
					if (child == null) continue;
					if (child.getTag() == null) continue;
					if (((String)child.getTag()).equals("DravibexFlicker")) {
						container.removeView(child);
						return;
					}
				}
			} catch (Exception e) {
				LogUtil.getInstance().logExceptionIfDebug(this.getClass(), e);
			}
		}
	}
	
	/**
	 * Release views.
	 */
	private void releaseViews() {
		try {
			// View teardown is posted to the UI thread; the timer, engine and listener cleanup
			// below runs right away on the calling thread. A null activity throws here and is
			// caught.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					removeFlickerView();
					removeDravibexView();
					if (viewLoader != null) {
						viewLoader.onPause();
						viewLoader.onDestroy();
						// The loader's renderer is released and its callback and content layout
						// cleared before its children are removed and the field is nulled.
						DravibexViewLoader loader = viewLoader;
						if (loader.renderer != null) {
							loader.renderer.release();
							loader.renderer = null;
						}
						if (loader.callback != null) {
							loader.callback = null;
						}
						if (loader.contentLayout != null) {
							loader.contentLayout.removeAllViews();
							loader.contentLayout = null;
						}
						loader.removeAllViews();
						viewLoader = null;
						System.gc();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		cancelTickTimer();

		// adEngine keeps its reference after onDestroy, so the timeout handler's adEngine check
		// still passes after a release.
		if (adEngine != null) {
			adEngine.onDestroy(context);
		}

		if(dravibexListener != null) {
			dravibexListener = null;
		}
		
		if (notifyListener != null) {
			notifyListener = null;
		}
	}
	
	@Override
	public void onReceiveAd() {
		// Receiving a virtual ad schedules the next reload, so virtual ads refresh every retry
		// interval.
		if(this.dravibexType != null && this.dravibexType.equals(DravibexType.VIRTUAL)) {
			int retryTime = AdPlatform.getInstance().settings.getRetryTime();
			startTimeoutTimer(retryTime);
		}
		
		adListener.onReceiveAd();
	}

	@Override
	public void onFailedToReceiveAd(AdError errorCode) {
		if(this.dravibexType != null && this.dravibexType.equals(DravibexType.VIRTUAL)) {
			// Only "no ad" and "no package" failures schedule a retry for virtual ads; other
			// errors end the cycle.
			if(errorCode.equals(AdError.NO_AD) || errorCode.equals(AdError.DRAVIBEX_NO_PAK)) {
				int retryTime = AdPlatform.getInstance().settings.getRetryTime();
				startTimeoutTimer(retryTime);
			}
		}
		
		adListener.onFailedToReceiveAd(errorCode);
	}

	/**
	 * On trigger.
	 *
	 * @param result the result
	 * @param message the message
	 */
	@Override
	public void onTrigger(int result, String message) {
		LogUtil.getInstance().logDebug(this.getClass(), "[GI] onTrigger message : " + message + ", result : " + result);
		
		// Triggers after the views are released are dropped before dravibexListener hears them.
		if (viewLoader == null) return;
		
		if (dravibexListener != null) {
			dravibexListener.onTrigger(result, message);
		}
		
		// Result 100 carries view events, 200 carries a rule index or "close", and 300 with "0"
		// ends the ad.
		if (result == 100) {
			if (message.equals("1")) {
				View view = new View(context);
				view.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
				view.setVisibility(View.INVISIBLE);
			} else if (message.equals("2")) {
			} else if (message.equals("3")) { // set 1sec timer
			  // Trigger "3" sends the impression GET; the handler enables view reports only when
			  // the request task reports message 2.
			  try {
				  if(this.impressionUrl != null) {
					  Handler messageHandler = new Handler() {
						  @Override
						  public void handleMessage(Message msg) {
							if (msg.what == 2) {
								impressionEnabled = true;
							}
						  }
					  };
					  
					  HttpRequestTask htt = new HttpRequestTask(messageHandler);
					  htt.request(impressionUrl, null, HttpRequestTask.HttpMethod.GET);
				  }
			  } catch (Exception e) {
			  }
			  
			  // The null check keeps a repeated "3" from starting a second ticker.
			  if (tickTask == null) {
				  tickTask = new TimerTask() {
					  @Override
					  public void run() { //running every 1sec
						  // Each tick is moved to the main thread, so tickCount and the report are
						  // only touched there. For example, with displayTime 3, ticks at about 1,
						  // 2 and 3 seconds reach 3, send the duration report and stop the timer.
						  Handler mHandler = new Handler(Looper.getMainLooper());
						  mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!paused) {
									tickCount ++;
									
									if (tickCount == displayTime) {
										sendImpressionReport(1, tickCount);
										cancelTickTimer();
									}
								}
							}
						  });
				      }
				  };
				  
				  tickTimer = new Timer();
				  tickTimer.schedule(tickTask, 1000, 1000); //start ticker
				  
				  startTime = dateFormat.format(new Date());
			  }
			} else if (message.equals("4") || message.equals("5")) {
			} else if (message.equals("6") || message.equals("7") || message.equals("9")) {
				// Events 6, 7 and 9 pause the view without releasing it.
				if(viewLoader != null) {
					viewLoader.onPause();
				}
			} else if (message.equals("8")) { // send interactions
				// hasInteraction is set only by action 07 in performAction, so nothing is sent
				// until at least one interaction is counted.
				if (this.hasInteraction) {
					sendInteractionReport();	
				}
			} else if (message.equals("10")) { // for expand url
				try {
					// This return leaves onTrigger entirely when no expand URL was supplied.
					if (expandUrl == null) return;
					
					String url = expandUrl;
					LogUtil.getInstance().logDebug(this.getClass(), "[GI] sendReport [expandURL] : " + url);
					
					HttpRequestTask httpTask = new HttpRequestTask();
					httpTask.request(url, null, HttpRequestTask.HttpMethod.GET);
				} catch (Exception e) {
					LogUtil.getInstance().logInfoException(getClass(), e);
				}
			} else if (message.equals("11")) {
			}
		} else if (result == 200) {
			if (!message.equals("close")) {
				performAction(message);
			} else {
				destroyAd();
			}
		} else if (result == 300) {
			if (message.equals("0")) {
				// Virtual ads only release their views, keeping the key and type so the timeout
				// handler can still reload.
				if(this.dravibexType.equals(DravibexType.VIRTUAL)) {
					releaseViews();
				}
				else {
					destroyAd();
				}
			}
		}
	}

	/**
	 * Performs actions.
	 *
	 * @param indexStr the index string
	 */
	private void performAction(String indexStr) {
		String actionCode = null;
		String actionValue = null;
		
		try {
		  // Rules are keyed "idx" plus the index, such as "idx3". A missing rule leaves actionCode
		  // null, and the method returns after logging.
		  actionCode = ruleJson.getJSONObject("idx"+indexStr).getString("action_no");
		  actionValue = ruleJson.getJSONObject("idx"+indexStr).getString("action_value");
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(this.getClass(), e);
		}
		
		LogUtil.getInstance().logDebug(this.getClass(), "[GI] performAction indexNo : " + indexStr + ", advrts_actn_cd : " + actionCode + ", actn_val : " + actionValue);
		
		if (actionCode == null) return;
		if (actionCode.equals("01") || actionCode.equals("02")) {
		} else if (actionCode.equals("03")) {
			if(actionValue.equals("")) return;
			// Action 03 opens the dialer with the rule value as a tel: number; NEW_TASK is set
			// because startActivity is called on the stored context.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actionValue));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (actionCode.equals("04")) {
		} else if (actionCode.equals("05")) {
			if(actionValue.equals("")) return;
			// Maps the ad type to the code passed to openDeepLink, such as 9 for virtual; any
			// other type keeps 0 and no link is opened.
			int screenType = 0;
			if(dravibexType == DravibexType.ICON) {
				screenType = 100;
			} else if(dravibexType == DravibexType.BANNER) {
				screenType = 5;
			} else if(dravibexType == DravibexType.INTERSTITIAL) {
				screenType = 6;
			} else if(dravibexType == DravibexType.INTRO) {
				screenType = 7;
			} else if(dravibexType == DravibexType.HOME_SECTION) {
				screenType = 8;
			} else if(dravibexType == DravibexType.VIRTUAL) {
				screenType = 9;
			}
			
			if(screenType != 0) {
				// Set before the link opens, so the pauseAd that follows destroys the ad instead
				// of only releasing views.
				destroyOnPause = true;
				AdPlatform.getInstance().openDeepLink(this.context, actionValue, this.adKey, 4, screenType, 3);
			}
		} else if (actionCode.equals("06")) {
		} else if (actionCode.equals("07")) { // INTERACTION
		  try {
			  // The rule index is 1-based into ten counters; an index outside 1..10 throws, and
			  // the exception is caught and logged.
			  int indexNo = Integer.parseInt(indexStr);
			  interactionCounts[indexNo - 1]++;

			  int interactionCnt = 0;
			  for (int i=0; i<interactionCounts.length; i++) {
				  interactionCnt += interactionCounts[i];
			  }
			  
			  if (interactionCnt > 0)
				  hasInteraction = true;
			  
			  LogUtil.getInstance().logDebug(this.getClass(), "interactionCnt >> " + interactionCnt + ", chkInteractionCnt >>" + interactionLimit);
			  
			  // The report fires only when the total equals the limit exactly. With limit 1, the
			  // first interaction sends {IRCNT}=1, and totals 2 and 3 send nothing.
			  if (interactionCnt == interactionLimit)
				  sendImpressionReport(0, interactionCnt); 
		  } catch (Exception e) {
			  LogUtil.getInstance().logInfoException(getClass(), e);
		  }
		}
	}
	
	/**
	 * Parses the response.
	 *
	 * @param responseObj the response obj
	 * @return the string
	 */
	public final String parseResponse(Object responseObj) {
		// "5" is the error code returned when the reply cannot be read.
		String rlt = "5";
		try {
			JSONObject respBody = (JSONObject) responseObj;
			JSONObject adJson = respBody.getJSONObject("ad");
			
			try {
				// cg_time and cg_ircnt are optional; when missing, the previous values, starting
				// at 3 and 1, stay in effect.
				displayTime = adJson.getInt("cg_time");
			} catch (Exception e) {
			}
			
			try {
				interactionLimit = adJson.getInt("cg_ircnt");
			} catch (Exception e) {
			}
			
			// "imp" is required: if it is missing, getString throws and the method returns "5".
			impressionUrl = adJson.getString("imp");
			
			try {
				ruleJson = adJson.getJSONObject("rule");
			} catch (Exception e) {
			}
			
			try {
				viewUrl = adJson.getString("view");
			} catch (Exception e) {
			}
			
			try {
				interactionUrl = adJson.getString("interaction");
			} catch (Exception e) {
			}
			
			// isNull returns true both for a missing key and for JSON null, so either case keeps
			// the previous value.
			if (!adJson.isNull("expand")) {
				expandUrl = adJson.getString("expand");
			}
			
			if (!adJson.isNull("pkg_type")) {
				packageType = adJson.getString("pkg_type");
			}
			
			int engineVersion = AdPlatform.getInstance().settings.getEngineVersion();
			String enginePath = AdPlatform.getInstance().settings.getEnginePath();
			
			LogUtil.getInstance().logDebug(getClass(), "i ver >>> " + engineVersion);
			LogUtil.getInstance().logDebug(getClass(), "i path >>> " + enginePath);
			LogUtil.getInstance().logDebug(getClass(), "i pakpath >>> " + respBody.getString("pak_path"));
			
			DravibexConfig dravibexConfig = DravibexConfig.getInstance();
			
			// Runs only until the "4.300" check is marked done. It checks the engine directory
			// under the app's files dir and stores the result under that key in "dravibexPref",
			// but only when the directory exists.
			if (dravibexConfig.isVersionChecked(context, "4.300") == false) {
				try {
					if (context != null) {
						String version = String.valueOf(AdPlatform.getInstance().settings.getEngineVersion());
						File engineDir = new File(context.getFilesDir().getAbsolutePath() + "/tridadrra" + version);
						if (engineDir.exists() && engineDir.isDirectory()) {
							boolean checked = dravibexConfig.isValidEngineDir(engineDir);
							try {
								SharedPreferences.Editor editor = context.getSharedPreferences("dravibexPref", Context.MODE_PRIVATE).edit();
								editor.putBoolean("4.300", checked);
								editor.commit();
							} catch (Exception e) {
								LogUtil.getInstance().logInfoException(dravibexConfig.getClass(), e);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// A zero engine version or null engine path gives code "1". getString throws on a
			// missing pak_path, which takes the "5" path instead.
			if (engineVersion != 0 && enginePath != null && respBody.getString("pak_path") != null) {
				final Map<String, String> contentMap = new HashMap<String, String>();
				contentMap.put("ENGINE_VERSION", String.valueOf(AdPlatform.getInstance().settings.getEngineVersion()));
				contentMap.put("ENGINE_PATH", AdPlatform.getInstance().settings.getEnginePath());
				contentMap.put("CONTENTS_PATH", respBody.getString("pak_path"));
				// The code from renderAd becomes the result, so "0" means the view is attached.
				rlt = renderAd(contentMap);
			} else {
				rlt = "1";
			}
		} catch(Exception e) {
			LogUtil.getInstance().logInfoException(this.getClass(), e);
			rlt = "5";
		}
		// Any failure code tears down the views, timers and key, so a failed parse leaves no
		// half-loaded ad.
		if (!rlt.equals("0")) {
			destroyAd();
		}
		return rlt;
	}
	
	/** Reloads the virtual ad when the timeout timer fires. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(dravibexType != null && dravibexType.equals(DravibexType.VIRTUAL)) {
				// destroyAd leaves dravibexType null, so a timeout that fires after destroy does
				// nothing.
				if (adKey == null || context == null || adEngine == null) return;
				// Resets the duration count and releases the old views, then requests again
				// without going through loadAd, so the existing engine is kept.
				tickCount = 0;
				releaseViews();
				
				DravibexAdManager adManager = new DravibexAdManager(context, DravibexLoader.this);
				adManager.requestAd(DravibexType.VIRTUAL, DravibexLoader.this); // request ad info
			}
		}
	};
	
}
