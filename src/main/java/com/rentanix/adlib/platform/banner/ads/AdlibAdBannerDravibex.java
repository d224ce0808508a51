/*
 * Hosts a ViewDravibexOld child and turns the callbacks it sends to onTrigger into actions and GET
 * reports. Result 100 carries a lifecycle message, and result 200 carries an index that
 * performAction looks up in actionData. Message "2" starts a Timer whose once-a-second ticks are
 * posted to the main looper and counted only while paused is false. Action code "07" fills
 * per-index counters that feed both the threshold report and the summary sent on message "8". The
 * public URL, threshold and actionData fields are read when a report fires, so they must be set
 * before the triggers arrive. releaseView tears down the child and the timer, and runs on
 * release() or on detach.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.rentanix.adlib.dravibex.view.ViewDravibexOld;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.HttpRequestTask.HttpMethod;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Hosts a ViewDravibexOld and turns its trigger callbacks into report requests. A duration report
 * goes out after durationThreshold unpaused seconds, an interaction report when counted actions
 * reach interactionThreshold, and a per-index summary on trigger "8".
 */
public class AdlibAdBannerDravibex extends FrameLayout implements ViewOnDravibexListener {

	public AdlibAdBanner adBanner = null;
	public Context context = null;
	public ViewDravibexOld dravibexView = null;
	
	public String startReportUrl = null;
	public String reportUrl = null;
	public String interactionReportUrl = null;
	public String dravibexTag = "";
	/**
	 * Reset to 0 whenever message "2" starts a timer, and compared by equality with
	 * durationThreshold.
	 */
	private int tickCount = 0;
	public int durationThreshold = 3;
	private TimerTask tickTask = null;
	private Timer tickTimer = null;
	private boolean paused = false;
	private String mediaKey = null;
	
	public int interactionThreshold = 1;
	/**
	 * Ten slots: index n is stored at n-1, so only indices 1 to 10 are counted, and any other
	 * index throws inside performAction and is logged.
	 */
	private int[] interactionCounts = new int[10];
	
	/**
	 * Set after the first counted "07" action, and never cleared; it gates the summary sent on
	 * message "8".
	 */
	private boolean hasInteraction = false;
	
	public JSONObject actionData = null; 
	
	private String startTime = null;
	private String endTime = null;
	
	/**
	 * Produces 14-digit local timestamps that replace {START} and {END} in the report URL.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	private String prefsName = "dravibexPref";
	
	public AdlibAdBannerDravibex(AdlibAdBanner adBanner, Context context, String mediaKey) {
		super(context);
		this.context = context;
		this.adBanner = adBanner;
		this.mediaKey = mediaKey;
		if(dravibexView == null){
			dravibexView = new ViewDravibexOld(this.context, null);
			this.addView(dravibexView);
		}
	}
	
	/**
	 * Unlike detaching, this also reports failure to the banner.
	 */
	public final void release(){
		releaseView();
		this.adBanner.onAdFailed();
	}
	
	/**
	 * Nulling dravibexView makes onTrigger ignore any later callback, and stopping the timer
	 * prevents a duration report after teardown.
	 */
	private void releaseView() {
		if (dravibexView != null) {
			dravibexView.onPause();
			dravibexView.onDestroy();
			dravibexView = null;
		}
		stopTimer();
		this.removeAllViews();
	}

	private void stopTimer() {
		if (tickTimer != null) {
			tickTimer.cancel();
			tickTimer.purge();
			tickTimer = null;
		}
		// Clearing tickTask lets a later message "2" schedule a fresh timer and reset tickCount.
		if (tickTask != null) { 
			tickTask = null;
		}
	}

