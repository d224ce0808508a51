package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.rentanix.adlib.dlg.AdlibDialogAd;
import com.rentanix.adlib.platform.AdlibAdConfig;
import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * AdlibManagerCore은 애드립 SDK의 공통 배너, 전면 관련 처리를 담당하는 추상 클래스입니다.
 * 
 */
abstract public class AdlibManagerCore {
	protected class AdlibSchedule {
		public String aid;
		public int sec;
		public AdlibSchedule(String aid, int sec) {
			this.aid = aid;
			this.sec = sec;
		}
	}
	
	public static final int DID_ERROR = -1;
	public static final int DID_SUCCEED = 1;
	public static final int DID_CLICK = 2;
	public static final int DID_FAIL_LOAD = 3;
	public static int bannerErrCnt = 0;	// 배너 실패 횟수. 스케줄 수에 이르면 BANNER_FAILED를 보낸다.
	public static final int BANNER_FAILED = -2;
	public static final int INTERSTITIAL_FAILED = 8526;
	public static final int INTERSTITIAL_CLOSED = 8527;
	public static final int INTERSTITIAL_SHOWED = 8528;
	
	protected String mAdlibKey;
	private AdlibAnimationType mRBAnimationType = AdlibAnimationType.NONE;
	private boolean isAdlibTest = false;
	private boolean isAdlibAlpha = false;
	private int bannerSize = 1;
	
	protected Handler preInters_handler = null;
	protected Handler inters_handler = null;
	protected boolean bPreFlag = false;
	protected String showingAd = "-100";
	protected String lastQDefaultAd = "-100";
	protected Context myctx = null;
	protected AdlibAdViewContainer ads = null;
	protected int rBannerExpSec = 0;
	protected int nAdsCurrentIndex = 0;
	protected long lAdsNextStep = 0;
	protected long thisAdsShowingTime = 0;
	protected long bannerFailDelayTime = 10;
	protected View bannerBackfillView = null;
	protected boolean bGotSchedule = false;
	protected ArrayList<AdlibSchedule> listSchedule = new ArrayList<AdlibSchedule>();
	protected ArrayList<String> intersSchedule = new ArrayList<String>();
	protected int nextIntersIdx = -1;
	protected ArrayList<String> dynamicBannerSchedule = new ArrayList<String>();
	protected ArrayList<String> dynamicIntersSchedule = new ArrayList<String>();
	protected int nextDynamicIdx = -1;
	protected Timer dynamicTimer = null;
	protected TimerTask dynamicTask = null;
	protected int dynamicRefreshProd = 1;
	protected int dynamicRefreshWidth = 0;
	protected int dynamicRefreshHeight = 0;
	protected int dynamicRefreshTime = 0;
	protected Handler dynamicRefreshHandler = null;
	protected boolean completeLoadSch = false;
	
	protected ArrayList<SubAdlibAdViewCore> subViews = new ArrayList<SubAdlibAdViewCore>();
	protected Hashtable<String, SubAdlibAdViewCore> adlibSubViews = new Hashtable<String, SubAdlibAdViewCore>();
	
	protected Handler rbViewHandler = null;
	protected Handler ads_handler = null;
	protected boolean isIntersFull = true;
	protected boolean isEnableBackKey = false;
	protected boolean isPauseStatus = false;
	protected int preInterval = 600;

	protected JSONObject preInterstitialObj = null;
	protected Timer mIntersTimer = null;
	protected TimerTask mIntersTask = null;
	protected long intersReqRuntime = 0;
	protected JSONObject preInterstitialDlgObj = null;
	
	protected int dynamicAdWidth = 0;
	protected int dynamicAdHeight = 0;
	protected boolean bAutoRefresh = true;
	protected AdlibDialogAd adDialogAd = null;
	
	protected ProcThread th;
	protected boolean needToLoadInters = false;
	protected boolean isCancelInters = false;
	private AdlibAdConfig adConfig = new AdlibAdConfig();
	
	private int networkErrCount = 0;
	
