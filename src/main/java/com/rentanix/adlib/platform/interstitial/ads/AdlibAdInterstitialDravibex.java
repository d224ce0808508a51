/*
 * Shows a dravibex 3D interstitial ad by hosting a ViewDravibexOld engine view and reporting
 * impression, view-duration and interaction counts. loadAd reads the ad JSON (change time,
 * interaction threshold, rule, report URLs), checks the engine package recorded in the platform
 * prefs, and starts the view with this object as its listener. When the view is attached to a
 * window the imp URL is requested, and a reply with what 2 sets impressed, which sendReport
 * requires before it sends anything. The engine then calls onTrigger: result 100 carries engine
 * state messages, and result 200 carries a rule index that performAction resolves. destroyAd tears
 * down the view and the timer.
 */
package com.rentanix.adlib.platform.interstitial.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibInterstitialView;
import com.rentanix.adlib.dravibex.view.ViewDravibexOld;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 갭핑 3D 광고가 표시되는 클래스  
 *
 */
public class AdlibAdInterstitialDravibex extends AdlibInterstitialView implements ViewOnDravibexListener {
	/**
	 * context 	SDK 구동 시작 activity wrapper 객체 
	 */
	private Context context = null;
	/**
	 * adlib pk 값
	 */
	private String mediaKey = null;
	/**
	 * 광고 imp 요청 url
	 */
	private String impUrl = null;
	/**
	 * 광고 view 요청 url
	 */
	private String viewUrl = null;
	/**
	 * 광고 interaction 요청 url
	 */
	private String interactionUrl = null;
	/**
	 * 광고 리소스 load 결과
	 */
	private String loadResult = "";
	/**
	 * 시작 후 경과 시간
	 */
	private int elapsedSec = 0;
	/**
	 * 광고 전환 트리거에 설정된 시간(second)
	 */
	private int changeTime = 3;
	/**
	 * 경과 시간 카운터 타이머
	 */
	private TimerTask timerTask = null;
	/**
	 * 경과 시간 카운터 타이머
	 */
	private Timer timer = null;
	/**
	 * activity 백그라운드에 들어갔는지 여부
	 */
	private boolean paused = false;
	/**
	 * 인터렉션 광고 전환 트리거에 설정된 누적 카운트 
	 */
	private int interactionThreshold = 1;
	/**
	 * 내부에서 사용되는 인터렉션 누적 카운트 배열
	 */
	private int[] interactionCounts = new int[10];
	/**
	 * 인터렉션이 1회라도 있었는지 여부
	 */
	private boolean interacted = false;
	/**
	 * 트리거 및 액션 정보
	 */
	private JSONObject rule = null;
	/**
	 * 광고 임프레션 시작 시간(view report를 위함)
	 */
	private String startTime = null;
	/**
	 * 광고 임프레션 종료 시간(view report를 위함)
	 */
	private String endTime = null;
	/**
	 * view report를 위한 시간 포맷(yyyyMMddHHmmss)
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * 광고 임프레션 여부
	 */
	private boolean impressed = false;
	/**
	 * 엔진 리소스 파일 로드 여부 관련 preference 이름
	 */
	private String prefName = "dravibexPref";
	/**
	 * 갭핑광고가 표시되는 화면
	 */
	public ViewDravibexOld dravibexView;

	/**
	 * 갭핑 광고 표시 생성자
	 * @param context		SDK 구동 시작 activity 
	 * @param mediaKey		adlib pk 값
	 */
	public AdlibAdInterstitialDravibex(Context context, String mediaKey) {
		super(context);
		this.context = context;
		this.mediaKey = mediaKey;
		
		// The view is added as a child here so it sits in this layout before loadAd starts it.
		if (dravibexView == null) {
			dravibexView = new ViewDravibexOld(context, null);
		}
		this.addView(dravibexView);
	}
	
