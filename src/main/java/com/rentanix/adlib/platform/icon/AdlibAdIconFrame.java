/*
 * Runs one 3D icon ad over an activity. loadAd reads the ad JSON into report URLs, action rules,
 * timing and repeat settings, loads the dravibex view aligned bottom-left or bottom-right, and
 * adds it to a container. The view reports events through onTrigger. Type 100 sends the
 * impression, starts the duration timer, replays or times out the animation, and sends interaction
 * and expand reports. Type 200 runs rule actions or closes, and type 300 with "0" closes. Reports
 * are GET requests with placeholders replaced, and teardown is posted to the UI thread and cancels
 * the timer.
 */
package com.rentanix.adlib.platform.icon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.dravibex.view.ViewDravibex;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 3D Icon Engine Frame
 */
public class AdlibAdIconFrame implements ViewOnDravibexListener{

	FrameLayout container = null;
	public ViewDravibex dravibexView;
	
	Activity activity = null;
	private Context context = null;

	private AdlibConfig.IconAlign align = null;
	private IconFrameListener listener = null;

	private String slotId = null;
	private String impressionUrl = null;

	private String viewReportUrl = null;
	private String interactionUrl = null;
	private String expandUrl = null;

	private String packageType = null;
	
	/**
	 * Counts the timer ticks that ran while not paused; it is reset to 0 each time a new timer
	 * starts.
	 */
	private int elapsedSeconds = 0;

	/**
	 * Seconds of display before the duration report is sent; the value is 3 unless cg_time
	 * overrides it.
	 */
	private int displayTime = 3;
	
	private TimerTask timerTask = null;
	private Timer timer = null;

	/**
	 * repeatCount comes from pkg_repeat: 0 replays on every event "4", a positive value limits the
	 * replays, and event "10" sets it to -1. repeatedCount rises on event "3" when repeatCount is
	 * positive and on event "5" when repeatCount is nonzero.
	 */
	private int repeatCount = 0;
	private int repeatedCount = 0;
	
	private Handler handler;
	private Runnable timeoutRunnable;

	private boolean closed = false;
	private boolean paused = false;

	private int interactionThreshold = 1;
	/**
	 * One counter for each rule index from 1 to 10, stored at that index minus one.
	 */
	private int[] interactionCounts = new int[10];
	private boolean hasInteraction = false;

	/**
	 * A rule table keyed "idx" plus the index, where each entry holds action_no and action_value.
	 */
	private JSONObject rules = null;

	/**
	 * Both are set in yyyyMMddHHmmss form, startTime when the timer starts and endTime when a
	 * report is built; they replace {START} and {END}.
	 */
	private String startTime = null;
	private String endTime = null;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	public AdlibAdIconFrame(Context context, String slotId, AdlibConfig.IconAlign align, IconFrameListener listener, FrameLayout container) {
		this.context = context;
		this.activity = (Activity)context;
		this.slotId = slotId;
		this.align = align;
		this.listener = listener;
		this.container = container;
	}
	