	protected class ProcThread extends Thread {
		ProcThread() {}

		@Override
		public void run() {
			try {
				// The first check waits 500 ms, and then the loop checks once a second.
				Thread.sleep(500);
				while (!isInterrupted()) {
					try {
						// The count rises at most once every 5 seconds in doSchedule while
						// offline, so about three offline checks end this thread. The count is
						// cleared first so that a new thread starts from zero.
						if(networkErrCount >= 3) {
							networkErrCount = 0;
							interrupt();
							return;
						}
						if (dynamicAdWidth != 0 && dynamicAdHeight != 0) {
							checkCurrentDynamicSchedule();
						} else {
							checkCurrentSchedule();
						}
						if (ads != null) {
							doSchedule();
						}
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						interrupt();
						break;
					}
				}
			} catch (InterruptedException e) {
				interrupt();
			} catch (Exception e) {
				// Any exception from the schedule checks ends the thread, and the rotation stops
				// until startSchedule runs again.
				interrupt();
			}
		}
	}
	
	/**
	 * 애드립 관리자의 키를 설정합니다. 추상 메서드이므로, 하위 클래스에서 구현합니다.
	 * 
	 * @param adlibKey
	 *            발급받은 애드립 키를 지정합니다.
	 * 
	 */
	public abstract void setAdlibKey(String adlibKey);
	
	/**
	 * 애드립 관리자의 키를 반환합니다. 
	 * 
	 * @return 애드립 키를 반환합니다.
	 * 
	 */
	public String getAdlibKey() {
		return mAdlibKey;
	}

	/**
	 * 애드립 관리자를 초기화합니다. 키가 설정되어 있으면 init을 호출합니다.
	 * 
	 * @param ctx
	 *            활동(Activity)으로 Android context를 지정합니다.
	 */
	public void onCreate(Context ctx) {
		synchronized (this) {
			try {
				myctx = ctx;
				AdlibConfig.getInstance().setContext(ctx);
				LogUtil.getInstance().setDebug(ctx);
				// The manager is registered with the platform even when no key is set yet. Only
				// init is skipped in that case.
				AdlibAdPlatform.getInstance().addManager(this, myctx);
				if (mAdlibKey == null) {
					return;
				}
				// 컨테이너의 리포트가 media 로 보내는 키
				ctx.getSharedPreferences("adlibr", Context.MODE_PRIVATE).edit().putString("api", mAdlibKey).commit();
				init(ctx);
			} catch (Exception e) {
				LogUtil.getInstance().printError(this.getClass(), e);
			}
		}
	}

	protected abstract void init(Context ctx);
	
	/**
	 * Activity의 onResume 시점에 호출합니다.
	 * 
	 * @param ctx
	 *            활동(Activity)으로 Android context를 지정합니다.
	 */
	public abstract void onResume(Context ctx);
	public abstract void onResume(Context ctx, Handler handler);

	/**
	 * Activity의 onPause 시점에 호출합니다.
	 * 
	 * @param ctx
	 *            활동(Activity)으로 Android context를 지정합니다.
	 */
	public abstract void onPause(Context ctx);

	/**
	 * Activity의 onDestroy 시점에 호출합니다.
	 * 
	 * @param ctx
	 *            활동(Activity)으로 Android context를 지정합니다.
	 */
	public abstract void onDestroy(Context ctx);

	protected abstract void checkCurrentSchedule();
	protected abstract void checkCurrentDynamicSchedule();
	protected abstract void startSchedule();
	
	/**
	 * 타입으로 배너 애니메이션 타입을 정의합니다.
	 * 
	 */
	public static enum AdlibAnimationType {
		/** 배너 애니메이션 없음 */
		NONE, 
		/** 좌 to 우 슬라이딩 */
		SLIDE_LEFT_TO_RIGHT,
		/** 우 to 좌 슬라이딩 */
		SLIDE_RIGHT_TO_LEFT,
		/** 회전 */
		ROTATE
	};

