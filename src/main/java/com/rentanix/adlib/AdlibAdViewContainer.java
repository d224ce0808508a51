package com.rentanix.adlib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.rentanix.adlib.platform.AdlibAdConstans;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdlibAdViewContainer extends FrameLayout {
	public AdlibAdViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdlibAdViewContainer(Context context) {
		this(context, null);
	}

	/**
	 * useHouseBanner false leaves the placeholder shown before the first ad empty instead of the
	 * house banner background.
	 */
	public AdlibAdViewContainer(Context context, boolean useHouseBanner) {
		super(context);
		this.useHouseBanner = useHouseBanner;
		init();
	}
	
	public void onCreate() {
		if (prev != null) prev.onCreate();
	}
	
	public void onResume() {
		if (prev != null) prev.onResume();
	}

	public void onDestroy() {
		if (prev != null) prev.onDestroy();
	}
	
	public void onPause() {
		if (prev != null) prev.onPause();
	}
	
	/**
	 * BigInteger drops leading zero bytes, so the hex string is left-padded to 32 digits; a digest
	 * starting 0x0a gives 31 digits and gets one '0'. Returns null if MD5 is unavailable.
	 */
	private String getMD5Hash(String str) {
		MessageDigest md = null;
		String hashedPassword = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes(), 0, str.length());
			hashedPassword = new BigInteger(1, md.digest()).toString(16);
			while (hashedPassword.length() < 32) {
				hashedPassword = "0" + hashedPassword;
			}
		} catch (NoSuchAlgorithmException e) {
		}

		return hashedPassword;
	}

	private void report() {
		try {
			String logJson = getConfig("log");
			String pvlJson = getConfig("pvl");
			// Both stored logs travel as one payload, separated by "//".
			String json = logJson + "//" + pvlJson;
			
			String api = getConfig("api");
			final String url = AdlibAdConstans.REPORT_URL;

			// The stored logs are emptied before posting so that new counts start from empty;
			// a failed post (DID_ERROR) writes the captured strings back.
			setConfig("log", "");
			setConfig("pvl", "");

			AdlibConfig.StringZipper sz = new AdlibConfig.StringZipper();
			byte[] tmp = sz.zipStringToBytes(json);
			ByteArrayEntity ent = new ByteArrayEntity(tmp);
			final ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("media", api));

			Handler oHandler = new Handler() {
				public void handleMessage(Message message) {
					switch (message.what) {
					case AdlibHttpConnection.DID_ERROR:
						setConfig("log", logJson);
						setConfig("pvl", pvlJson);
						break;
					case AdlibHttpConnection.DID_SUCCEED:
						String ret = (String) message.obj;
						if (ret.equals("Y")) {
							
						}
						break;
					}
				}
			};
			
			AdlibHttpConnection aConn = new AdlibHttpConnection(oHandler);
			aConn.post(url, ent, nvps);
		} catch (IOException e) {
		}
	}

	/**
	 * Returning false leaves the touch to the ad views. Only ACTION_DOWN counts as a click, and
	 * each click triggers a report.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (currentAID.equals("-100")) {
				updateClkCount("-100");
			} else {
				updateClkCount(currentAID);
			}
			report();
		}
		return false;
	}

	private boolean bAnimated = false;
	private SubAdlibAdViewCore prev;
	private String currentAID = "-100";
	private SubAdlibAdViewMain logo;
	private boolean useHouseBanner = true;
	
	public void destroyAdsContainer() {
		if (prev != null) prev.clearAdView();
		
		// 부모 View에서 모든 자식 View를 지운다.
		removeAllViews();
		logo = null;
	}
	
	/**
	 * Ignored when the same aid is already shown or a cross-fade is still running; bAnimated is
	 * cleared only in onAnimationEnd.
	 */
	public void showPlatform(SubAdlibAdViewCore platform, String aid) {
		
		if (currentAID.equals(aid)) return;
		if (bAnimated) return;
		bAnimated = true;
		currentAID = aid;
		final int ms = 500;

		// 크로스 페이드
		try {
		    // A view that still has another parent makes addView throw, so it is detached first.
		    // One that addPlatform attached here stays: detaching it would destroy what it loaded.
		    ViewGroup grp = (ViewGroup) platform.getParent();
		    if (grp != null && grp != this) grp.removeView(platform);
		} catch (Exception e) {

	    	}

		if (platform.getParent() != this) AdlibAdViewContainer.this.addView(platform);
		
		// 앞 것 페이드 아웃
		if (logo != null && logo.getVisibility() == View.VISIBLE) {
			AlphaAnimation ani = new AlphaAnimation(1, 0);
			ani.setDuration(ms);
			logo.setAnimation(ani);
			logo.startAnimation(ani);
		}
		
		// 뒷 것 페이드 인
		platform.setVisibility(View.VISIBLE);
		// Captured before prev is reassigned below, so the listener removes the outgoing view, not
		// the incoming one.
		final SubAdlibAdViewCore prevAdView = prev;
		AlphaAnimation ani = new AlphaAnimation(0, 1);
		ani.setDuration(ms);

		Animation.AnimationListener anitest = new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// The logo is hidden only after the first fade finishes and stays hidden for later
				// swaps. A fade that ends after destroyAdsContainer finds no logo.
				if (logo != null) logo.setVisibility(View.GONE);

				if (prevAdView != null) {
					removeView(prevAdView);
				    prevAdView.clearAdView();
				}

				bAnimated = false;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		};

		ani.setAnimationListener(anitest);
		platform.setAnimation(ani);
		platform.startAnimation(ani);

		prev = platform;
	}

	/**
	 * 준비: attaches a platform's view hidden while it loads; showPlatform fades it in.
	 */
	public void addPlatform(SubAdlibAdViewCore platform, String aid) {
		platform.setVisibility(View.INVISIBLE);
		if (platform.getParent() == this) return;
		ViewGroup grp = (ViewGroup) platform.getParent();
		if (grp != null) grp.removeView(platform);
		addView(platform);
		platform.bAttached = true;
	}

	/**
	 * 실패: takes a failed platform's view away. The ad on screen stays until another one replaces
	 * it, so a failed refresh of it takes nothing away.
	 */
	public void hidePlatform(SubAdlibAdViewCore platform, String aid) {
		if (platform == prev) return;
		platform.setVisibility(View.GONE);
		if (platform.getParent() == this) removeView(platform);
		platform.bAttached = false;
	}

	/**
	 * The manager passes the number of platforms in its schedule. With none, no ad will come, so
	 * the placeholder is taken away.
	 */
	public void setAdsCount(int count) {
		if (count == 0 && logo != null) logo.setVisibility(View.GONE);
	}

	public void show(int height) {
		LayoutParams p = new LayoutParams(LayoutParams.FILL_PARENT, height);
		setLayoutParams(p);
	}

	/**
	 * The 0.5 rounds to the nearest pixel: 33dp at density 1.5 is 49.5, which becomes 50.
	 */
	public int dpToPx(int dp) {
		float value = (float) dp
				* getResources().getDisplayMetrics().density;
		return (int) (value + 0.5f);
	}

	/**
	 * The logo is added first, so platforms added later are drawn above it.
	 */
	protected void init() {
		logo = new SubAdlibAdViewMain(getContext(), useHouseBanner);
		addView(logo);
	}

	// config data for SharedPreference

	private String getConfig(String key) {
		SharedPreferences prefs = getContext().getSharedPreferences("adlibr",
				Context.MODE_PRIVATE);
		// A missing key yields "", which fails JSONArray parsing, so callers start a new log.
		return prefs.getString(key, "");
	}

	private void setConfig(String key, String value) {
		SharedPreferences prefs = getContext().getSharedPreferences("adlibr",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	// 만약 로그 데이터가 아예없다면 새로 만들기 위해 오브젝트 생성
	private JSONObject makeNewAID(String ymd, int hour, String aid) {
		int req = 0, clk = 0;
		JSONObject g = new JSONObject();
		try {
			g.put("aid", Integer.parseInt(aid));
			g.put("req", req);
			g.put("clk", clk);
		} catch (JSONException e) {
		}
		JSONArray arr = new JSONArray();
		arr.put(g);
		JSONObject o = new JSONObject();
		try {
			o.put("ymd", ymd);
			o.put("h", hour);
			o.put("ads", arr);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	// 만약 로그 데이터가 아예없다면 새로 만들기 위해 오브젝트 생성
	private JSONObject makeNewPV(String ymd, String name) {
		int req = 0, clk = 0, pv = 0;
		JSONObject g = new JSONObject();
		try {
			g.put("name", name);
			g.put("pv", pv);
			g.put("req", req);
			g.put("clk", clk);
		} catch (JSONException e) {
		}
		JSONArray arr = new JSONArray();
		arr.put(g);
		JSONObject o = new JSONObject();
		try {
			o.put("ymd", ymd);
			o.put("ads", arr);			
		} catch (JSONException e) {
		}
		return o;
	}

	private void updatePV(String ty, String ymd) {
		// 현재 최상위 액티비티의 이름을 가져온다.
		Context myctx = getContext();
		if (myctx == null)
			return;

        String aname = "";
        String aname2 = "";
		try {
			ActivityManager am = (ActivityManager) myctx.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        	// Keeps the simple class name after the last '.', so "com.foo.MainActivity" becomes
        	// "MainActivity".
        	aname = taskInfo.get(0).topActivity.getClassName();
        	for (int i=aname.length()-1; i>=0; i--) {
        		if (aname.charAt(i) == '.') {
        			aname2 = aname.substring(i+1);
        			break;
        		}
        	}
	    }		 
		catch (Exception e) {
	        
    	}       
		
		// No page view is recorded when the top activity is unknown or has no '.' in its name.
		if (aname2.equals("")) return;
		JSONArray arr = null;
		String msg = getConfig("pvl");		
		try {
			arr = new JSONArray(msg);
		} catch (JSONException e) {
		}

		// The "pvl" array holds one entry per ymd, each with an "ads" list keyed by screen name.
		if (arr != null) {
			// 기존에 로그 데이터가 있었다.
			boolean bFoundRoot = false;
			int len = arr.length();
			for (int i = 0; i < len; i++) {
				try {
					JSONObject o = (JSONObject) arr.get(i);					
					if (o.getString("ymd").equals(ymd)) {
						// 일치하는 날짜가 드디어 나왔다.
						bFoundRoot = true;
						boolean bFound = false;
						JSONArray ads = o.getJSONArray("ads");
						int len2 = ads.length();
						for (int j = 0; j < len2; j++) {
							JSONObject ao = (JSONObject) ads.get(j);
							if (ao.getString("name").equals(aname2)) {
								// 로그 중에 화면 이름하고 일치하는게 있다. 이제 카운트 1 늘려준다.
								int n = ao.getInt(ty) + 1;
								ao.put(ty, n);
								bFound = true;
								break;
							}
						}

						if (!bFound) {
							// 화면 이름은 처음 나온거다.
							JSONObject ao = new JSONObject();
							ao.put("name", aname2);
							ao.put("pv", 0);
							ao.put("clk", 0);
							ao.put("req", 0);
							ao.put(ty, 1);
							ads.put(ao);
						}
						break;
					}
				} catch (JSONException e) {					
					// Any malformed entry discards the whole "pvl" log rather than saving a
					// partial update.
					setConfig("pvl", "");
					return;
				}
			}

			if (!bFoundRoot) {
				// 루트가 안 나왔다. 따라서 새로운 로그 데이터를 만들어서 붙인다.
				JSONObject o = makeNewPV(ymd, aname2);
				arr.put(o);

				try {
					JSONArray ads = (JSONArray) o.get("ads");					
					JSONObject ao = (JSONObject) ads.get(0);
					ao.put(ty, 1);
				} catch (JSONException e) {					
					setConfig("pvl", "");
					return;
				}

			}
		} else {
			// 기존 로그 데이터가 아예 없다. 로그 데이터를 새로 만들어서 넣는다.
			JSONObject o = makeNewPV(ymd, aname2);
			arr = new JSONArray();
			arr.put(o);

			try {
				JSONArray ads = (JSONArray) o.get("ads");				
				JSONObject ao = (JSONObject) ads.get(0);
				ao.put(ty, 1);
			} catch (JSONException e) {				
				setConfig("pvl", "");
				return;
			}
		}

		msg = arr.toString();
		setConfig("pvl", msg);
	}
	
	private void updateClkCount(String aid) {
		
		//- 먼저 서버시간과 기기시간이 차이가 얼마나 나는지 계산한 다음에
		//- 서버시간을 구한다.
		//- 그 시간을 바탕으로 YYYYMMDD, hour 등을 구한다.
		String msg = getConfig("sch");		
		long deltaServerTime = 0;
		
		JSONObject jsonObject = null;
		try {
			jsonObject=new JSONObject(msg);
			// The offset is "date" minus "now" from the stored "sch" record; date 1000 and now 400
			// add 600 ms to the device clock. If the record is missing, the offset stays 0.
			deltaServerTime = new Date(Long.parseLong(jsonObject.get("date").toString())).getTime() - new Date(Long.parseLong(jsonObject.get("now").toString())).getTime(); 			
		} catch ( JSONException e) { 		
		}
		
		Date date = new Date();
		date = new Date(date.getTime() + deltaServerTime);
		SimpleDateFormat df;
		TimeZone tz;
		
		df = new SimpleDateFormat("yyyyMMdd");
		// Day and hour are taken in Asia/Seoul time, whatever the device zone is.
		tz = TimeZone.getTimeZone("Asia/Seoul");
		df.setTimeZone(tz);
		String ymd = df.format(date);
		
		updatePV("clk", ymd);
		
		// "H" gives the hour without padding, 0 to 23.
		df = new SimpleDateFormat("H");
		df.setTimeZone(tz);
		int h = Integer.parseInt(df.format(date));

		JSONArray arr = null;
		msg = getConfig("log");
		try {
			arr = new JSONArray(msg);
		} catch (JSONException e) {
		}

		int naid = Integer.parseInt(aid);

		// The "log" array holds one entry per ymd and hour pair, each with an "ads" list keyed by
		// numeric aid.
		if (arr != null) {
			// 기존에 로그 데이터가 있었다.
			boolean bFoundRoot = false;
			int len = arr.length();
			for (int i = 0; i < len; i++) {
				try {
					JSONObject o = (JSONObject) arr.get(i);
					if (o.getString("ymd").equals(ymd) && o.getInt("h") == h) {
						// 일치하는 날짜와 시간이 드디어 나왔다.
						bFoundRoot = true;
						boolean bFound = false;
						JSONArray ads = o.getJSONArray("ads");
						int len2 = ads.length();
						for (int j = 0; j < len2; j++) {
							JSONObject ao = (JSONObject) ads.get(j);

							if (ao.getInt("aid") == naid) {
								// 로그 중에 광고 아이디하고 일치하는게 있다. 이제 클릭 카운트 1 늘려준다.
								int n = ao.getInt("clk");
								ao.put("clk", n + 1);
								bFound = true;
								break;
							}
						}

						if (!bFound) {
							// 광고 아이디는 처음 나온거다.
							JSONObject ao = new JSONObject();
							try {
								ao.put("aid", Integer.parseInt(aid));
								ao.put("req", 0);
								ao.put("clk", 1);
							} catch (JSONException e) {
								setConfig("log", "");
								return;
							}

							ads.put(ao);
						}
						break;
					}
				} catch (JSONException e) {
					// A malformed entry clears the whole "log" key, and nothing is saved for this
					// click.
					setConfig("log", "");
					return;
				}
			}

			if (!bFoundRoot) {
				// 루트가 안 나왔다. 따라서 새로운 로그 데이터를 만들어서 붙인다.
				JSONObject o = makeNewAID(ymd, h, aid);
				arr.put(o);

				try {
					JSONArray ads = (JSONArray) o.get("ads");
					JSONObject ao = (JSONObject) ads.get(0);
					ao.put("clk", 1);
				} catch (JSONException e) {
					setConfig("log", "");
					return;
				}

			}
		} else {
			// 기존 로그 데이터가 아예 없다. 로그 데이터를 새로 만들어서 넣는다.
			JSONObject o = makeNewAID(ymd, h, aid);
			arr = new JSONArray();
			arr.put(o);

			try {
				JSONArray ads = (JSONArray) o.get("ads");
				JSONObject ao = (JSONObject) ads.get(0);
				ao.put("clk", 1);
			} catch (JSONException ex) {
				setConfig("log", "");
				return;
			}
		}

		msg = arr.toString();
		// msg 에는 수정된 현재 중인 로그 데이터가 있다.
		setConfig("log", msg);

	}

}