	/**
	 * Cancels and purges the timer and nulls both timer fields, so the next event "3" creates a
	 * fresh timer that counts from zero; any exception is swallowed.
	 */
	final void cancelTimer() {
		try {
			if(timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			if(timerTask != null) {
				timerTask = null;
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Acts on the rule's action code: "03" opens the dialer, "05" opens the value as a link, and
	 * "07" counts an interaction; other codes do nothing. A missing rule leaves the code null and
	 * the method returns.
	 */
	private void performAction(final String indexNo) {
		String advrts_actn_cd = null;
		String actn_val = null;

		try {			
			advrts_actn_cd = rules.getJSONObject("idx" + indexNo).getString("action_no");
			actn_val = rules.getJSONObject("idx" + indexNo).getString("action_value");
		} catch (Exception e) {
			LogUtil.getInstance().printException(getClass(), e);
		}
		
		LogUtil.getInstance().debug(getClass(),"[GI] performAction indexNo : " + indexNo + ", advrts_actn_cd : " + advrts_actn_cd + ", actn_val : " + actn_val);
		
		if(advrts_actn_cd == null) return;
		
		if(advrts_actn_cd.equals("01") || advrts_actn_cd.equals("02")) {
		} else if(advrts_actn_cd.equals("03")) {
			if(!actn_val.equals("")) {
				// ACTION_DIAL only opens the dialer with the number filled in;
				// FLAG_ACTIVITY_NEW_TASK lets the launch proceed from any context.
				Intent ittCall = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actn_val));
				ittCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(ittCall);
				} catch(Exception e) {
					LogUtil.getInstance().printException(getClass(), e);
				}
			}
		} else if(advrts_actn_cd.equals("04")) {
		} else if(advrts_actn_cd.equals("05")) {
			if(!actn_val.equals("")) {
				PlatformManager.getInstance().openLink(context, actn_val, slotId, 4, 100, 3);
			}
		} else if(advrts_actn_cd.equals("06")) {
		} else if(advrts_actn_cd.equals("07")) {
			// counts interactions per index and reports once the threshold is reached
			try {
				int interactionIndex = Integer.parseInt(indexNo);
				
				// Index "3" increments slot 2; an index outside 1 to 10, or one that is not a
				// number, throws and is caught below.
				interactionCounts[interactionIndex-1]++;

				int interactionCount = 0;
				for(int i=0; i<interactionCounts.length; i++) {
					interactionCount += interactionCounts[i];
				}

				if(interactionCount > 0) hasInteraction = true;
				
				LogUtil.getInstance().debug(getClass(),"interactionCnt >> " + interactionCount + ", chkInteractionCnt >>" + interactionThreshold);
				
				// Only an exact match sends the report, so with a threshold of 2 the second
				// interaction sends IRCNT 2 and the third sends nothing.
				if(interactionCount == interactionThreshold) sendReport(0, interactionCount);
			} catch(Exception e) {
				LogUtil.getInstance().printException(getClass(), e);
			}
		}
	}
	
	/**
	 * Handles events sent by the dravibex view.
	 * @param type event type (100, 200 or 300)
	 * @param message code or message
	 */
	@Override
	public void onTrigger(int type, final String message) {
		LogUtil.getInstance().debug(getClass(),"[GI] onTrigger message : " + message + ", result : " + type);
		// Once close or the teardown has cleared dravibexView, all events are ignored.
		if(dravibexView == null) return;
		if(type == 100) {
			if(message.equals("1")) {
				View chkView = new View(context);
				chkView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
				chkView.setVisibility(View.INVISIBLE);
			} else if(message.equals("2")) {
			} else if(message.equals("3")) {
				// new Handler() binds to the calling thread's Looper and throws if that thread has
				// none, which the empty catch absorbs; sendReport sends nothing until this
				// callback sets impressionSent.
				try {
					if(impressionUrl != null) {
						new HttpRequest(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// result code 2 marks the impression as delivered
								if(msg.what == 2) impressionSent = true;
							}
						}).send(impressionUrl, null, HttpRequest.Method.GET);
					}
				} catch(Exception e) {}
				
				if(repeatCount > 0) repeatedCount++;
				
				// The timer is created only once, so later "3" events do not restart it. Ticks are
				// posted to the main looper every second after a one-second delay; with a
				// displayTime of 3, the third tick reports a duration of 3 and stops the timer.
				if(timerTask == null) {
					timerTask = new TimerTask() {
						@Override
						public void run() {
		                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                				if(paused) return;
                                	elapsedSeconds++;
                					// A displayTime of 0 or less never matches, because the first
                					// counted tick already makes elapsedSeconds 1, so no duration
                					// report is sent.
                					if(elapsedSeconds == displayTime) {
                						sendReport(1, elapsedSeconds);
                						cancelTimer();
                					}
                                }
                            });
						}
					};
					elapsedSeconds = 0;
					timer = new Timer();
					timer.schedule(timerTask, 1000, 1000);
					startTime = dateFormat.format(new Date());
				}
			} else if(message.equals("4")) {
				if(closed) return;
				// A repeatCount of 0 always plays again; otherwise the animation plays again while
				// repeatedCount is below repeatCount. With repeatCount 2 and repeatedCount 2, the
				// timeout runs one second later. A repeatedCount above repeatCount does nothing.
				if(repeatCount == 0) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(!closed && dravibexView != null) dravibexView.play();
						}
					});
				} else if(repeatedCount < repeatCount) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(!closed && dravibexView != null)dravibexView.play();
						}
					});
				} else if(repeatedCount <= repeatCount) {
					if(handler != null) handler.removeCallbacks(timeoutRunnable);
					handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(timeoutRunnable, 1000);
				}
			} else if(message.equals("5")) {
				if(repeatCount != 0) repeatedCount++;
			} else if(message.equals("6")) {
				if(dravibexView != null) dravibexView.onPause();
			} else if(message.equals("7")) {
				if(dravibexView != null) dravibexView.onPause();
			} else if(message.equals("8")) {
				if(hasInteraction) sendInteractionReport();
			} else if(message.equals("9")) {
				if(dravibexView != null) dravibexView.onPause();
			} else if(message.equals("10")) {
				// Marks the ad as closed, so later "4" events return at once, and sends the expand
				// URL if one was given.
				closed = true;
				repeatCount = -1;

				try {
					if(expandUrl == null) return;
					LogUtil.getInstance().debug(getClass(),"[GI] sendReport [expandURL] : " + expandUrl);
					new HttpRequest().send(expandUrl, null, HttpRequest.Method.GET);
				} catch(Exception e) {
					LogUtil.getInstance().printException(getClass(), e);
				}
			} else if(message.equals("11")) {
			}
		} else if(type == 200) {
			if(message.equals("close")) {
				close();
			} else {
				performAction(message);
			}
		} else if(type == 300) {
			if(message.equals("0")) {
				close();
			}
		}
	}
	
	/**
	 * Sends a report to the view report URL.
	 * @param rpttype 0: interaction count, 1: duration
	 * @param value
	 */
	private void sendReport(int rpttype, int value) {
		// Sends nothing before the impression is confirmed or when there is no view URL. Otherwise
		// it fills {START} and {END}, then fills {DURATION} for type 1 or {IRCNT} for type 0; for
		// example, type 1 with value 3 turns "d={DURATION}" into "d=3". Any placeholder left
		// without a value stays in the URL.
		try {			
			String transUrl = null;
			
			if(!impressionSent) {
				LogUtil.getInstance().error(getClass(), "Failed to send 3D Ad impression.");
				return;
			}
			
			if(viewReportUrl != null) {
				transUrl = viewReportUrl;
			} else {
				return;
			}
			
			endTime = dateFormat.format(new Date());
			
			if(startTime != null) transUrl = transUrl.replace("{START}", String.valueOf(startTime));
			if(endTime != null) transUrl = transUrl.replace("{END}", String.valueOf(endTime));

			switch(rpttype) {
			case 1:
				transUrl = transUrl.replace("{DURATION}", String.valueOf(value));
				break;
			case 0:
				transUrl = transUrl.replace("{IRCNT}", String.valueOf(value));
				break;
			}
			
			if(transUrl == null) return;
			
			LogUtil.getInstance().debug(getClass(),"[GI] sendReport [" + rpttype + "] : " + transUrl);
			new HttpRequest().send(transUrl, null, HttpRequest.Method.GET);
		} catch(Exception e) {
			LogUtil.getInstance().printException(getClass(), e);
		}
	}
	
	/**
	 * interaction 발송
	 */
	private void sendInteractionReport() {
		// Fills {IDX01} to {IDX09} from slots 0 to 8 and {IDX10} from slot 9; for example, a count
		// of 2 at index 1 gives {IDX01}=2. Unlike sendReport, it does not wait for impressionSent.
		try {			
			String transUrl;
			
			if(interactionUrl != null) {
				transUrl = interactionUrl;
			} else {
				return;
			}
			
			for(int i=0; i<interactionCounts.length; i++) {
				if(i < 9) {
					transUrl = transUrl.replace("{IDX0"+(i+1)+"}", String.valueOf(interactionCounts[i]));
				} else {
					transUrl = transUrl.replace("{IDX"+(i+1)+"}", String.valueOf(interactionCounts[i]));
				}
			}
			
			LogUtil.getInstance().debug(getClass(),"[GI] sendReport [transInteractionURL] : " + transUrl);
			new HttpRequest().send(transUrl, null, HttpRequest.Method.GET);
		} catch(Exception e) {
			LogUtil.getInstance().printException(getClass(), e);
		}
	}
	
	boolean impressionSent = false;
	
	/**
	 * Returns "0" when the view is loaded and attached, "1" when the engine version or path is
	 * missing, and "5" on an exception or when no container is found. Otherwise it closes and
	 * returns the loader's result, which is "" when align is neither bottom value. "ad", "imp" and
	 * "pak_path" are required.
	 */
	public final String loadAd(Object divObj) {
		String rlt = "";
		
		try {
			JSONObject jsonObj = (JSONObject) divObj;
			JSONObject ttImage = jsonObj.getJSONObject("ad");
			
			try {
				displayTime = ttImage.getInt("cg_time");
			} catch(Exception e1) {	}
			
			try {
				interactionThreshold = ttImage.getInt("cg_ircnt");
			} catch(Exception e1) {	}
			
			impressionUrl = ttImage.getString("imp");

			try {
				rules = ttImage.getJSONObject("rule");
			}catch(Exception e){}
			
			try {
				viewReportUrl = ttImage.getString("view");
			}catch(Exception e){}
			
			try {
				interactionUrl = ttImage.getString("interaction");
			}catch(Exception e){}
			
			if(!ttImage.isNull("expand")) {
				expandUrl = ttImage.getString("expand");
			}
			
			if(!ttImage.isNull("pkg_type")) {
				packageType = ttImage.getString("pkg_type");
			}
			
			if(!ttImage.isNull("pkg_repeat")) {
				repeatCount = ttImage.getInt("pkg_repeat");
			}
			
			int cpVersion = PlatformManager.getInstance().engineInfo.getEngineVersion();
			String iPath = PlatformManager.getInstance().engineInfo.getEnginePath();

			LogUtil.getInstance().debug(getClass(),"i ver >>> " + cpVersion);
			LogUtil.getInstance().debug(getClass(),"i path >>> " + iPath);
			String pakPath = jsonObj.getString("pak_path");
			LogUtil.getInstance().debug(getClass(),"i pakpath >>> " + pakPath);
			
			if(cpVersion == 0 || iPath == null || pakPath == null) {
				close();
				return "1";
			}
			
			Map<String,String> _params = new HashMap<String,String>();
			_params.put("ENGINE_VERSION", String.valueOf(PlatformManager.getInstance().engineInfo.getEngineVersion()));
			_params.put("ENGINE_PATH", PlatformManager.getInstance().engineInfo.getEnginePath());
			_params.put("CONTENTS_PATH", jsonObj.getString("pak_path"));
			
			// This is the teardown used by the repeat timeout: it removes and releases the view on
			// the UI thread, cancels the timer and calls listener.onClosed, which close itself
			// does not call.
			timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {	
								if(dravibexView != null) {
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if(dravibexView == null) return;
											if(container != null) container.removeView(dravibexView);
											dravibexView.onPause();
											dravibexView.onDestroy();
											dravibexView.release();
											dravibexView = null;
										}
									});
								}
							} catch (Exception ie) {}
							cancelTimer();
							listener.onClosed();
						}
					});
				}
			};
			
			// An existing dravibexView is reused across loadAd calls.
			if(dravibexView == null) {
				dravibexView = new ViewDravibex(context);
				dravibexView.setActivity((Activity)context);
			}
			
			if(align == AdlibConfig.IconAlign.BOTTOM_LEFT) {
				rlt = dravibexView.loadContents(activity, this, _params, "LEFT");
			} else if(align == AdlibConfig.IconAlign.BOTTOM_RIGHT) {
				rlt = dravibexView.loadContents(activity, this, _params, "RIGHT");
			}

			LogUtil.getInstance().debug(getClass(),"[GI] rlt : " + rlt);
			if(rlt != null && rlt.equals("0")) {
				if(container == null) {
					// When no container is given, the first ViewGroup child of the content view is
					// found, skipping children that fail the cast; its parent is then cast to
					// FrameLayout and used as the container.
					ViewGroup mparent = (ViewGroup) activity.findViewById(android.R.id.content);
					ViewGroup view = null;
					for(int i=0; i < mparent.getChildCount(); i++) {
						try {
							view = (ViewGroup) mparent.getChildAt(i);
							break;
						} catch(Exception e) {}
					}
					
					if(view == null) {
						close();
						return "5";
					}
					
					container = (FrameLayout)view.getParent();
				}
				
				container.addView(dravibexView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				close();
				return rlt;
			}
		} catch(Exception e) {
			LogUtil.getInstance().printException(getClass(), e);
			return "5";
		}
		return rlt;
	}
	
	/**
	 * Tears down the view, clears the container field of the listener's iconFrame and cancels the
	 * timer; it does not call listener.onClosed.
	 */
	public final void close() {
		try {
			if(dravibexView != null) {
				// Removal is posted to the UI thread, so dravibexView stays non-null until that
				// runs. An exception here is swallowed and cancelTimer still runs.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(dravibexView == null) return;
						if(container != null) container.removeView(dravibexView);
						dravibexView.onPause();
						dravibexView.onDestroy();
						dravibexView.release();
						dravibexView = null;
					}
				});
			}
			
			listener.iconFrame.container = null;
		} catch (Exception ie) {}
		
		cancelTimer();
	}
}