	/**
	 * 애드립 관리자의 롤링 배너에서 사용되는 애니메이션 속성을 지정합니다.
	 * 
	 * @param rbAnimationType
	 *            롤링 배너 애니메이션 종류를 지정합니다.
	 */
	public void setRBAnimationType(AdlibAnimationType rbAnimationType) {
		mRBAnimationType = rbAnimationType;
	}

	/**
	 * 애드립 관리자의 롤링 배너에서 사용되는 애니메이션 타입을 반환합니다.
	 * 
	 * @return 롤링 배너 애니메이션 타입.
	 */
	public AdlibAnimationType getRBAnimationType() {
		return mRBAnimationType;
	}

	/**
	 * 애드립 관리자의 테스트모드를 설정합니다.
	 * 
	 * @param adlibTest
	 *            테스트 모드(기본값 false)
	 */
	public void setAdlibTestMode(boolean adlibTest) {
		isAdlibTest = adlibTest;
	}

	/**
	 * 애드립 관리자의 테스트모드를 반환합니다.
	 * 
	 * @return adlibTest
	 */
	public boolean isAdlibTestMode() {
		return isAdlibTest;
	}

	/**
	 * 애드립 관리자의 Alpha모드를 설정합니다.
	 * 
	 * @param isAlpha
	 *            Alpha 모드(기본값 false)
	 */
	public void setAdlibAlphaMode(boolean isAlpha) {
		isAdlibAlpha = isAlpha;
		if (isAdlibAlpha) {
			AdlibAdPlatform.getInstance().setGwUrl(AdlibAdConstans.CONFIG_URL_ALPHA);
		} else {
			// Passing null removes the alpha gateway URL set above.
			AdlibAdPlatform.getInstance().setGwUrl(null);
		}
	}
	
	/**
	 * 배너 사이즈를 설정합니다. 2이면 사이즈 인자를 받는 생성자로 배너 뷰를 만듭니다.
	 * 
	 * @param bannerSize 배너 사이즈 (기본값 1)
	 */
	public void setBannerSize(int bannerSize) {
		this.bannerSize = bannerSize;
	}
	
	/**
	 * 설정된 배너 사이즈를 반환합니다.
	 * @return 배너 사이즈
	 */
	public int getBannerSize() {
		return bannerSize;
	}
	
	public void parsingSchedule(String str) {}
	
	private void doSchedule() {
		long now = new Date().getTime();
		if (now >= lAdsNextStep) {
			int idx = nAdsCurrentIndex;
			if (!AdlibAdPlatform.getInstance().isNetworkConnected(myctx)) {
				networkErrCount ++;
				lAdsNextStep = now + 5000;
				if(ads_handler != null)
					ads_handler.sendMessage(Message.obtain(ads_handler, DID_ERROR, "Network Error"));
				// This runs on the schedule thread, so the view is added on hLoadPlatform's thread.
				hLoadPlatform.post(new Runnable() {
					public void run() {
						addBackFill();
					}
				});
				return;
			}
			// An empty schedule, or one not yet loaded, is checked again in 5 seconds.
			if(listSchedule.size() <= idx) {
				// 데이터가 없다.
				lAdsNextStep = now + 5000;
				return;
			}
			if (listSchedule.size() > idx) {
				AdlibSchedule schedule = listSchedule.get(idx);
				long msec = schedule.sec * 1000; 
				thisAdsShowingTime = msec;
				// The index moves before the load, so a failing platform does not block the
				// rotation. Example: with 3 entries and idx 2, the next index wraps to 0.
				idx += 1;
				if (listSchedule.size() > idx) {
					nAdsCurrentIndex = idx;
				} else {
					nAdsCurrentIndex = 0;
				}
				// Example: sec 20 keeps this entry for 20000 ms before the next step.
				lAdsNextStep = now + msec;
				loadPlatform(schedule.aid);
				// With auto refresh off, the rotation stops once a full pass has been handed out.
				if(!bAutoRefresh && nAdsCurrentIndex == 0) {
					stopSchedule();
				}
			} else {
				nAdsCurrentIndex = 0;
			}
		}
	}

