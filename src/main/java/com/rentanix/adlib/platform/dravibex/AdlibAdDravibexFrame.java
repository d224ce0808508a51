/*
 * Loads one 3D ad from a JSON description into a ViewDravibex, attaches it to a FrameLayout and
 * reacts to the view's trigger callbacks. loadAd must run first, because it fills the report URLs,
 * counters and rule table that onTrigger, performAction and the report methods read later. Trigger
 * result 100 carries lifecycle messages, result 200 carries a rule index or "close", and result
 * 300 with "0" closes. Reports are GET requests whose responses are not read, apart from the
 * impression: its success unlocks the view reports for duration or interaction count. An expand
 * report goes out on message 10 and a per-index interaction report on message 8, while close and
 * the icon-mode hide task both tear the view down on the main thread and stop the timer.
 */
package com.rentanix.adlib.platform.dravibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibDravibexAdListener;
import com.rentanix.adlib.dravibex.view.ViewDravibex;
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

import org.json.JSONObject;

/**
 * Hosts one ViewDravibex inside a FrameLayout and turns its trigger callbacks into actions and GET
 * reports (impression, view time, interaction, expand). Icon mode needs iconAlign and a
 * DravibexAdLoader; full mode has no iconAlign and uses a FullDravibexAdLoader.
 */
public class AdlibAdDravibexFrame implements ViewOnDravibexListener {

	// View Mode
	ViewDravibex dravibexView;
	/**
	 * Parent for the view; when it is still null at load time, loadAd takes one from the
	 * activity's content view.
	 */
	FrameLayout container = null;

	/**
	 * Set only by the icon-mode constructor by casting the context, so icon mode needs an Activity
	 * context; full mode leaves it null and so needs a non-null container, or the lookup in loadAd
	 * throws and it returns "5".
	 */
	private Activity activity = null;
	private Context context = null;

	// configuration
	private AdlibConfig.IconAlign iconAlign = null;
	/**
	 * Icon-mode owner; close releases its engine and the hide task cancels it.
	 */
	private DravibexAdLoader loader = null;

	/**
	 * Full-mode owner; close unlinks it and releases its requester.
	 */
	private FullDravibexAdLoader holder = null;
	private String adId = null;
	
	/**
	 * Report URLs read from the ad JSON; when one is null, its report is skipped.
	 */
	private String impUrl = null;
	private String viewUrl = null;
	private String interactionUrl = null;
	private String expandUrl = null;
	private String pkgType = null;

	// Timer
	private int elapsedSeconds = 0;
	/**
	 * Seconds of unpaused display before the duration report; the default is 3 unless cg_time
	 * supplies another value.
	 */
	private int displayTime = 3;
	private TimerTask ticker = null;
	private Timer timer = null;
	
	/**
	 * Read from pkg_repeat: 0 lets the button always replay, a positive n allows replays until
	 * tapCount reaches n, and -1 is set once the ad expands.
	 */
	private int repeatCount = 0;
	/**
	 * Counts impression messages while repeatCount is positive, and message 5 while repeatCount is
	 * nonzero.
	 */
	private int tapCount = 0;
	private Handler handler;
	/**
	 * Built in loadAd for icon mode only; the handler keeps a single delayed run of it pending.
	 */
	private Runnable hideTask;
	
	private boolean expanded = false;
	
	private boolean paused = false;
	
	/**
	 * Total of interactionCounts at which one view report is sent; the default is 1 unless
	 * cg_ircnt supplies another value.
	 */
	private int interactionThreshold = 1;
	/**
	 * One counter per rule index 1 to 10, stored at index minus one.
	 */
	private int[] interactionCounts = new int[10];
	private boolean hasInteraction = false;
	
	/**
	 * Rule table keyed "idx" plus the index, each entry holding action_no and action_value; it
	 * stays null when the ad has no rule.
	 */
	private JSONObject rules = null;