	/**
	 * Reads action_no and action_value from actionData["idx" + indexNo], so index "3" reads idx3.
	 * If actionData is null or the entry is missing, the exception is logged, the code stays null
	 * and nothing happens.
	 */
	private void performAction(String indexNo) {

		String advrts_actn_cd = null;
		String actn_val = null;

		try {
			advrts_actn_cd = actionData.getJSONObject("idx" + indexNo).getString("action_no");
			actn_val = actionData.getJSONObject("idx" + indexNo).getString("action_value");
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}

		LogUtil.getInstance().logDebug(getClass(), "[GB] performAction indexNo : " + indexNo + ", advrts_actn_cd : " + advrts_actn_cd + ", actn_val : " + actn_val);

		if (advrts_actn_cd == null)
			return;

		// Codes 01, 02, 04 and 06 are accepted but trigger nothing.
		if (advrts_actn_cd.equals("01") || advrts_actn_cd.equals("02")) {
			
		}
		else if (advrts_actn_cd.equals("03")) {
			if (actn_val.equals(""))
				return;
			// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. The
			// dialer opens with the number filled in but does not call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actn_val));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				LogUtil.getInstance().logInfoException(getClass(), e);
			}
		}
		else if (advrts_actn_cd.equals("04")) {
			
		}
		else if (advrts_actn_cd.equals("05")) {
			if (actn_val.equals("")) {
				return;
			}
			// The action value is used as the click URL; the return value is ignored, so no click
			// is reported to adBanner here.
			AdPlatform.getInstance().openClickUrl(context, actn_val, mediaKey, 4, 1, 3);
		}
		else if (advrts_actn_cd.equals("06")) {
			
		}
		else if (advrts_actn_cd.equals("07")) {
			
			try {
				// For index "2", interactionCounts[1] is incremented and all ten slots are summed.
				// A report is sent only when the total equals interactionThreshold exactly, so
				// with threshold 1 the first counted action reports and later ones do not.
				int idx = Integer.parseInt(indexNo);
				interactionCounts[idx-1]++;
				int interactionCnt = 0;
				for (int i = 0; i < interactionCounts.length; i++) {
					interactionCnt += interactionCounts[i];
				}
				if (interactionCnt > 0) {
					hasInteraction = true;
				}
				LogUtil.getInstance().logDebug(getClass(), "interactionCnt >> " + interactionCnt + ", chkInteractionCnt >>" + interactionThreshold);
				if (interactionCnt == interactionThreshold) {
					sendReport(0, interactionCnt);					
				}
			} catch (Exception e) {
				LogUtil.getInstance().logInfoException(getClass(), e);
			}
		}
	}

	@Override
	public void onTrigger(int result, String message) {
		LogUtil.getInstance().logDebug(getClass(), "[GB] onTrigger message : " + message + ", result : " + result);
		
		if (dravibexView == null)
			return;
		
		// Any other result value is ignored.
		if (result == 100) {
			if (message.equals("1")) {
				
			}
			else if (message.equals("2")) {
				// The guard stops a repeated "2" from starting a second timer while one is
				// running.
				if (tickTask == null) {
					// counts seconds while not paused and reports once durationThreshold is reached
					tickTask = new TimerTask() {
						public void run() {
							// Timer runs on its own thread; posting each tick to the main looper
							// keeps tickCount, paused and sendReport on the same thread as onPause
							// and onResume.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									if (!paused) {
										tickCount++;
										// With durationThreshold 3, the third unpaused tick sends
										// value 3 and stops the timer. Paused seconds still fire
										// but are not counted.
										if (tickCount == durationThreshold) {
											sendReport(1, tickCount);
											stopTimer();
										}
									}
								}
							});
						}
					};
					tickCount = 0;
					tickTimer = new Timer();
					tickTimer.schedule(tickTask, 1000, 1000);
					startTime = dateFormat.format(new Date());
				}
			}
			else if (message.equals("3")) {
				if (startReportUrl != null)
					new HttpRequestTask().sendRequest(startReportUrl, null, HttpMethod.GET);
			}
			else if (message.equals("4")) {
				
			}
			else if (message.equals("5")) {
				
			}
			else if (message.equals("6")) {
				// Messages 6, 7 and 9 pause only the child view; the paused flag is untouched, so
				// the duration count goes on.
				if (dravibexView != null) 
					dravibexView.onPause();
			}
			else if (message.equals("7")) {
				if (dravibexView != null) 
					dravibexView.onPause();
			}
			else if (message.equals("8")) {
				// The summary is sent only if at least one "07" action was counted; it can be sent
				// again on each later "8".
				if (hasInteraction) {
					sendInteractionReport();	
				}
			}
			else if (message.equals("9")) {
				if (dravibexView != null) 
					dravibexView.onPause();
			}
		}
		else if (result == 200) {
			performAction(message);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Frees resources without calling onAdFailed.
		releaseView();
		super.onDetachedFromWindow();
	}

	/**
	 * The paused flag is read by each posted tick.
	 */
	public void onPause() {
		paused = true;
		if (dravibexView != null)
			dravibexView.onPause();
	}

	public void onResume() {
		paused = false;
		if (dravibexView != null)
			dravibexView.onResume();
	}

	/**
	 * type selects the report. 0 fills {IRCNT} and {DURATION} with the interaction total; 1 fills
	 * {DURATION} with elapsed seconds.
	 */
	private void sendReport(int type, int value) {

		try {
			if (reportUrl == null)
				return;
			String url = reportUrl;
			
			// The end time is taken at send time. {START} stays literal if no timer was ever
			// started.
			endTime = dateFormat.format(new Date());
			
			if(startTime != null)
				url = url.replace("{START}", startTime);
			
			if(endTime != null)
				url = url.replace("{END}", endTime);
			
			// case 0 falls through and also fills {DURATION}
			switch (type) {
			case 0:
				url = url.replace("{IRCNT}", Integer.toString(value));
			case 1:
				url = url.replace("{DURATION}", Integer.toString(value));
			default:
				break;
			}
			
			if (url == null)
				return;

			LogUtil.getInstance().logDebug(getClass(), "[GB] sendReport [" + type + "] : " + url);
			new HttpRequestTask().sendRequest(url, null, HttpMethod.GET);
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}
	}

	private void sendInteractionReport() {
		try {
			if (interactionReportUrl == null)
				return;
			String url = interactionReportUrl;
			
			// Slots 0 to 8 fill {IDX01} through {IDX09}, and slot 9 fills {IDX10}. For example,
			// counts [2,0,…] give {IDX01}=2 and 0 for the rest.
			for(int i=0;i<interactionCounts.length;i++) {
				if (i < 9) {
					url = url.replace("{IDX0" + (i+1) + "}", String.valueOf(interactionCounts[i]));
				}
				else {
					url = url.replace("{IDX" + (i+1) + "}", String.valueOf(interactionCounts[i]));
				}
			}
			
			LogUtil.getInstance().logDebug(getClass(), "[GB] sendReport [transInteractionURL] : " + url);
			new HttpRequestTask().sendRequest(url, null, HttpMethod.GET);
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}
	}
	/**
	 * Children are deleted depth-first before their directory. The first failure returns false and
	 * leaves what was already deleted removed.
	 */
	public final boolean deleteRecursively(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				if (!deleteRecursively(new File(dir, children[i]))) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	/**
	 * Writes nothing unless context, key and mediaKey are all non-null; commit writes
	 * synchronously to the dravibexPref file.
	 */
	public void setLibraryConfig(String key, boolean enable) {

		try {
			if (context == null)
				return;
			if (key == null || mediaKey == null)
				return;

			SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean(key, enable);
			edit.commit();
			return;
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}
	}
	
	/**
	 * Returns false when context is null, the key was never stored, or reading fails.
	 */
	public final boolean getLibraryConfig(String key) {
		try {
			synchronized (this) {
				if (context == null)
					return false;
				SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				return pref.getBoolean(key, false);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
			return false;
		}
	}
}
