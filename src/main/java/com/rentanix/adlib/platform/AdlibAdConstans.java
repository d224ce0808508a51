/*
 * Shared constants for the ad library: request mode, inventory kind, result codes, network
 * timeouts, request-list codes, the config and report endpoints, display modes, bundled image
 * paths and the preference file name.
 */
package com.rentanix.adlib.platform;

public class AdlibAdConstans {
		
	public final static String ADLIB_SDK_VERSION = "5.1.4";
	
	/**
	 * AdlibAdBanner sets its exchange manager to DEMO_MODE when the manager core reports test
	 * mode, otherwise LIVE_MODE.
	 */
	public final static int LIVE_MODE = 0;
	public final static int DEMO_MODE = 1;	
	
	/**
	 * AdlibAdBanner passes HALF_INVENTORY when the banner size is 2 and BANNER_INVENTORY
	 * otherwise.
	 */
	public final static int BANNER_INVENTORY = 1;
	public final static int INTERSTITIAL_INVENTORY = 2;
	public final static int HALF_INVENTORY = 3;
	
	/**
	 * successAttachView compares its adType with this value to decide whether to set the banner
	 * expiry from the config.
	 */
	public final static int EXCHANGE_AD_TYPE = 1;
	
	/**
	 * Result codes are grouped by hundreds: 1xx for SDK errors, 2xx for no ad, 3xx for network,
	 * 4xx for data and 9xx for internal errors.
	 */
	public final static int AD_SDK_LOADING = 0;
	public final static int AD_SDK_ERROR = 100;
	public final static int NO_AD = 200;
	public final static int NO_QUERY = 201;
	public final static int NETWORK_ERROR = 300;
	public final static int NETWORK_TIMEOUT_ERROR = 301;
	public final static int DATA_ERROR = 400;
	public final static int INTERNAL_ERROR = 900;
	
	/**
	 * Connection and read limits are in milliseconds: one second for most calls, with thirty
	 * seconds allowed for reading resources.
	 */
	public static final int HTTP_CONNECTION_TIMEOUT = 1000;	//milliseconds
	public static final int HTTP_READ_TIMEOUT       = 1000;	//milliseconds
	public static final int RESOURCE_CONNECTION_TIMEOUT = 1000;	//milliseconds
	public static final int RESOURCE_READ_TIMEOUT       = 30000;	//milliseconds
	
	/**
	 * Public, static and not final, so both the array reference and its elements can be changed at
	 * runtime.
	 */
	public static int[] NETWORK_INTERVAL = {20, 40, 90, 150};
	
	/**
	 * AdlibAdBanner and the interstitial requests store these as strings in their request lists
	 * and parse them back with Integer.parseInt.
	 */
	public final static int REQ_BANNER_EXCHANGE_AD = 20;
	public final static int REQ_INTERSTITIAL_EXCHANGE_AD = 21;

	//adlib resource  
 	public static String CONFIG_URL = "https://gwk.adserver.example/ad/config/init";
 	/**
 	 * Like CONFIG_URL, this is not final and can be reassigned at runtime.
 	 */
 	public static String CONFIG_URL_ALPHA = "https://alpha-gwx.adserver.example/ad/config/init";
 	/**
 	 * AdlibAdViewContainer posts its click reports here. Not final, like CONFIG_URL.
 	 */
 	public static String REPORT_URL = "http://reports.example/report2.jsp";
 	
 	public final static int DIALOG_LOADING_FAILED = -4;
 	public final static int DIALOG_LOADING_SUCCESS = 4;
 	
 	/**
 	 * Display modes take distinct values from 0 to 6.
 	 */
 	public final static int FULL_MODE = 0;
 	public final static int FULL_PADDING_MODE = 1;
 	public final static int NORMAL_MODE = 2;
 	public final static int NORMAL_DIALOG_MODE = 3;
 	public final static int NORMAL_VIEWGROUP_MODE = 4;
 	public final static int RTB_MODE = 5;
 	public final static int MATCH_PARENT_MODE = 6;
 	
 	public final static String BANNER_BG_IMG = "assets://adlib/adlib_banner_bg.png";
 	public final static String INTERS_BTN_CLOSE_IMG = "assets://adlib/adlib_btn_close.png";

 	public static final String PREFERENCE_NAME = "com.adlibr";
}
