/*
 * Extends AdlibManagerCore with the activity lifecycle, the banner schedule, interstitials, start
 * and exit dialogs, and the pop banner. The host calls onResume and onPause in pairs and finally
 * onDestroy. onResume stores the context in myctx and starts a ProcThread for the schedule,
 * onPause stops it, and each then asks AdlibAdPlatform for the start or end dialog and
 * interstitial. parsingSchedule replaces listSchedule from the config, and checkCurrentSchedule
 * passes its size to the bound container once. Schedule fields change under synchronized(this).
 * Pop banner fields change from the ad listener and AdlibPopView callbacks.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.ads.AdlibSmartAds;
import com.rentanix.adlib.dlg.AdlibDialogInfo;
import com.rentanix.adlib.dlg.AdlibDialogManager;
import com.rentanix.adlib.exad.AdlibExListener;
import com.rentanix.adlib.exad.AdlibExManager;
import com.rentanix.adlib.platform.AdlibAdConfig;
import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.interstitial.AdlibAdInterstitialRequest;
import com.rentanix.adlib.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 애드립 SDK의 기본 관리자입니다. 설정에서 받은 스케줄로 배너를 순환하고, 전면 광고와 시작/종료
 * 다이얼로그를 처리합니다.
 */
public class AdlibManager extends AdlibManagerCore
{
	public AdlibManager(String key)
	{
		mAdlibKey = key;
	}

	public AdlibManager()
	{

	}

	/**
	 * Needed with the no-argument constructor: init and every media-config lookup below use
	 * mAdlibKey.
	 */
	public void setAdlibKey(String key)
	{
		mAdlibKey = key;
	}

	/*----------------------------
	 * AD_LIB 프로세스를 시작한다
	 *-----------------------------*/
	protected void init(Context ctx)
	{
		AdlibAdPlatform.getInstance().loadMediaConfig(ctx, mAdlibKey, this);
	}

	/*----------------------------
	 * Activity의 onResume
	 *-----------------------------*/
	public void onResume(Context ctx)
	{
		// Reuses whatever handler rbViewHandler already holds.
		onResume(ctx, rbViewHandler);
	}

	public void onResume(Context ctx, Handler h)
	{
		synchronized (this)
		{
		try {
			rbViewHandler = h;
			resumeAdsContainer();
			// myctx must be set for showInterstitial, which returns false while it is null.
			myctx = ctx;
			startSchedule();
		} catch (Exception e) {
			LogUtil.getInstance().printError(getClass(), e);
		}
		}
		// 첫 번째 관리자일 때만 시작 다이얼로그와 시작 전면 광고를 띄운다.
		AdlibAdPlatform.getInstance().showStartDialog(this, ctx);
		AdlibAdPlatform.getInstance().showStartInterstitialAd(this, ctx);
	}

	/*----------------------------
	 * Activity의 onPause
	 *-----------------------------*/
	public void onPause(Context ctx)
	{
		synchronized (this)
		{
		try {
			pauseAdsContainer();
			stopSchedule();
		} catch (Exception e) {
			LogUtil.getInstance().printError(getClass(), e);
		}
		}
		// 종료 중인 Activity 에서만 종료 다이얼로그와 종료 전면 광고를 띄운다.
		// 다이얼로그가 먼저다: 종료 광고가 없으면 플랫폼이 정리되기 때문이다.
		AdlibAdPlatform.getInstance().showEndDialog(this, ctx);
		AdlibAdPlatform.getInstance().showEndInterstitialAd(this, ctx);
	}

	public void onPause()
	{
		// Uses the context from the last onResume; after onDestroy that is null, and the null is
		// passed on unchanged.
		onPause(myctx);
	}

	/*----------------------------
	 * Activity의 onDestroy
	 *-----------------------------*/
	public void onDestroy(Context ctx)
	{
		synchronized (this)
		{
		try{
				destroyAdsContainer();
				// Clearing myctx makes any later showInterstitial return false, and removeManager
				// takes this manager off the platform.
				myctx = null;
				AdlibAdPlatform.getInstance().removeManager(this);
		} catch (Exception e) {
			LogUtil.getInstance().printError(getClass(), e);
		}
		}
	}

