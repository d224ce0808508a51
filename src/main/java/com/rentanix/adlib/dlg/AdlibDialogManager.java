/*
 * Builds and holds, per position, the dialogs that may show in this run. getDlgSchedule reads the
 * saved id list from media config and each id's JSON from common config, keeps those
 * AdlibManager.canShowDialog accepts, swaps the new table in and signals a Handler with 10. If no
 * handler is set yet, the signal is held in pending and setHandler sends it later. Readers then
 * ask getDialogs or intersOK for a position.
 */
package com.rentanix.adlib.dlg;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.LogUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Class AdlibDialogManager
 * @brief 시작/종료 다이얼로그의 설정과 스케줄을 관리합니다.
 * 	<pre>
 * 	다이얼로그 설정은 "com.adlibr" 공통 설정에 "dlg_config_" + id 로 저장합니다.
 * 	스케줄은 위치(@start, @exit)마다 AdlibDialogInfo 목록으로 둡니다.
 * </pre>
 */
public class AdlibDialogManager {

	private static AdlibDialogManager instance = null;

	private Handler mHandler = null;

	/** 핸들러가 없을 때 만든 스케줄: 다음에 설정되는 핸들러가 10 을 한 번 받습니다. */
	private boolean pending = false;

	/**
	 * Replaced as a whole by getDlgSchedule and clear rather than edited in place, so a reader
	 * always sees one complete schedule.
	 */
	private Hashtable<String, ArrayList<AdlibDialogInfo>> schedule = new Hashtable<String, ArrayList<AdlibDialogInfo>>();

	public static synchronized AdlibDialogManager getInstance() {
		if (instance == null) {
			instance = new AdlibDialogManager();
		}
		return instance;
	}

	/**
	 * 만들어 둔 스케줄을 지웁니다.
	 */
	public void clear() {
		schedule = new Hashtable<String, ArrayList<AdlibDialogInfo>>();
	}

	/**
	 * 스케줄과 핸들러를 모두 지웁니다.
	 */
	public void initialize() {
		clear();
		// Drops the handler too, so the next built schedule sets pending until setHandler is
		// called again.
		mHandler = null;
	}

	/**
	 * 스케줄이 만들어지면 10 을 받을 핸들러를 설정합니다.
	 */
	public synchronized void setHandler(Handler h) {
		// Runs under the same lock as the swap in getDlgSchedule, so a schedule built concurrently
		// signals once, either there or here.
		mHandler = h;
		if (pending) {
			pending = false;
			h.sendEmptyMessage(10);
		}
	}

	/**
	 * 그 위치에 이번 시작에 띄울 수 있는 다이얼로그가 있으면 다이얼로그가 먼저이므로 전면 광고를 띄우지 않습니다.
	 */
	public boolean intersOK(String position) {
		return getDialogs(position).isEmpty();
	}

	public ArrayList<AdlibDialogInfo> getDialogs(String position) {
		ArrayList<AdlibDialogInfo> list = schedule.get(position);
		// An unknown position gives a new empty list, never null; adding to it does not change the
		// schedule.
		return list != null ? list : new ArrayList<AdlibDialogInfo>();
	}

	public String getDlgConfig(Context ctx, String did) {
		String json = AdlibAdPlatform.getInstance().getCommonConfig(ctx, "dlg_config_" + did);
		// An empty stored string counts as no config.
		if (json == null || json.equals("")) return null;
		return json;
	}

	public void setDlgConfig(Context ctx, String did, String json) {
		AdlibAdPlatform.getInstance().setCommonConfig(ctx, "dlg_config_" + did, json);
	}

	/**
	 * loadDialog 가 저장한 다이얼로그 목록과 각 다이얼로그 설정으로 스케줄을 만들고 핸들러에 10 을 보냅니다.
	 * 스케줄에는 AdlibManager.canShowDialog 에 맞는 다이얼로그만 담습니다.
	 * 설정: {"position":"@start","count":0,"frequency":1,"version":"","daily":"N"}
	 */
	public void getDlgSchedule(Context ctx, String adlibKey) {
		Hashtable<String, ArrayList<AdlibDialogInfo>> sch = new Hashtable<String, ArrayList<AdlibDialogInfo>>();
		try {
			// A missing or malformed id list throws into the catch below, and the empty table is
			// still published and signalled.
			JSONArray ids = new JSONArray(AdlibAdPlatform.getInstance().getMediaConfig(ctx, "dialog", adlibKey));
			for (int i = 0; i < ids.length(); i++) {
				String did = ids.getString(i);
				String config = getDlgConfig(ctx, did);
				// An id without saved config is skipped, so it never reaches the schedule.
				if (config == null) continue;

				JSONObject o = new JSONObject(config);
				// getString throws when "position" is absent, which ends the loop and keeps only
				// the dialogs gathered before that id.
				String position = o.getString("position");
				AdlibDialogInfo info = new AdlibDialogInfo(did, o.optInt("count", 0), o.optInt("frequency", 1),
						o.optString("version", ""), o.optString("daily", "N").equals("Y"));
				if (!AdlibManager.canShowDialog(ctx, info, adlibKey)) continue;

				if (!sch.containsKey(position)) sch.put(position, new ArrayList<AdlibDialogInfo>());
				sch.get(position).add(info);
			}
		} catch (Exception e) {
			LogUtil.getInstance().privateErrorLog(getClass(), e);
		}
		// Publishing and signalling happen even after an exception, so a waiting handler always
		// gets its 10.
		synchronized (this) {
			schedule = sch;
			pending = mHandler == null;
			if (!pending) mHandler.sendEmptyMessage(10);
		}
	}
}