	private String startTime = null;
	private String endTime = null;

	/**
	 * Timestamps in this pattern fill {START} and {END} in the view report.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Set from the impression request's handler only when its message is 2; view reports are
	 * dropped until then.
	 */
	boolean impressionReady = false;
	
	private String prefName = "dravibexPref";
	
	private boolean fullScreen = false;
	
	private AdlibDravibexAdListener listener;

	public AdlibAdDravibexFrame(Context context,	String adId, AdlibConfig.IconAlign iconAlign, DravibexAdLoader loader, FrameLayout _container) {
		this.context = context;
		this.activity = (Activity) context;
		this.adId = adId;
		this.iconAlign = iconAlign;
		this.loader = loader;
		this.holder = null;
		this.container = _container;
		this.fullScreen = false;
	}
	
	public AdlibAdDravibexFrame(Context context, String adId, FullDravibexAdLoader loader, FrameLayout _container, boolean isFullScreen, AdlibDravibexAdListener listener) {
		this.context = context;
		this.activity = null;
		this.adId = adId;
		this.iconAlign = null;
		this.loader = null;
		this.holder = loader;
		this.container = _container;		
		this.fullScreen = isFullScreen;
		this.listener = listener;
	}

	/**
	 * Cancels and drops the timer so that a later impression message can start a fresh one;
	 * exceptions are swallowed so close can always call it.
	 */
	final void stopTimer() {
		try {
			if(timer!=null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			if(ticker!=null) ticker = null;
		} catch(Exception e) {}

	}
	
	/**
	 * Looks up action_no and action_value for the rule "idx" plus indexNo; a missing rule or table
	 * leaves actionNo null, and the method returns after logging.
	 */
	private void performAction(String indexNo) {
		
		String actionNo = null;
		String actionValue = null;
		
		try {

			actionNo = rules.getJSONObject("idx" + indexNo).getString("action_no");
			actionValue = rules.getJSONObject("idx" + indexNo).getString("action_value");

		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}

		LogUtil.getInstance().logDebug(getClass(),
				"[GI] performAction indexNo : " + indexNo
						+ ", advrts_actn_cd : " + actionNo + ", actn_val : "
						+ actionValue);

		if (actionNo == null)
			return;
		
		
		// Only 03, 05 and 07 have effects; the other listed codes and unknown codes do nothing.
		if (actionNo.equals("01")) {
			
		} else if (actionNo.equals("02")) {
			
		} else if (actionNo.equals("03")) { //call
			
			if(!actionValue.equals("")) { 
				// Opens the dialer with the value as a tel: number; the NEW_TASK flag lets a
				// non-Activity context start it.
				Intent callintent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+actionValue));
				callintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(callintent);
				} catch (Exception e) {
					LogUtil.getInstance().logInfoException(getClass(), e);
				}
			} 
			
		} else if (actionNo.equals("04")) {
			
		} else if (actionNo.equals("05")) { //link
			
			if(!actionValue.equals("")) {
				// Hands the link to the platform click handler, then notifies the listener, which
				// only the full-mode constructor sets.
				AdPlatform.getInstance().handleClick(context, actionValue, adId, 4, 100, 3);
				if(this.listener!=null) this.listener.onClicked();
			}
			
		} else if (actionNo.equals("06")) {
			
		} else if (actionNo.equals("07")) {
			
			try {
				// Counts a tap for this rule index and sums all counters. With a threshold of 3,
				// the third tap on any indexes brings the total to 3 and sends one view report
				// with {IRCNT}=3; later taps pass 3 and send nothing. An index outside 1 to 10
				// throws and is only logged.
				int idx = Integer.parseInt(indexNo);
				interactionCounts[idx-1]++;
				int interactionCnt = 0;
				for(int i=0; i<interactionCounts.length; i++) { interactionCnt = interactionCnt + interactionCounts[i]; }

				if(interactionCnt>0) hasInteraction = true;
				
				LogUtil.getInstance().logDebug(getClass(), "interactionCnt >> " + interactionCnt + ", chkInteractionCnt >>"+interactionThreshold);
				
				if(interactionCnt == interactionThreshold) sendReport(0, interactionCnt);
				
			} catch(Exception e) {
				LogUtil.getInstance().logInfoException(getClass(), e);
			}
			
		}

	}

	/**
	 * Dispatches view callbacks; nothing happens once dravibexView is null, which follows once the
	 * teardown posted by close or the hide task has run.
	 */
	@Override
	public void onTrigger(int result, String msg) {

		LogUtil.getInstance().logDebug(getClass(), "[GI] onTrigger message : "+msg+", result : "+result);
		
		if(dravibexView==null) return;
		
		if (result == 100) { 

			if (msg.equals("1")) {

				View _view = new View(context);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
				_view.setLayoutParams(params);
				_view.setVisibility(View.INVISIBLE);

				return;
			}
	
			if (msg.equals("2")) {

			}
			else if (msg.equals("3")) { // impression
				
				try {
					// The impression GET runs on every message 3, but only a success reply flips
					// impressionReady.
					if (impUrl != null) { 
						Handler iHandler = new Handler () {
							public final void handleMessage(Message m) {
								if (m.what == 2) { // 성공
									impressionReady = true;
								}
							}
						}; 
						new HttpRequestTask(iHandler).request(impUrl, null, HttpRequestTask.HttpMethod.GET);
			       }

				} catch (Exception e) {}
				
				// Impressions count as taps only while a positive repeat limit is active.
				if(repeatCount > 0) {
					tapCount++;
				}
				
				// 표시완료를 위해 내부 타이머를 동작
				if (ticker == null) {

					// Only the first impression starts a timer. Ticks are posted to the main
					// thread every second after a one-second delay, so with displayTime 3 the
					// duration report goes out about three seconds after start and the timer
					// stops.
					ticker = new TimerTask() {
						public final void run() {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								// run on ui thread
									public void run() {

										if(!paused) {
											elapsedSeconds++;
											if (elapsedSeconds == displayTime) {
												sendReport(1, elapsedSeconds);
												stopTimer();
											}
						                }
									}
								});
							}
					};

					elapsedSeconds = 0;
					timer = new Timer();
					timer.schedule(ticker, 1000, 1000);
					// Start time of the display, used later as {START}.
					startTime = dateFormat.format(new Date());
				}
				
				return;
				
			} 
			else if (msg.equals("4")) { // button click
				
				// The button is handled only in icon mode and only before expansion.
				if(iconAlign==null) return;
				if(expanded) return;
				
				if(repeatCount == 0) {
					
					activity.runOnUiThread(new Runnable() {
						public final void run() {
							if(!expanded && dravibexView!=null) dravibexView.replay();
						}
					});

					return;
				}
				
				// With repeatCount 2, the button replays while tapCount is 0 or 1, schedules the
				// hide at exactly 2 and is ignored above 2.
				if(tapCount < repeatCount) {
					
					activity.runOnUiThread(new Runnable() {
						public final void run() {
							if(!expanded && dravibexView!=null) dravibexView.replay();
						}
					});

					return;
				}
				
				if(tapCount > repeatCount) return;
				
				// Removing any pending hide first keeps only one hide scheduled, one second after
				// the latest qualifying tap.
				if(handler != null) {
					handler.removeCallbacks(hideTask);
				}
				
				handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(hideTask, 1000);

				return;
			}
			
			else if(msg.equals("5")) {
				if(repeatCount == 0) return;
				tapCount = tapCount + 1;
				return;
			}
			else if (msg.equals("6")) {
				if(dravibexView!=null) dravibexView.onPause();
				return;
			}
			else if (msg.equals("7")) { // 3D onPause

				
				if(dravibexView!=null) dravibexView.onPause();
				return;
			}
			
			else if(msg.equals("8")) {
				// The per-index report is sent only after at least one message 07 action.
				if(hasInteraction) sendInteractionReport();
				return;
			}
			else if(msg.equals("9")) {
				if(dravibexView!=null) dravibexView.onPause();
				return;
			}
			else if(msg.equals("10")) { //on opening full ad
				
				// Marks the expansion so the button is ignored, and sets repeatCount to -1 so
				// impression messages stop counting taps.
				expanded = true;
				
				repeatCount = -1;
				
				try {
					if(expandUrl == null) return;
					LogUtil.getInstance().logDebug(getClass(), "[GI] sendReport [expandURL] : "+expandUrl);
					new HttpRequestTask().request(expandUrl, null, HttpRequestTask.HttpMethod.GET);
				} catch(Exception e) {
					LogUtil.getInstance().logInfoException(getClass(), e);
				}
			}
			else if(msg.equals("11")) {

			}
			
		}
		else if (result == 200) {

			// "close" ends the ad; any other message is treated as a rule index.
			if(msg.equals("close")) {
				if(this.listener!=null) this.listener.onClosed();
				close();
			}
			else {
				performAction(msg);
			}
			

		}
		else if (result == 300) {
			
			if(msg.equals("0")) {
				if(this.listener!=null) this.listener.onClosed();
				close();
			}
		}
		
		

	}


	/**
	 * Builds the view report from viewUrl by replacing {START} and {END}, then {IRCNT} for type 0
	 * or {DURATION} for type 1; the placeholder of the other type stays in the URL.
	 */
	private void sendReport(int type, int value) {
		
		try {
			if(!impressionReady) {
				LogUtil.getInstance().logErrorIfDebug(getClass(), "Failed to send 3D Ad impression.");
				return;
			}

			if (viewUrl == null) return; 
			
			// End time is taken at send time, so it differs between the interaction and duration
			// reports.
			endTime = dateFormat.format(new Date());
			
			String _url = viewUrl;

			if(startTime!=null) _url = _url.replace("{START}", startTime+"");
			if(endTime!=null) _url = _url.replace("{END}", endTime+"");
			
			switch (type) {
			case 0: // InteractionCnt
				_url = _url.replace("{IRCNT}", value+""); 
				break;
			case 1: // setDisplayTime
				_url = _url.replace("{DURATION}", value+""); 
				break;
			}
			
			if(_url==null) return;
			
			LogUtil.getInstance().logDebug(getClass(), "[GI] sendReport ["+type+"] : "+_url);
				
			new HttpRequestTask().request(_url, null, HttpRequestTask.HttpMethod.GET);
		
		} catch(Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}

	}
	
	/**
	 * Fills {IDX01} to {IDX09} and {IDX10} with the per-index counters; for example,
	 * interactionCounts[0]=2 replaces {IDX01} with 2, and interactionCounts[9] fills {IDX10}.
	 */
	private void sendInteractionReport() {

		try {
			
			if(interactionUrl==null) return;
			
			String _url = interactionUrl;

			for(int i=0; i<interactionCounts.length; i++) {
				if(i<9) {
					_url = _url.replace("{IDX0"+(i+1)+"}", interactionCounts[i]+"");
				} else {
					_url = _url.replace("{IDX"+(i+1)+"}", interactionCounts[i]+"");
				}
			}
			
			LogUtil.getInstance().logDebug(getClass(), "[GI] sendReport [transInteractionURL] : "+_url);
			
			new HttpRequestTask().request(_url, null, HttpRequestTask.HttpMethod.GET);
		
		} catch(Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}

	}

	/**
	 * Returns "0" when the view started and was attached, "1" when the engine or pak path is
	 * missing, and "5" on any exception or when no root view is found; otherwise it closes and
	 * returns the view's own start code.
	 */
	public final String loadAd(Object adinfo) {

		String ret = "";
		
		try {
			JSONObject jsonObject = (JSONObject)adinfo;
			JSONObject adobj = jsonObject.getJSONObject("ad");
			
			// Optional values keep their defaults when absent or malformed.
			try { displayTime = adobj.getInt("cg_time"); } catch (Exception e) { }
			try { interactionThreshold = adobj.getInt("cg_ircnt"); } catch (Exception e) { }

			// imp is required: a missing value throws here and the load returns "5".
			impUrl = adobj.getString("imp");
			try { 
				rules = adobj.getJSONObject("rule");
			} catch (Exception e) { }
			try { viewUrl = adobj.getString("view"); } catch (Exception e) { }
			try { interactionUrl = adobj.getString("interaction"); } catch (Exception e) { }
			
			if (!adobj.isNull("expand")) expandUrl = adobj.getString("expand");
			if (!adobj.isNull("pkg_type")) pkgType = adobj.getString("pkg_type");
			if (!adobj.isNull("pkg_repeat")) repeatCount = adobj.getInt("pkg_repeat");

			int i_ver = AdPlatform.getInstance().engineInfo.getEngineVersion();
			String i_path = AdPlatform.getInstance().engineInfo.getEnginePath();
			
			LogUtil.getInstance().logDebug(getClass(), "i ver >>> " + i_ver);
			LogUtil.getInstance().logDebug(getClass(), "i path >>> " + i_path);
			LogUtil.getInstance().logDebug(getClass(), "i pakpath >>> " + jsonObject.getString("pak_path"));
			
			if(i_ver==0 || i_path==null || jsonObject.getString("pak_path")==null) {
				close();
				return "1";
			}
			
			// A flag under this preference key records whether the current engine folder was
			// deleted. While it reads false, each load tries again, and the flag is written only
			// when the folder exists.
			String _pak = "4.300"; // before file remove
			
			if(!readPrefBoolean(_pak)) {
				deleteFilePathOnAssetsFolder(_pak);
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put("ENGINE_VERSION", AdPlatform.getInstance().engineInfo.getEngineVersion()+"");
			map.put("ENGINE_PATH", AdPlatform.getInstance().engineInfo.getEnginePath());
			map.put("CONTENTS_PATH", jsonObject.getString("pak_path"));

			if (iconAlign != null) {

				// The hide task detaches and destroys the view on the main thread, then stops the
				// timer and cancels the loader's engine.
				this.hideTask = new Runnable() {
					public final void run() {
						
						activity.runOnUiThread(new Runnable() {
							public final void run() {
								try {
									if (dravibexView != null) {		
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											public final void run() {
												if (dravibexView == null) return;
												if (container != null) container.removeView(dravibexView);
												dravibexView.onPause(); dravibexView.onDestroy(); dravibexView.release();
												dravibexView = null;
											}
										});

									}

								} catch(Exception e) {}
								
								stopTimer();
								loader.cancel();
								
							}
						});

					}
				};
								
			}


			// An existing view is reused; closeHidden follows the full-screen flag.
			if (dravibexView == null) { 
				
				dravibexView = new ViewDravibex(context); 
				
				dravibexView.closeHidden = this.fullScreen;

			}

			// A null iconAlign starts full content; any align other than the two bottom ones
			// leaves ret as "", which the next check treats as failure.
			if(iconAlign == null) {
				dravibexView.contentType = "FULL";
				ret = dravibexView.start(context, this, map);
			} else if (iconAlign == AdlibConfig.IconAlign.BOTTOM_LEFT) { //왼쪽
				ret = dravibexView.startWithIcon(context, this, map, "LEFT");
			} else if (iconAlign == AdlibConfig.IconAlign.BOTTOM_RIGHT) { //오른쪽
				ret = dravibexView.startWithIcon(context, this, map, "RIGHT");
			}

			LogUtil.getInstance().logDebug(getClass(), "[GI] rlt : "+ret);
			
			// Any result other than "0", including null, closes the frame before returning.
			if(ret==null || (ret!=null && !ret.equals("0"))) {
				close();
				return ret;
			}
			
			if(container==null) {
				
				// Uses the parent of the first ViewGroup child of the content view; children that
				// fail the cast are skipped.
				ViewGroup contentView = (ViewGroup)activity.findViewById(android.R.id.content);
				ViewGroup rootView = null;

				for (int i = 0; i < contentView.getChildCount(); i++) {
					try {
						rootView = (ViewGroup) contentView.getChildAt(i);
						break;
					} catch (Exception e) {
					}
				}

				if(rootView==null) {close(); return "5";}
				container = (FrameLayout) rootView.getParent();
			}

			// The view fills the whole container.
			ViewGroup.LayoutParams cp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			container.addView(dravibexView, cp);
						
			return ret;
			
		} catch (Exception e) {
			
			LogUtil.getInstance().logInfoException(getClass(), e);
			return "5";

		}

	}


	public final void pause() {
		if(dravibexView!=null) dravibexView.onPause();
	}

	/**
	 * View teardown is posted to the main thread, so dravibexView stays set until that runs. Also
	 * unlinks this frame from its owner and releases the engine or requester.
	 */
	public final void close() {
		
		try {
			
			if (dravibexView != null) { 
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public final void run() {
						if (dravibexView == null) return;
						if (container != null) container.removeView(dravibexView);
						dravibexView.onPause(); dravibexView.onDestroy(); dravibexView.release();
						dravibexView = null;
					}
				});
			}
			
			// Clears the owner's link to this frame and releases the owner's engine, or in full
			// mode the holder's requester.
			if(loader!=null) {
				loader.iconAd.dravibexFrame = null;
				loader.engine.release();
			}
			
			if(holder!=null) {
				holder.dravibexAd.dravibexFrame = null;
				holder.adRequester.release();
			}

		} catch(Exception e) {}
		
		// Runs even when the teardown above threw.
		stopTimer();
		
	}
	
	public final void refreshContentType() {
		// Reapplies the view's current content type and id.
		if(dravibexView!=null) dravibexView.setContentType(dravibexView.contentType , dravibexView.contentId);
	}

	// removes the engine folder of the current version and stores the result under the given key
	private void deleteFilePathOnAssetsFolder(String key) {

		try {
			if (context == null) return;

			String ver = AdPlatform.getInstance().engineInfo.getEngineVersion() + "";
			// The folder name is "tridadrra" plus the engine version, so for example version 12
			// gives filesDir/tridadrra12.
			String path_assets = "tridadrra"+ver;

			File targetFolder = new File(context.getFilesDir().getAbsolutePath() + "/" + path_assets);

			if (targetFolder.exists() && targetFolder.isDirectory())
				writePrefBoolean(key, deleteRecursive(targetFolder));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes depth-first and stops at the first child that fails, returning false; a plain file
	 * is deleted directly.
	 */
	private boolean deleteRecursive(File path) {
		if (path.isDirectory()) {
			String[] children = path.list();
			for (int i = 0; i < children.length; i++) {
				if (!deleteRecursive(new File(path, children[i])))
					return false;
			}
		}
		return path.delete();
	}
	
	/**
	 * Returns false for a missing key, a null context or any error.
	 */
	private boolean readPrefBoolean(String key) {
		boolean isSuccess = false;

		try {
			synchronized (this) {
				if (context == null)
					return false;
				SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
				isSuccess  = settings.getBoolean(key, false);
			}
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}

		return isSuccess;
	}

	/**
	 * Skips the write when adId is null; commit writes synchronously.
	 */
	private void writePrefBoolean(String key, boolean success) {
		try {
			if (context == null || adId == null)
				return;

			SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, success);
			editor.commit();
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}

	}

}