	/*----------------------------
	 * 설정의 xschedule 을 해석한다
	 * {"banner":[{"aid":"7","sec":20},...], "dlg":"캠페인", "dlg_url":"다이얼로그 URL", ...}
	 *-----------------------------*/
	@Override
	public void parsingSchedule(String str)
	{
		try {
			// A missing banner array gives an empty schedule. An entry without aid or sec throws
			// before the lock below, so the old schedule stays in place. Example:
			// {"banner":[{"aid":"7","sec":20}]} gives one AdlibSchedule("7", 20).
			JSONObject o = new JSONObject(str);
			ArrayList<AdlibSchedule> list = new ArrayList<AdlibSchedule>();
			JSONArray banner = o.optJSONArray("banner");
			for (int i = 0; banner != null && i < banner.length(); i++) {
				JSONObject b = banner.getJSONObject(i);
				list.add(new AdlibSchedule(b.getString("aid"), b.getInt("sec")));
			}

			synchronized (this) {
				// 새 스케줄은 처음 항목부터 돈다.
				listSchedule = list;
				nAdsCurrentIndex = 0;
				// Resetting completeLoadSch lets the next checkCurrentSchedule report the new
				// count to the container.
				completeLoadSch = false;
				bGotSchedule = true;
			}

			// 다이얼로그 캠페인이 있으면 다이얼로그를 받아 둔다.
			if (!o.isNull("dlg") && !o.isNull("dlg_url")) {
				AdlibConfig.getInstance().dlgurl = o.getString("dlg_url");
				AdlibConfig.getInstance().loadDialog(mAdlibKey, o.getString("dlg"));
			}
		} catch (Exception e) {
			LogUtil.getInstance().printError(getClass(), e);
		}
	}

	/*----------------------------
	 * 받은 스케줄을 컨테이너에 알린다
	 *-----------------------------*/
	protected void checkCurrentSchedule()
	{
		synchronized (this)
		{
			// Does nothing until a schedule has arrived and a container is bound. After one
			// report, the count is sent again only when parsingSchedule resets completeLoadSch.
			if (!bGotSchedule || completeLoadSch || ads == null) return;

			ads.setAdsCount(listSchedule.size());
			completeLoadSch = true;
		}
	}

	protected void checkCurrentDynamicSchedule()
	{
		// Dynamic schedules get no separate handling: this is the same check.
		checkCurrentSchedule();
	}

	/*----------------------------
	 * runnable을 구동한다
	 *-----------------------------*/
	protected void startSchedule()
	{
		// th == null keeps one thread per manager, so a resume while a thread is running starts
		// nothing new.
		if (ads!=null && th==null)
		{
			lAdsNextStep = 0;
			th = new ProcThread();
			th.start();
		}
	}

