/*
 * Plain record with public fields and defaults, read and written by the dynamic ad cache. time
 * defaults to construction time, so the intervals of a new entry count from its creation.
 */
package com.rentanix.adlib.dynamicad;

import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;

import java.util.Date;

/**
 * One entry of AdlibDyShared's response cache: the last result of one distinct request.
 */
public class AdlibDyAdRes {

	/**
	 * True marks a cached ad; false marks a cached failure described by ErrorCode.
	 */
	public boolean isSuccess = false;
	/** 실패 코드 (300 network, 400 data) */
	public int ErrorCode = 0;
	/** 광고 마크업 (실패 항목은 null) */
	public String adm = null;
	/** 광고 뷰 (실패 항목은 null) */
	public AdlibDynamicView dynamicView = null;
	/** 저장 시각 */
	public Date time = new Date();
	/** Seconds a failure other than 300 holds repeats back; a positive interval passed to saveError replaces it. */
	public int fInterval = 60;
	/** Seconds a success stays valid. */
	public int sInterval = 60;
	/** Slot of AdlibAdConstans.NETWORK_INTERVAL used after a 300; a first failure uses the first slot. */
	public int networkIntervalIdx = 0;
}