	/**
	 * 타이머를 중지
	 */
	private void stopTimer() {
		try {
			// cancel stops future runs and purge drops the cancelled task from the queue; clearing
			// both fields lets a later "2" trigger build a fresh counter.
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
				
			}
			if (timerTask == null) return;
			timerTask = null;
		} catch (Exception e) {}
	}

	/**
	 * 룰에 맞는 액션 수행 
	 * @param indexNo	스크립트에서 트리거 조건이 달성되어 넘겨주는 index
	 */
	private void performAction(String indexNo) {
		String advrtsActnCd = null; // ADVRTS_ACTN_CD
		String actnVal = null; // ACTN_VAL
		try {
			// index 는 1 부터
			advrtsActnCd = rule.getJSONObject("idx" + indexNo).getString("action_no");
			actnVal = rule.getJSONObject("idx" + indexNo).getString("action_value");
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}
		
		LogUtil.getInstance().logDebug(getClass(), "[GI] performAction indexNo : " + indexNo + ", advrts_actn_cd : "	+ advrtsActnCd + ", actn_val : " + actnVal);

		if (advrtsActnCd == null)
			return;

		// 03 : 전화걸기
		// 05 : 웹
		// 07 : 인터렉션 로그
		if (advrtsActnCd.equals("01") || advrtsActnCd.equals("02")) {
			
		} else if (advrtsActnCd.equals("03")) {
			// actn_val : 전화번호
			if (!actnVal.equals("")) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call; NEW_TASK allows starting it from a non-activity context.
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + actnVal));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					LogUtil.getInstance().logInfoException(getClass(), e);
				}
			}
			
		} else if (advrtsActnCd.equals("04")) {
			
		} else if (advrtsActnCd.equals("05")) {
			// actn_val : url
			if (!actnVal.equals("")) {
				AdPlatform.getInstance().openUrl(context, actnVal, mediaKey, 4, 2, 3);
			}
			
		} else if (advrtsActnCd.equals("06")) {
			
		} else if (advrtsActnCd.equals("07")) {
			try {
				// The index is 1-based, so "1" increments interactionCounts[0]; anything outside
				// 1..10 throws and is only logged.
				int indexNo_i = Integer.parseInt(indexNo);
				interactionCounts[indexNo_i - 1]++;
				int total = 0;

				for (int i = 0; i < interactionCounts.length; i++) {
					total += interactionCounts[i];
				}
				if (total > 0) {
					interacted = true;
				}
				LogUtil.getInstance().logDebug(getClass(), "interactionCnt >> "
						+ total + ", chkInteractionCnt >>" + interactionThreshold);

				// Equality means the interaction report is sent once: with a threshold of 3, the
				// third interaction sends IRCNT=3 and later ones push the total past 3 without
				// sending again.
				if (total == interactionThreshold) {
					sendReport(0, total);
				}

			} catch (Exception e) {
				LogUtil.getInstance().logInfoException(getClass(), e);
			}
		}
	}

	@Override
	public void onTrigger(int result, String message) {
		LogUtil.getInstance().logDebug(getClass(), "[GI] onTrigger message : " + message + ", result : " + result);

		// destroyAd nulls the view, so triggers arriving after teardown are ignored.
		if (this.dravibexView == null) return;
		
		// 광고 처리
		if(result == 100){
			if(message.equals("1")){
				// 1*1 픽셀 뷰 생성
				View view = new View(context);
				view.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
				view.setVisibility(View.INVISIBLE);
				
				return;
			} else if (message.equals("2")) {
				// <광고 전환 시간 계산 루프>
				if (timerTask == null) {
					timerTask = new TimerTask() {
						@Override
						public void run() {
							// The TimerTask runs on the timer thread; posting to the main looper
							// keeps elapsedSec, paused and stopTimer on the main thread. With
							// changeTime 3, the third unpaused tick sends DURATION=3 and stops the
							// timer; ticks while paused are not counted.
							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (!paused) {
										elapsedSec++;

										if (elapsedSec == changeTime) {
											sendReport(1, elapsedSec);
											stopTimer();
										}
									}
								}
							});
							
						}
					};
					
					elapsedSec = 0;
					timer = new Timer();
					// First tick after one second, then every second.
					timer.schedule(timerTask, 1000, 1000);
					startTime = dateFormat.format(new Date());
					return;
				}
			} else if (!message.equals("3") && !message.equals("4") && !message.equals("5")) {
				// Messages 6, 7 and 9 pause the engine view; 8 sends the per-index counts only if
				// at least one "07" interaction has been recorded.
				if (message.equals("6") || message.equals("7") || message.equals("9")) {
					if (this.dravibexView != null) {
						this.dravibexView.onPause();
					}
				} else if (message.equals("8") && interacted) {
					sendInteractionReport();
				}
			}
		}
		// 룰에 따른 광고 처리
		else if(result == 200){
			performAction(message);
		}
	}

	/**
	 * view 리포트 URL의 값을 채워서 전송하는 함수
	 * @param type			리포트 유형
	 * 0 == interaction 리포트
	 * 1 == view durartion 리포트
	 * @param value			리포트 타입에 따라 변할수 있는 값
	 */
	private void sendReport(int type, int value) {
		try {
			// Reports before the imp request succeeds are dropped, not queued.
			if(!impressed){
				LogUtil.getInstance().logErrorIfDebug(getClass(), "Failed to send 3D Ad impression.");
				return;
			}
			if (viewUrl == null) return;
			endTime = dateFormat.format(new Date());
			
			String url = viewUrl;
			
			if (startTime != null) {
				// Placeholders not found in the URL are left as they are; only the one matching
				// type ({IRCNT} or {DURATION}) is filled.
				url = url.replace("{START}", startTime + "");
			}
			
			if (endTime != null) {
				url = url.replace("{END}", endTime + "");
			}
			
			switch(type){
			case 0:// interaction
				url = url.replace("{IRCNT}", value + "");
				break;
			case 1:// view
				url = url.replace("{DURATION}", value + "");
				break;
			}

			if (url == null) return;
			LogUtil.getInstance().logDebug(getClass(), "[GI] sendReport [" + type + "] : " + url);
			HttpRequestTask task = new HttpRequestTask();
			task.sendRequest(url, null, HttpRequestTask.HttpMethod.GET);
			
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}
		
	}

	/**
	 * 인덱스별 인터렉션 누적 카운트 리포트를 전송 
	 * {IDX01}~{IDX10}
	 */
	private void sendInteractionReport() {
		try {
			if (interactionUrl == null) return;
			
			String url = interactionUrl;
			
			// Indexes 0 to 8 fill {IDX01} to {IDX09} and index 9 fills {IDX10}; for example
			// counts[0]=2 replaces {IDX01} with "2".
			for (int i = 0; i < interactionCounts.length; i++) {
				if(i < 9){
					url = url.replace("{IDX0"+(i+1)+"}", interactionCounts[i] + "");
				}else{
					url = url.replace("{IDX"+(i+1)+"}", interactionCounts[i] + "");	
				}
			}

			LogUtil.getInstance().logDebug(getClass(), "[GI] sendReport [transInteractionURL] : " + url);
			HttpRequestTask task = new HttpRequestTask();
			task.sendRequest(url, null, HttpRequestTask.HttpMethod.GET);
			
		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}
		
	}
	
	@Override
	public final boolean loadAd(Object data) {
		try{
			JSONObject result = (JSONObject)data;
			JSONObject ad = result.getJSONObject("ad");
			try{
				// cg_time and cg_ircnt are optional; when absent the defaults of 3 seconds and 1
				// interaction stay.
				changeTime  = ad.getInt("cg_time");
			} catch(Exception e) {
			}
			
			try{
				interactionThreshold  = ad.getInt("cg_ircnt");
			} catch(Exception e) {
			}
			
			// imp is required: if it is missing, getString throws to the outer catch and loadAd
			// returns false.
			impUrl = ad.getString("imp");
			
			try{
				rule = ad.getJSONObject("rule");
			} catch(Exception e) {
			}
			
			try{
				viewUrl  = ad.getString("view");
			} catch(Exception e) {
			}
			
			try{
				interactionUrl  = ad.getString("interaction");
			} catch(Exception e) {
			}
			
			int i_ver = AdPlatform.getInstance().prefs.getPakVersion();
			String i_path = AdPlatform.getInstance().prefs.getPakPath();
			
			LogUtil.getInstance().logDebug(getClass(), "i ver >>> "+ i_ver);
			LogUtil.getInstance().logDebug(getClass(), "i path >>> "+ i_path);
			LogUtil.getInstance().logDebug(getClass(), "i pakpath >>> "+ result.getString("pak_path"));
				
			// A missing pak_path throws from getString rather than returning null; a zero engine
			// version or null engine path destroys the view and fails the load.
			if(i_ver == 0 || i_path == null || result.getString("pak_path") == null){
				destroyAd();
				return false;
			}
			
			// 이전 엔진 리소스 디렉토리를 한 번 삭제하고 그 결과를 저장
			if(!getLibraryConfig("4.300")){
				try{
					if(context != null) {
						String v = "" + AdPlatform.getInstance().prefs.getPakVersion();
						File deleteDir = new File(context.getFilesDir().getAbsolutePath()
								+ "/tridadrra" + v);
						if (deleteDir.exists() && deleteDir.isDirectory())
							setLibraryConfig("4.300", deleteRecursively(deleteDir));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			HashMap<String, String> initParam = new HashMap<String, String>();
			initParam.put("ENGINE_VERSION", AdPlatform.getInstance().prefs.getPakVersion()+"");
			initParam.put("ENGINE_PATH", AdPlatform.getInstance().prefs.getPakPath());
			initParam.put("CONTENTS_PATH", result.getString("pak_path"));
			// start needs an Activity, so a non-activity context throws here and the load returns
			// false; only a result of "0" counts as success.
			loadResult = dravibexView.start((Activity)context, this, initParam);

			
			LogUtil.getInstance().logDebug(getClass(), "[GI] rlt : " + loadResult);
			
			if(loadResult != null && loadResult.equals("0")){
				return true;
			}
			
			// Any other engine result tears down the view before returning false.
			this.destroyAd();
		}catch(Exception e){
			LogUtil.getInstance().logInfoException(getClass(), e);
		}
		
		return false;
	}

	@Override
	public final void pauseAd() {}

	@Override
	public final void destroyAd() {
		try{
			
			// The view is removed, paused and destroyed, then nulled so onTrigger ignores later
			// calls; the timer is stopped even if the teardown throws.
			if (dravibexView != null) {
				this.removeView(dravibexView);
				dravibexView.onPause();
				dravibexView.onDestroy();
				dravibexView = null;
			}

		}catch(Exception e){}
		
		this.stopTimer();
		
	}

	@Override
	protected void onAttachedToWindow() {
		try{
			if(impUrl != null){
				// msg.what 2 from the request task sets impressed, which enables sendReport.
				Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						if(msg.what == 2){
							impressed = true;
						}
					}
				};
				HttpRequestTask task = new HttpRequestTask(handler);
				task.sendRequest(impUrl, null, HttpRequestTask.HttpMethod.GET);
			}
		}catch(Exception e){}
		super.onAttachedToWindow();
	}
	
	/**
	 * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
	 * leaving the rest in place.
	 */
	private boolean deleteRecursively(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteRecursively(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
    /**
     * Writes to the "dravibexPref" preferences with a synchronous commit; nothing is written when
     * context, key or mediaKey is null.
     */
    public void setLibraryConfig(String key, boolean value){
        try {
            if (context == null) {
                return;
            }

            if (key == null || mediaKey == null) {
                return;
            }
            
            SharedPreferences mPrefs = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
        catch (Exception e) {
            LogUtil.getInstance().logInfoException(getClass(), e);
        }
    }
    
    /**
     * Returns false for a missing key, a null context or any error, so the caller treats those
     * cases as not yet done.
     */
    private boolean getLibraryConfig(String key){
		try{
			boolean finished = false;
			synchronized(AdlibAdInterstitialDravibex.this){
			if(context == null) return false;
				SharedPreferences mPrefs = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
				finished = mPrefs.getBoolean(key, false);
			}
			return finished;
		}catch(Exception e){
			LogUtil.getInstance().logInfoException(getClass(), e);
		}
		return false;
	}
}