	/**
	 * 전면 광고를 요청해 AdlibDialogActivity 로 띄웁니다.
	 * handler: 1 수신, 8528 노출, 2 클릭, 8527 닫힘, 8526 실패.
	 */
	public void loadFullInterstitialAd(Context ctx, Handler handler)
	{
		// Kept in a field, so both the wrapper below and sendIntersDailyError reach the newest
		// handler; a second call replaces it for both.
		inters_handler = handler;
		// AdlibDialogActivity 는 toString() 으로 이 핸들러를 찾는다.
		AdlibAdPlatform.getInstance().addInterstitialHandler(this.toString(), handler);

		Handler h = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// inters_handler is read when the message arrives, so a newer call's handler
				// receives it.
				if (inters_handler == null) return;
				switch (msg.what)
				{
				case DID_SUCCEED:
					inters_handler.sendMessage(Message.obtain(inters_handler, DID_SUCCEED, msg.obj));
					break;
				case DID_ERROR:
					// DID_ERROR from the request reaches the host as INTERSTITIAL_FAILED; every
					// other code is dropped.
					inters_handler.sendMessage(Message.obtain(inters_handler, INTERSTITIAL_FAILED, msg.obj));
					break;
				}
			}
		};
		// new Handler() binds to the calling thread's looper, so this method must be called on a
		// thread that has one, such as the main thread.
		new AdlibAdInterstitialRequest(ctx, this, false, false).query(h, isIntersFull, isEnableBackKey);
	}

	/**
	 * 설정의 inters_use(%) 와 하루 한 번 규칙(inters_daily_freq)으로 지금 전면 광고를 띄워도 되는지 알려줍니다.
	 */
	public boolean isAvailableInters()
	{
		AdlibAdConfig config = getAdConfig();
		// Example: inters_use 30 passes nextInt(100) values 0 to 29, about 30% of calls; 0 never
		// passes and 100 always does.
		if (new Random().nextInt(100) >= config.getInters_use()) return false;

		if (config.isInters_daily_freq())
		{
			// Dates compare as yyyyMMdd strings in the device's time zone, so the day rolls over
			// at local midnight.
			String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
			// Reads the inters_display_date saved under this key, through myctx.
			String shown = AdlibAdPlatform.getInstance().getMediaConfig(myctx, "inters_display_date", mAdlibKey);
			if (today.equals(shown)) return false;
		}
		return true;
	}

	public void sendIntersDailyError()
	{
		if (inters_handler != null)
			inters_handler.sendMessage(Message.obtain(inters_handler, INTERSTITIAL_FAILED, "ADLIBr"));
	}

	/**
	 * @start, @exit 위치에 전면 광고를 띄웁니다.
	 * @return 광고 요청을 했으면 true
	 */
	public boolean showInterstitial(String position)
	{
		// Returns false without sending a request when no context is stored or when the percentage
		// or daily rule refuses.
		if (myctx == null || !isAvailableInters()) return false;

		AdlibAdInterstitialRequest request = new AdlibAdInterstitialRequest(myctx, this, false, true);
		request.query(position);
		return true;
	}

	/**
	 * 위치(@start, @exit)에 예약된 다이얼로그 중 조건에 맞고 받아 둔 것을 띄웁니다.
	 * @return 다이얼로그를 띄웠으면 true
	 */
	public boolean chkDialog(Context ctx, String position)
	{
		try {
			AdlibAdPlatform platform = AdlibAdPlatform.getInstance();
			String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

			// Dialogs are tried in the order getDialogs returns them. The first one that passes
			// every check is shown and the method returns, so at most one dialog is shown per
			// call.
			for (AdlibDialogInfo info : AdlibDialogManager.getInstance().getDialogs(position))
			{
				String did = info.getId();
				// Skips dialogs whose content AdlibConfig does not hold yet.
				if (!AdlibConfig.getInstance().isExistDialog(did)) continue;
				if (!canShowDialog(ctx, info, mAdlibKey)) continue;

				long shown = platform.getMediaConfigLong(ctx, "dlg_shown_" + did, mAdlibKey);

				// frequency N: N 번의 기회 중 첫 번째에 띄운다.
				long chance = platform.getMediaConfigLong(ctx, "dlg_chance_" + did, mAdlibKey) + 1;
				platform.setMediaConfigLong(ctx, "dlg_chance_" + did, mAdlibKey, chance);
				if (info.getFreq() > 1 && (chance - 1) % info.getFreq() != 0) continue;

				Intent intent = new Intent(ctx, AdlibDialogActivity.class);
				intent.putExtra("type", "dialog");
				intent.putExtra("did", did);
				// A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
				if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);

				// Recorded only after startActivity returns; if it throws, the catch returns false
				// and the shown count and date stay unchanged.
				platform.setMediaConfigLong(ctx, "dlg_shown_" + did, mAdlibKey, shown + 1);
				platform.setMediaConfig(ctx, "dlg_date_" + did, mAdlibKey, today);
				return true;
			}
		} catch (Exception e) {
			LogUtil.getInstance().printError(getClass(), e);
		}
		return false;
	}

	/**
	 * 한 번의 시작 동안 바뀌지 않는 조건(버전, 횟수, 하루 한 번)에 맞는지 봅니다.
	 * AdlibDialogManager 의 스케줄도 이 조건에 맞는 다이얼로그만 담습니다.
	 */
	public static boolean canShowDialog(Context ctx, AdlibDialogInfo info, String adlibKey)
	{
		AdlibAdPlatform platform = AdlibAdPlatform.getInstance();
		String did = info.getId();
		// Any one of these checks rules the dialog out: the version condition against mVerCode
		// fails, the shown count has reached cnt (cnt 0 or less means no limit), or the dialog is
		// daily and was already shown today.
		if (!checkVersion(info.getVerCondition(), AdlibConfig.getInstance().mVerCode)) return false;
		if (info.getCnt() > 0 && platform.getMediaConfigLong(ctx, "dlg_shown_" + did, adlibKey) >= info.getCnt()) return false;
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		return !(info.getDaily() && today.equals(platform.getMediaConfig(ctx, "dlg_date_" + did, adlibKey)));
	}

	/*----------------------------
	 * 버전 조건: "" 모두, "3" 같음, ">=3", ">3", "<=3", "<3"
	 *-----------------------------*/
	private static boolean checkVersion(String cond, int verCode)
	{
		if (cond == null || cond.trim().equals("")) return true;
		cond = cond.trim();
		// op is whatever remains after removing digits and spaces. Example: ">= 3" gives op ">="
		// and v 3, so mVerCode 5 passes. An op not listed, such as "=", falls through to equality,
		// and a condition with no number makes parseInt throw.
		String op = cond.replaceAll("[0-9\\s]", "");
		int v = Integer.parseInt(cond.substring(op.length()).trim());
		if (op.equals(">=")) return verCode >= v;
		if (op.equals(">")) return verCode > v;
		if (op.equals("<=")) return verCode <= v;
		if (op.equals("<")) return verCode < v;
		return verCode == v;
	}

	/*============================================================
	 * 팝 배너 (AdlibPopView)
	 * showAdlibPop 의 handler: 1 노출, -1 광고 없음, 8626 닫힘.
	 *============================================================*/
	public static final int POP_CLOSED = 8626;
	/**
	 * These style and animation values are handed to each new AdlibPopView when it is built, so a
	 * change applies only from the next pop.
	 */
	private int popFrameColor = Color.BLACK;
	private int popCloseButtonStyle = 21;
	private int popInAnimation = 12;
	private int popOutAnimation = 12;
	/**
	 * Set when the ad arrives, and cleared in onPopClosed or when building the view fails; while
	 * it is set, showAdlibPop starts no request.
	 */
	private AdlibPopView popView = null;
	private boolean popClosing = false;
	private Handler popHandler = null;

	/** 팝 배너 테두리 색 */
	public void setAdlibPopFrameColor(int color)
	{
		popFrameColor = color;
	}

	/** 닫기 버튼: 21 흰색, 22 검은색 */
	public void setAdlibPopCloseButtonStyle(int style)
	{
		popCloseButtonStyle = style;
	}

	/** 나타날 때 / 사라질 때 애니메이션: 11 페이드, 12 슬라이드 */
	public void setAdlibPopAnimationType(int in, int out)
	{
		popInAnimation = in;
		popOutAnimation = out;
	}

	/**
	 * 광고 서버에서 팝 광고(prod 4: ad.adm 팝 페이지 URL, ad.width/height 크기 dp)를 받아
	 * activity 의 content 위에 AdlibPopView 를 올리고, 페이지가 loadingEnd 를 부르면 띄운다.
	 * align: 1 위, 4 왼쪽, 3 오른쪽, 그 외 아래. padding(dp): 그 가장자리와의 간격.
	 */
	public void showAdlibPop(final Activity activity, final int align, final int padding, Handler handler)
	{
		// 팝은 하나만 띄운다.
		if (popView != null) return;
		popHandler = handler;

		AdlibExManager popManager = new AdlibExManager(activity, mAdlibKey);
		// Test mode requests demo ads and all other cases request live ads.
		popManager.setAdMode(isAdlibTestMode() ? AdlibAdConstans.DEMO_MODE : AdlibAdConstans.LIVE_MODE);
		popManager.setExAdListener(new AdlibExListener()
		{
			@Override
			public void onError(int errorCode)
			{
				LogUtil.getInstance().privateLog(AdlibManager.class, "pop onError:" + errorCode);
				// An error leaves popView null, so a later showAdlibPop can try again.
				sendPopMessage(DID_ERROR);
			}

			@Override
			public void onAdsLoaded(JSONObject jsonData)
			{
				try {
					AdlibSmartAds ad = new AdlibSmartAds(jsonData);
					// Built from the ad's size and page URL, together with the style values
					// current at this moment.
					popView = new AdlibPopView(activity, ad.getWidth(), ad.getHeight(), ad.getAdm(), align, padding,
							popFrameColor, popCloseButtonStyle, popInAnimation, popOutAnimation, "Y", AdlibManager.this);
					popClosing = false;
					ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
					// Added full-size over the content view before its page has loaded;
					// onPopLoaded calls show later.
					content.addView(popView, new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				} catch (Exception e) {
					LogUtil.getInstance().privateErrorLog(AdlibManager.class, e);
					// Clearing popView on failure lets the next showAdlibPop start a fresh
					// request.
					popView = null;
					sendPopMessage(DID_ERROR);
				}
			}
		});
		// Product 4 is the pop ad; the reply arrives in the listener above.
		popManager.requestAd(4, 0, 0);
	}

	/** 떠 있는 팝 배너를 닫는다. 닫힘은 handler 에 8626 으로 알린다. */
	public void hideAdlibPop()
	{
		// Does nothing when no pop is up or one is already closing; the close is reported later
		// through onPopClosed.
		if (popView != null && !popClosing) popView.dismiss();
	}

	/** AdlibPopView: 페이지 로딩이 끝났다(loadingEnd). 팝을 띄운다. */
	public void onPopLoaded()
	{
		if (popView != null) popView.show();
	}

	/** AdlibPopView: 나타나는 애니메이션이 끝났다. */
	public void onPopShown()
	{
		sendPopMessage(DID_SUCCEED);
	}

	/** AdlibPopView: 닫기 시작. 닫히는 동안에는 hideAdlibPop 이 다시 닫지 않는다. */
	public void onPopClosing()
	{
		popClosing = true;
	}

	/** AdlibPopView: 다 닫혔다. 뷰를 content 에서 떼어 낸다. */
	public void onPopClosed()
	{
		// The view is removed from whatever parent holds it and the state is reset, so
		// showAdlibPop can run again; POP_CLOSED is sent last.
		if (popView != null && popView.getParent() != null) {
			((ViewGroup) popView.getParent()).removeView(popView);
		}
		popView = null;
		popClosing = false;
		sendPopMessage(POP_CLOSED);
	}

	private void sendPopMessage(int what)
	{
		// Messages carry only what, and a null handler drops them.
		if (popHandler != null) popHandler.sendMessage(Message.obtain(popHandler, what));
	}
}