	/**
	 * 배너를 스케줄링하는 쓰레드를 중지합니다. 
	 * <p>
	 * 이 메소드를 호출하면 광고 순환을 중지하게 됩니다.
	 * </p>
	 */
	public void stopSchedule() {
		try {
			// While an Adlib banner ("7" or "711") is showing, its next-step time is kept. If
			// showingAd is null, the catch below resets the time instead.
			if(showingAd.equals("7") || showingAd.equals("711")) {
				// 애드립 배너를 노출 중이면 다음 스텝 시간을 유지한다.
				
			} else {
				lAdsNextStep = 0L;
			}
		} catch (Exception e) {
			lAdsNextStep = 0L;
		}
 		if (th != null) {
			th.interrupt();
			th = null;
		}
	}
	
	private Handler hLoadPlatform = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				String akey = Integer.toString(msg.what);
				loadPlatformCore(akey);
			} catch (Exception e) { }
		}
		
	};
	private void loadPlatform(String key) {
		if (myctx == null) return;
		// The aid travels as msg.what and is turned back into a string in hLoadPlatform, so it
		// must be an integer string, and a key such as "07" would arrive as "7". Posting runs the
		// load on the thread whose Looper this Handler was created on.
		hLoadPlatform.sendEmptyMessage(Integer.parseInt(key));
	}
	
	private void loadPlatformCore(String key) {
		LogUtil.getInstance().privateLog(this.getClass(), "loadPlatformCore : " + key + " / " + nAdsCurrentIndex);
		
		SubAdlibAdViewCore v;
		final String faid = key;
		String name = AdlibConfig.getInstance().getPlatformClass(faid);
		if (name.equals("")) {
			if(ads_handler != null) ads_handler.sendMessage(Message.obtain(ads_handler, DID_ERROR, "[SubAdlibAdView BindPlatform Error] " + AdlibConfig.getInstance().getPlatformName(faid)));
			bannerErrCnt++;
			// bannerErrCnt is static, so failures are counted across all managers. When it reaches
			// the schedule size, every entry in one pass has failed. Example: size 3 with
			// bannerFailDelayTime 10 means the third failure sends BANNER_FAILED and waits 10000
			// ms; the first two failures try the next platform at once.
			if(bannerErrCnt >= listSchedule.size()) {
				// 한바퀴를 돌면서 에러 났다.
				if(ads_handler != null) ads_handler.sendEmptyMessage(BANNER_FAILED);
				bannerErrCnt = 0;
				long now = new Date().getTime();
				lAdsNextStep = now + (bannerFailDelayTime * 1000);
				addBackFill();
			} else {
				loadNextPlatform();
			}
			return;
		}
		// 애드립 전용 매체는 예외처리.
		if(faid.equals("7") || faid.equals("77") || faid.equals("-1") || faid.equals("711")) {
			// 다이나믹 광고는 가로, 세로를 지정한다.
			if(dynamicAdWidth != 0 && dynamicAdHeight != 0) {
				v = getAdlibSubView(faid, dynamicAdWidth, dynamicAdHeight);
			} else {
				v = getAdlibSubView(faid);
			}
		} else {
			v = getSubView(name);
		}
		//	할당 실패
		if(v == null) {
			if(ads_handler != null) ads_handler.sendMessage(Message.obtain(ads_handler, DID_ERROR, "[SubAdlibAdView Empty] " + AdlibConfig.getInstance().getPlatformName(faid)));
			bannerErrCnt++;
			if(bannerErrCnt >= listSchedule.size()) {
				// 한바퀴를 돌면서 에러 났다.
				if(ads_handler != null) ads_handler.sendEmptyMessage(BANNER_FAILED);
				bannerErrCnt = 0;
				long now = new Date().getTime();
				lAdsNextStep = now + (bannerFailDelayTime * 1000);
				addBackFill();
			} else {
				loadNextPlatform();
			}
			return;
		}
		
		v.setAdlibKey(getAdlibKey());
		v.setPlatformName(AdlibConfig.getInstance().getPlatformName(key));

		try {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
						LogUtil.getInstance().privateLog(this.getClass(), "handleMessage : " + nAdsCurrentIndex + " / " + msg.what);
						switch (msg.what) {
						case 0: // 보여라!
							try {
								// Only the platform queried last may show or stage its view, so a
								// late answer from an earlier platform is dropped here and in case
								// 1.
								if (!faid.equals(lastQDefaultAd)) return;
								// After a successful show the rotation restarts from the first
								// schedule entry on the next step.
								nAdsCurrentIndex = 0;
								if (faid.equals("7")) {
									if(rbViewHandler != null) rbViewHandler.sendEmptyMessage(DID_SUCCEED);
									// Adlib banner "7" uses rBannerExpSec when it is set,
									// otherwise the duration of the current entry.
									resetPlatformStatusRB();
								}
								if(ads_handler != null) ads_handler.sendMessage(Message.obtain(ads_handler, DID_SUCCEED, AdlibConfig.getInstance().getPlatformName(faid)));
								bannerErrCnt = 0;

								// showingAd stops the same view from being shown or added again
								// while it is already up.
								if (!showingAd.equals(faid)) {
									showingAd = faid;
									ads.showPlatform(v, faid);
									// 광고가 노출되면 백필 뷰를 제거한다.
									removeBackFill();
								}
								if(!bAutoRefresh) {
									stopSchedule();
								}
							} catch (Exception e) {}
							break;
						case 1:	// 준비해라!
							try {
								if (!faid.equals(lastQDefaultAd)) return;
								
								if (!showingAd.equals(faid)) {
									ads.addPlatform(v, faid);
								}
							} catch (Exception e) {}
							break;
						// Unlike cases 0 and 1, a failure is counted even when it comes from a
						// platform other than the one queried last.
						case -1: // 실패!
							try {
								ads.hidePlatform(v, faid);
								if (faid.equals("7")) {
									if(rbViewHandler != null) rbViewHandler.sendEmptyMessage(DID_ERROR);
								}
								if(ads_handler != null) ads_handler.sendMessage(Message.obtain(ads_handler, DID_ERROR, AdlibConfig.getInstance().getPlatformName(faid)));
								bannerErrCnt++;
								if(bannerErrCnt >= listSchedule.size()) {
									// 한바퀴를 돌면서 에러 났다.
									if(ads_handler != null) ads_handler.sendEmptyMessage(BANNER_FAILED);
									bannerErrCnt = 0;
									long now = new Date().getTime();
									lAdsNextStep = now + (bannerFailDelayTime * 1000);
									addBackFill();
								} else {
									loadNextPlatform();
								}
								
							} catch (Exception e) { 
								loadNextPlatform();
							}
							break;
						case 2:
							try {
					    		if(ads_handler != null) ads_handler.sendMessage(Message.obtain(ads_handler, DID_CLICK, AdlibConfig.getInstance().getPlatformName(faid)));					    	
				    		} catch (Exception e) {}
				    	break;
						default:
							break;
				    }
				}
			};
			
			if (v != null) {
				v.bindToAdlibContainer(handler);
				handler = null;
				// This is set before query() so that a callback raised during query() already
				// passes the lastQDefaultAd check.
				lastQDefaultAd = key;
				v.query();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void pauseAdsContainer() {
		int len = subViews.size();
		for(int i = 0; i < len; i++) {
			SubAdlibAdViewCore v = subViews.get(i);
			v.onPause();
		}
	}
	
	public void resumeAdsContainer() {
		int len = subViews.size();
		for(int i = 0; i < len; i++) {
			SubAdlibAdViewCore v = subViews.get(i);
			v.onResume();
		}
	}
	
	public void destroyAdsContainer() {
		if (ads != null) {
			stopSchedule();
			ViewGroup p = (ViewGroup)ads.getParent();
			if (p != null) p.removeView(ads);
			ads.destroyAdsContainer();
			ads = null;
		}
		
		int len = subViews.size();
		for(int i = 0; i < len; i++) {
			SubAdlibAdViewCore v = subViews.get(i);
			// Attached views are taken out of their parents before onDestroy. The caches are then
			// cleared, and the flags are reset so a new container starts the rotation from the
			// beginning.
			if(v.bAttached) {
				ViewGroup pv = (ViewGroup)v.getParent();
				if(pv != null) pv.removeView(v);
				v.bAttached = false;
			}
			v.onDestroy();
		}
		subViews.clear();
		adlibSubViews.clear();
		resetManageFlag();
	}	
	
	protected void resetManageFlag() {
		// "-100" matches no platform id, so the next show is never treated as already showing.
		showingAd = "-100";
		lastQDefaultAd = "-100";
		nAdsCurrentIndex = 0;
		lAdsNextStep = 0;
		thisAdsShowingTime = 0;
	}

	private SubAdlibAdViewCore getSubView(String name) {
		SubAdlibAdViewCore v = null;
		int len = subViews.size();
		for(int i = 0; i < len; i++) {
			SubAdlibAdViewCore tmp = subViews.get(i);
			// Views are cached by class name, so each platform class is built only once per
			// container lifetime.
			if(tmp.getClass().getName().equals(name)) {
				return tmp;
			}
		}
		
		try {
			Object o;
			// Size 2 needs a (Context, int) constructor on the platform class, and all other sizes
			// need (Context). Any reflection failure listed below returns null, which the caller
			// counts as a failed platform.
			if(bannerSize == 2) {
				o = Class.forName(name).getConstructor(
						new Class[]{Context.class, int.class}).newInstance(
								myctx, 2);
			} else {
				o = Class.forName(name).getConstructor(
						new Class[]{Context.class}).newInstance(
								myctx);
			}
			v = (SubAdlibAdViewCore)o;
			subViews.add(v);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return v;
	}
	
	private SubAdlibAdViewCore getAdlibSubView(String aid) {
		SubAdlibAdViewCore v = null;
		if (adlibSubViews.containsKey(aid)) {
			return adlibSubViews.get(aid);
		}
		
		try {
			if(aid.equals("7")) {
				v = new AdlibAdBanner(myctx, this, false);
			}
			if(aid.equals("711")) {
				v = new AdlibAdBanner(myctx, this, true);
			} else if (aid.equals("-1")) {
				// This view's query() does nothing, so no show or fail message ever comes from it.
				v = new SubAdlibAdViewCore(myctx) {
					@Override
					public void query(){
						
					}
				};
			}	
			
			adlibSubViews.put(aid, v);
			subViews.add(v);	
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return v;
	}
	
	private SubAdlibAdViewCore getAdlibSubView(String aid, int width, int height) {
		SubAdlibAdViewCore v = null;
		if (adlibSubViews.containsKey(aid)) {
			return adlibSubViews.get(aid);
		}
		
		try {
			if(aid.equals("7")) {
				v = new AdlibAdBanner(myctx, this, width, height, false);
			} else if(aid.equals("711")) {
				v = new AdlibAdBanner(myctx, this, width, height, true);
			}	
			
			adlibSubViews.put(aid, v);
			subViews.add(v);	
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return v;
	}
	
	private void addBackFill() {
		if (ads == null) return;
		int childCount = ads.getChildCount();
		for(int i = 0; i < childCount; i++) {
			View view = ads.getChildAt(i);
			// 백필 뷰가 이미 붙어 있으면 중복해서 붙이지 않는다.
			String tag = (String)view.getTag();
			// The backfill view is tagged "adlibBackfill" by setBannerBackfillView, and that tag
			// is what keeps it from being added twice.
			if(tag != null && tag.equals("adlibBackfill")) {
				return;
			}
			
			if(view instanceof SubAdlibAdViewCore) {
				if(view == null || view.getVisibility() == View.VISIBLE) {
					// 처리 중이거나, 처리 완료된 뷰가 있다면 백필 뷰를 붙이지 않는다.
					return;
				}
			}
		}
		if(bannerBackfillView != null) {
			ads.addView(bannerBackfillView);
		}
	}
	
	private void removeBackFill() {
		if(bannerBackfillView != null) {
			ads.removeView(bannerBackfillView);
		}
	}	
	
	/** PUBLIC METHODS **/
	/**
	 * 다음 광고 플랫폼 광고를 즉시 호출합니다. setAdsContainer(), bindAdsContainer() 로 전달된 컨테이너에서 광고를 리프레쉬합니다.
	 */
	public void loadNextPlatform() {
		lAdsNextStep = 0;
		doSchedule();
	}
	
	public void resetPlatformStatusRB() {
		long now = new Date().getTime();
		// Example: rBannerExpSec 30 puts the next step 30000 ms from now.
		if (rBannerExpSec != 0) lAdsNextStep = now + ( 1000 * rBannerExpSec);
		else lAdsNextStep = now + thisAdsShowingTime;
	}
	
	/**
	 * 배너를 삽입할 컨테이너를 지정합니다. 
	 * <p>
	 * 현재 Activity에서 ID로 컨테이너 뷰를 찾아 스케줄을 시작합니다. 이미 컨테이너가 있으면 스케줄을 다시 시작합니다.
	 * </p>
	 * @param container AdlibAdViewContainer(활동 내 정의된 ID)를 지정합니다.
	 */
	public void setAdsContainer(int container) {
		synchronized (this) {
			if (myctx == null) return;
			// Zero width and height make ProcThread use checkCurrentSchedule instead of the
			// dynamic check.
			dynamicAdWidth = 0;
			dynamicAdHeight = 0;
			// With a container already present the new id is ignored. The schedule restarts with
			// the next step set to 0, because stopSchedule may have kept the old time, so the
			// first ad loads at once.
			if (ads != null) {
				stopSchedule();
				lAdsNextStep = 0L;
				startSchedule();
				return;
			}
			// Only an Activity context can look up the container, so other contexts leave ads null
			// and nothing starts.
			if (myctx instanceof Activity) {
				ads = AdlibAdViewContainer.class.cast(((Activity)myctx).findViewById(container));
				if (bGotSchedule) ads.setAdsCount(listSchedule.size());
				startSchedule();
			}
		}
	}
	
	public void bindAdlibAdsContainer(AdlibAdViewContainer container) {
		if(container == null) return;
		// Unlike bindAdsContainer, this only stores the container and does not start the schedule.
		this.ads = container;
	}

	/**
	 * 배너를 노출할 AdlibAdViewContainer를 설정합니다.
	 * setAdsContainer(int container)는 현재 Activity에서 ID로 컨테이너 뷰를 찾습니다.
	 * bindAdsContainer(AdlibAdViewContainer container)는 이미 찾은 컨테이너 뷰를 직접 넘겨줍니다.
	 * @param container
	 */
	public void bindAdsContainer(AdlibAdViewContainer container) {
		if(container == null) return;
		dynamicAdWidth = 0;
		dynamicAdHeight = 0;
		if (ads != null) {
			stopSchedule();
			lAdsNextStep = 0L;
			startSchedule();
			return;
		}
		ads = container;
		if (bGotSchedule) ads.setAdsCount(listSchedule.size());
		startSchedule();
	}
	
	/**
	 * 배너를 삽입할 컨테이너를 지정합니다. 확장형 다이나믹 배너를 위해 쓰입니다.
	 * @param container 활동 내 정의된 컨테이너 ID
	 * @param w 확장형 배너의 가로
	 * @param h 확장형 배너의 세로
	 */
	public void setAdsContainer(int container, int w, int h) {
		synchronized (this) {
			if (myctx == null) return;
			// Non-zero width and height switch ProcThread to checkCurrentDynamicSchedule and make
			// Adlib views use the sized constructor.
			dynamicAdWidth = w;
			dynamicAdHeight = h;
			if (ads != null) {
				stopSchedule();
				lAdsNextStep = 0L;
				startSchedule();
				return;
			}
			if (myctx instanceof Activity) {
				ads = AdlibAdViewContainer.class.cast(((Activity)myctx).findViewById(container));
				if (bGotSchedule) ads.setAdsCount(listSchedule.size());
				startSchedule();
			}
		}
	}
	
	/**
	 * 배너를 노출할 AdlibAdViewContainer를 설정합니다. 확장형 다이나믹 배너를 위해 쓰입니다.
	 * setAdsContainer(int container)는 현재 Activity에서 ID로 컨테이너 뷰를 찾습니다.
	 * bindAdsContainer(AdlibAdViewContainer container)는 이미 찾은 컨테이너 뷰를 직접 넘겨줍니다.
	 * @param container
	 * @param w 확장형 배너의 가로
	 * @param h 확장형 배너의 세로
	 */
	public void bindAdsContainer(AdlibAdViewContainer container, int w, int h) {
		if(container == null) return;
		dynamicAdWidth = w;
		dynamicAdHeight = h;
		if (ads != null) {
			stopSchedule();
			lAdsNextStep = 0L;
			startSchedule();
			return;
		}
		ads = container;
		if (bGotSchedule) ads.setAdsCount(listSchedule.size());
		startSchedule();
	}
	
	public void enableBannerRefresh(boolean enable) {
		bAutoRefresh = enable;
	}
	
	public void setRBannerExpSec(int rBannerExpSec) {
		this.rBannerExpSec = rBannerExpSec;
	}

	/**
	 * 배너의 다음 광고 노출 시간을 리셋합니다. 스케줄의 현재 Step을 IDLE 상태로 만들어
	 * 다음 스케줄 확인 시 바로 실행되도록 합니다.
	 */
	public void resetNextAdsTime() {
		lAdsNextStep = 0L;
	}

	/**
	 * 배너의 Handler를 설정합니다.
	 * 
	 * @param ads_handler
	 *            배너로부터 받는 메시지는 Handler상에서 처리합니다.
	 *            (DID_SUCCEED, DID_CLICK, DID_ERROR, BANNER_FAILED)
	 */
	public void setAdsHandler(Handler ads_handler) {
		this.ads_handler = ads_handler;
	}
	
	/**
	 * 광고 노출에 대한 제어를 위한 객체를 설정합니다.
	 * @param config AdlibAdConfig를 설정합니다.
	 */
	public void setAdConfig(AdlibAdConfig config) {
		this.adConfig = config;
	}
	
	/**
	 * 광고 노출에 대한 제어를 위한 객체를 반환합니다.
	 * @return AdlibAdConfig
	 */
	public AdlibAdConfig getAdConfig() {
		return this.adConfig;
	}
	
	/**
     * 사용자가 닫기를 눌렀는지 여부를 알려줍니다.
     * @return 닫기를 누른 경우 true
     */
    public boolean isCancelInterstitial() {
    	return isCancelInters;
    }
	
	/**
	 * 배너에서 모든 광고 플랫폼 호출이 실패일 경우, 다음 광고 플랫폼 호출까지 딜레이 텀을 지정합니다.
	 * @param sec 시간을 초단위로 설정합니다. 기본 10초 이지만, 최소 1초를 적용합니다.
	 */
	public void setBannerFailDelayTime(long sec) {
		// Example: 0 or a negative value becomes 1 second.
		if(sec < 1) {
			sec = 1;
		}
		bannerFailDelayTime = sec;
	}
	
	/**
	 * 광고 호출이 실패 했을 경우, 노출할 View 객체를 설정합니다.
	 */
	public void setBannerBackfillView(View backfillView) {
		bannerBackfillView = backfillView;
		if(bannerBackfillView != null) {
			bannerBackfillView.setTag("adlibBackfill");
		}
	}
}
