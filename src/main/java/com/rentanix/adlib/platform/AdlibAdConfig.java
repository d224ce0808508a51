/*
 * Holds the ad settings as protected fields with built-in defaults and exposes them only through
 * getters, so only subclasses or code in this package can change them.
 */
package com.rentanix.adlib.platform;

import org.json.JSONObject;

public class AdlibAdConfig {

	/**
	 * Starts at -1 rather than 0; nothing in this class reads or updates it.
	 */
	protected long updateDate = -1;
	protected JSONObject xcommon;
	protected JSONObject xschedule;
	protected String xad_date;
	
	protected String config_url;
	protected String pkg_url;
	protected String click_url;

	//interstitial
	protected int inters_use = 100;
	protected boolean inters_daily_freq = false;

	//banner
	protected int banner_use = 100;

	//ad half
	protected int half_use = 100;

	//preloading
	protected int preload_interval = 600;	//sec 
	protected int preload_check = 7200;	//sec
	protected int preload_display = 604800;	//sec
	
	//smart
	protected JSONObject xsmart;
	protected String smart_url;
	protected String smart_demo_url;
	/**
	 * The two smart times have no initializer, so they read 0 until assigned.
	 */
	protected int smart_banner_time;
	protected int smart_half_time;
	
	public AdlibAdConfig() {
	}

	public String getConfig_url() {
		return config_url;
	}
	
	public int getInters_use() {
		return inters_use;
	}

	public int getBanner_use() {
		return banner_use;
	}
	
	public int getHalf_use() {
		return half_use;
	}

	public boolean isInters_daily_freq() {
		return inters_daily_freq;
	}

	public int getPreload_interval() {
		return preload_interval;
	}

	public int getPreload_check() {
		return preload_check;
	}

	public int getPreload_display() {
		return preload_display;
	}

	public String getSmart_url() {
		return smart_url;
	}
	
	public String getSmart_demo_url() {
		return smart_demo_url;
	}

	public int getSmart_banner_time() {
		return smart_banner_time;
	}

	public int getSmart_half_time() {
		return smart_half_time;
	}
	
}
