package com.rentanix.adlib.unity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.AdlibRewardIconView;
import com.rentanix.adlib.AdlibRewardLink;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class AdlibPlugin {

	public static final String VERSION = "1.2"; 
	
	 static AdlibPlugin instance;

	/**
	 * Lazily creates the single instance shared by every static entry point. The check is not
	 * synchronized.
	 */
	public static AdlibPlugin instance() {/*{{{*/
		if (instance == null) {
			instance = new AdlibPlugin();
		} 
		return instance;
	}
	/*}}}*/
	
	Activity activity;
	AdlibManager manager = null;

	private AdlibAdViewContainer avc = null;
	private LinearLayout layout = null;
	
	public String adamId = "";
	public String adamInterstitialId = "";
	public String adhubId = "";
	public String adhubInterstitialId = "";
	public String admobId = "";
	public String admobInterstitialId = "";
	public String admobMedId = "";
	public String amazonId = "";
	public String caulyId = "";
	public String caulyInterstitialId = "";
	public String inmobiId = ""; 
	public String inmobiInterstitialId = ""; 
	public String mezzoId = "";
	public String mmediaId = "";
	public String adpostId = "";
	public String tadId = ""; 
	public String tadInterstitialId = ""; 
	public String uplusId = ""; 
	public String uplusInterstitialId = ""; 
	public String bannerSize = "";
	
	String callbackName = null;
	RelativeLayout iconBack;
	AdlibRewardIconView iconView;

	public static void Initialize(final Activity currActivity, final String ret) {/*{{{*/
		final AdlibPlugin plugin = instance();
		plugin.activity = currActivity;

		currActivity.runOnUiThread(new Runnable() {
			public void run() {
				JSONObject json = new JSONObject();
				String adlibKey = null;
				try {
					json = new JSONObject(ret);	
					try {
						// Without an "ADLIB" key the method returns before a manager is created.
						// Every later call that checks manager then does nothing.
						adlibKey = json.getString("ADLIB");
					} catch (Exception e) {return;};

					// Each platform id is optional. A missing key leaves that field at its
					// previous value, "" until first set.
					try {plugin.adamId = json.getString("ADAM");
					} catch (Exception e) {};

					try {plugin.adamInterstitialId = json.getString("ADAM_INTERSTITIAL");
					} catch (Exception e) {};

					try {plugin.admobId = json.getString("ADMOB");
					} catch (Exception e) {};

					try {plugin.admobInterstitialId = json.getString("ADMOB_INTERSTITIAL");
					} catch (Exception e) {};

					try {plugin.caulyId = json.getString("CAULY");
					} catch (Exception e) {};

					try {plugin.caulyInterstitialId = json.getString("CAULY_INTERSTITIAL");
					} catch (Exception e) {};

					try {plugin.adpostId = json.getString("ADPOST");
					} catch (Exception e) {};

					try {plugin.inmobiId = json.getString("INMOBI");
					} catch (Exception e) {};

					try {plugin.inmobiInterstitialId = json.getString("INMOBI_INTERSTITIAL");
					} catch (Exception e) {};

					try {plugin.admobMedId = json.getString("ADMOB_MEDIATION");
					} catch (Exception e) {};

					try {plugin.uplusId = json.getString("UPLUS");
					} catch (Exception e) {};

					try {plugin.uplusInterstitialId = json.getString("UPLUS_INTERSTITIAL");
					} catch (Exception e) {};

					try {plugin.tadId = json.getString("TAD");
					} catch (Exception e) {};

					try {plugin.tadInterstitialId = json.getString("TAD_INTERSTITIAL");
					} catch (Exception e) {};

					try {plugin.adhubId = json.getString("ADHUB");
					} catch (Exception e) {};

					try {plugin.adhubInterstitialId = json.getString("ADHUB_INTERSTITIAL");
					} catch (Exception e) {};

					try {plugin.amazonId = json.getString("AMAZON");
					} catch (Exception e) {};

					try {plugin.mezzoId = json.getString("MEZZO");
					} catch (Exception e) {};

					try {plugin.mmediaId = json.getString("MILLENNIAL_MEDIA");
					} catch (Exception e) {};
				} catch (Exception e) { return;	}

				// The manager exists only after this runnable runs on the UI thread. Calls queued
				// before that find manager null and are dropped, even though activity was set
				// synchronously above.
				plugin.manager = new AdlibManager();
				plugin.manager.onCreate(currActivity);

				initAds(adlibKey);
			}
		});

	}
	/*}}}*/

	private static void initAds(String adlibKey) {

		//*********************** Automatic Bind module *****************************//
		AdlibConfig.getInstance().bindPlatform("ADAM", "com.rentanix.adlib.unity.ads.SubAdlibAdViewAdam"); 
		// Platform names are bound to their adapter classes before the key is set on the shared
		// config.
		AdlibConfig.getInstance().bindPlatform("ADMOB", "com.rentanix.adlib.unity.ads.SubAdlibAdViewAdmob"); 
		AdlibConfig.getInstance().bindPlatform("CAULY", "com.rentanix.adlib.unity.ads.SubAdlibAdViewCauly"); 
		AdlibConfig.getInstance().bindPlatform("TAD", "com.rentanix.adlib.unity.ads.SubAdlibAdViewTAD"); 
		AdlibConfig.getInstance().bindPlatform("NAVER", "com.rentanix.adlib.unity.ads.SubAdlibAdViewNaverAdPost"); 
		AdlibConfig.getInstance().bindPlatform("SHALLWEAD", "com.rentanix.adlib.unity.ads.SubAdlibAdViewShallWeAd"); 
		AdlibConfig.getInstance().bindPlatform("INMOBI", "com.rentanix.adlib.unity.ads.SubAdlibAdViewInmobi"); 
		AdlibConfig.getInstance().bindPlatform("MMEDIA", "com.rentanix.adlib.unity.ads.SubAdlibAdViewMMedia"); 
		AdlibConfig.getInstance().bindPlatform("MOBCLIX", "com.rentanix.adlib.unity.ads.SubAdlibAdViewMobclix"); 
		AdlibConfig.getInstance().bindPlatform("ADMOBECPM", "com.rentanix.adlib.unity.ads.SubAdlibAdViewAdmobECPM"); 
		AdlibConfig.getInstance().bindPlatform("UPLUSAD", "com.rentanix.adlib.unity.ads.SubAdlibAdViewUPlusAD"); 
		AdlibConfig.getInstance().bindPlatform("MEZZO", "com.rentanix.adlib.unity.ads.SubAdlibAdViewMezzo"); 
		AdlibConfig.getInstance().bindPlatform("AMAZON", "com.rentanix.adlib.unity.ads.SubAdlibAdViewAmazon"); 
		AdlibConfig.getInstance().bindPlatform("ADHUB", "com.rentanix.adlib.unity.ads.SubAdlibAdViewAdHub"); 
		//**************************************************************************//
		
		AdlibConfig.getInstance().setAdlibKey(adlibKey);
	}


	public static void setCallbackHandlerName(String name) {/*{{{*/
		AdlibPlugin plugin = instance();
		plugin.callbackName = name; 
	}
	/*}}}*/
	
	public static void ShowBanner (final String size, final boolean useHouseBanner, final boolean positionAtTop, final int padding) {/*{{{*/
		final AdlibPlugin plugin = instance();
		// Only one banner can exist at a time. A second call is a no-op until HideBanner clears
		// avc.
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(plugin.manager == null) return;

				if(plugin.avc != null){return;}
				plugin.layout = new LinearLayout (plugin.activity);
				plugin.layout.setOrientation(LinearLayout.VERTICAL);
				// The wrapper fills the whole content area, so this gravity alone places the
				// banner at the top or bottom edge.
				plugin.layout.setGravity(Gravity.CENTER_HORIZONTAL | (positionAtTop?Gravity.TOP:Gravity.BOTTOM));
				if(positionAtTop) {
					// Padding is applied only on the edge the banner sits against, moving it
					// inward by that many dp.
					plugin.layout.setPadding(0, dpToPx(padding), 0, 0);
				} else {
					plugin.layout.setPadding(0, 0, 0, dpToPx(padding));
				}

				plugin.activity.addContentView(plugin.layout, new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				

				plugin.avc = new AdlibAdViewContainer (plugin.activity, useHouseBanner);
				// Attention! If you want to fit in smartphone
				// Use this
				plugin.bannerSize = size;
				
				// "BANNER" stretches to full width. Any other size gets a fixed 320x50 dp box,
				// e.g. 640x100 px at density 2.0.
				if ( size.equals("BANNER"))
					plugin.avc.setLayoutParams(new LinearLayout.LayoutParams (LayoutParams.FILL_PARENT, dpToPx(50)));				
 				else 
					plugin.avc.setLayoutParams(new LinearLayout.LayoutParams (dpToPx(320), dpToPx(50)));				
				
				plugin.layout.addView(plugin.avc);
				plugin.manager.bindAdsContainer(plugin.avc );
			}
		});
	}
	/*}}}*/

	public static void ShowBanner (final String size, final boolean useHouseBanner, final boolean positionAtTop, final int padding, final String align) {/*{{{*/
		final AdlibPlugin plugin = instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(plugin.manager == null) return;

				if(plugin.avc != null){return;}
				plugin.layout = new LinearLayout (plugin.activity);
				plugin.layout.setOrientation(LinearLayout.VERTICAL);

				// "LEFT" and "RIGHT" pin the banner to that side. Any other value centers it
				// horizontally.
				if ( align.equals("LEFT") ) 
					plugin.layout.setGravity(Gravity.LEFT | (positionAtTop?Gravity.TOP:Gravity.BOTTOM));
				else if ( align.equals("RIGHT") ) 
					plugin.layout.setGravity(Gravity.RIGHT | (positionAtTop?Gravity.TOP:Gravity.BOTTOM));
				else 
					plugin.layout.setGravity(Gravity.CENTER_HORIZONTAL | (positionAtTop?Gravity.TOP:Gravity.BOTTOM));
				
				if(positionAtTop) {
					plugin.layout.setPadding(0, dpToPx(padding), 0, 0);
				} else {
					plugin.layout.setPadding(0, 0, 0, dpToPx(padding));
				}

				plugin.activity.addContentView(plugin.layout, new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				

				plugin.avc = new AdlibAdViewContainer (plugin.activity, useHouseBanner);
				// Attention! If you want to fit in smartphone
				// Use this
				plugin.bannerSize = size;

				if ( size.equals("BANNER"))
					plugin.avc.setLayoutParams(new LinearLayout.LayoutParams (LayoutParams.FILL_PARENT, dpToPx(50)));				
				else 
					plugin.avc.setLayoutParams(new LinearLayout.LayoutParams (dpToPx(320), dpToPx(50)));				

				plugin.layout.addView(plugin.avc);
				plugin.manager.bindAdsContainer(plugin.avc );
			}
		});
	}
	/*}}}*/

	public static void HideBanner () {/*{{{*/
		final AdlibPlugin plugin = instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(plugin.manager == null) return;

				// The wrapper is detached from its parent. The container is destroyed and avc is
				// cleared so that ShowBanner can build a new one.
				if(plugin.layout != null && plugin.layout.getParent() != null) {
					((ViewGroup)plugin.layout.getParent()).removeView(plugin.layout);
				}
				plugin.manager.destroyAdsContainer();
				plugin.avc = null;
			}
		});
	}
	/*}}}*/

	public static void LoadInterstitialAd () {/*{{{*/
		final AdlibPlugin plugin = instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(plugin.manager == null) return;

				// The Handler is created on the UI thread, so handleMessage also runs there.
				plugin.manager.loadFullInterstitialAd(plugin.activity, new Handler(){
					public void handleMessage(Message msg){
						try{ 
							int stats = msg.what;
							// Codes 1, 8526 and 8527 are forwarded to Unity; code 1 passes msg.obj
							// as a String. Any other code is ignored, and exceptions are swallowed
							// so none escape the handler.
							switch (stats){
								case 1:
									UnityPlayer.UnitySendMessage(plugin.callbackName,"OnReceivedInterstitialAd",(String)msg.obj);
									break;
								case 8526: 
									UnityPlayer.UnitySendMessage(plugin.callbackName,"OnFailedToReceiveInterstitialAd","");
									break;
								case 8527: 
									UnityPlayer.UnitySendMessage(plugin.callbackName,"OnClosedInterstitialAd","");
									break;
							}
						}catch(Exception e){ }
					} 
				});
			}
		});
	}
	/*}}}*/

	public static void ShowPopBanner (final String frameColor, final String btnColor, final boolean inAnim, final boolean outAnim, final String btnAlign, final int btnMargin) {/*{{{*/
		final AdlibPlugin plugin = instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(plugin.manager == null) return;
				// The button style is 22 for "BLACK" and 21 otherwise. Alignment is 1 for "TOP", 4
				// for "LEFT", 3 for "RIGHT" and 2 for anything else.
				int btn = 21;
		if(btnColor.equals("BLACK")) btn = 22;
		int align = 2;
		if(btnAlign.equals("TOP")) align = 1;
		else if(btnAlign.equals("LEFT")) align = 4;
		else if(btnAlign.equals("RIGHT")) align = 3;

		// frameColor must be in a form Color.parseColor accepts, such as "#RRGGBB" or a named
		// color like "red".
		plugin.manager.setAdlibPopFrameColor(Color.parseColor(frameColor));	
		plugin.manager.setAdlibPopCloseButtonStyle(btn);
		// Each flag picks 12 when true and 11 when false, separately for the in and out animation.
		plugin.manager.setAdlibPopAnimationType(inAnim?12:11, outAnim?12:11);

		plugin.manager.showAdlibPop(plugin.activity, align, btnMargin, new Handler() {	
			public void handleMessage(Message msg){
				try{
					int stats = msg.what;
					// Codes 1, -1 and 8626 map to the three pop-banner callbacks. Any other code
					// is ignored.
					switch (stats){
						case 1: 
							UnityPlayer.UnitySendMessage(plugin.callbackName, "OnReceivedPopBanner","");
							break; 
						case -1: 
							UnityPlayer.UnitySendMessage(plugin.callbackName, "OnFailedToReceivePopBanner","");
							break; 
						case 8626: 
							UnityPlayer.UnitySendMessage(plugin.callbackName, "OnClosedPopBanner","");
							break; 
					}
				} catch (Exception e) {}
			}	
		});
			}
		});
	}
	/*}}}*/

	public static void HidePopBanner () {/*{{{*/
		final AdlibPlugin plugin = instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(plugin.manager == null) return;
				plugin.manager.hideAdlibPop();
			}
		});
	}
	/*}}}*/

	public static void ShowRewardLink(final String rlinkId, final String align, final int leftMargin, final int topMargin) {/*{{{*/
		final AdlibPlugin plugin = instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
				// This path does not check manager, so it needs only a set activity, not a
				// finished Initialize.
				AdlibRewardLink.getInstance().getRewardLinkInfo(plugin.activity, rlinkId, new Handler() {
					public void handleMessage(Message msg){
						try {
							int state = msg.what;
							switch (state){
								// Only state 1 carries an icon view. Other states are ignored.
								case 1:
									plugin.iconView = (AdlibRewardIconView)msg.obj;
									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(plugin.iconView.getWidthSize(), plugin.iconView.getHeightSize());

									//top-right
									if(align.equals("RIGHT_TOP")) { 
										params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
										params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
										// leftMargin and topMargin act as offsets from whichever
										// edges the icon is anchored to. For right-aligned icons
										// leftMargin becomes the right margin, and for
										// bottom-aligned icons topMargin becomes the bottom
										// margin.
										params.rightMargin = dpToPx(leftMargin);
										params.topMargin = dpToPx(topMargin);
									} else if (align.equals("LEFT_BOTTOM")) {
										params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
										params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
										params.leftMargin = dpToPx(leftMargin);
										params.bottomMargin = dpToPx(topMargin);
									} else if (align.equals("RIGHT_BOTTOM")) {
										params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
										params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
										params.rightMargin = dpToPx(leftMargin);
										params.bottomMargin = dpToPx(topMargin);
									} else { //left-top
										params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
										params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
										params.leftMargin = dpToPx(leftMargin);
										params.topMargin = dpToPx(topMargin);
									}

									// Create an icon layout
									if (plugin.iconBack == null) {
										plugin.iconBack = new RelativeLayout(plugin.activity);

										plugin.activity.addContentView(plugin.iconBack, new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
									}
									// Each successful call adds another icon. Only HideRewardLink
									// removes them; iconView keeps just the latest one.
									plugin.iconBack.addView(plugin.iconView, params); 
									break;
							}				
						} catch (Exception e) {}
					}
				});
			}
		});
	}
	/*}}}*/

	public static void HideRewardLink() {/*{{{*/
		final AdlibPlugin plugin = instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (plugin.iconBack != null) {
					// Clears all icons but keeps iconBack so the next ShowRewardLink reuses it.
					plugin.iconBack.removeAllViews();
					plugin.iconView = null;
				}
			}
		});
	}
	/*}}}*/

	public static void Pause() {/*{{{*/
		final AdlibPlugin plugin = instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(plugin.manager == null) return;
				plugin.manager.onPause();
			}
		});
	}
	/*}}}*/

	public static void Resume() {/*{{{*/
		final AdlibPlugin plugin = instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(plugin.manager == null) return;
				plugin.manager.onResume(plugin.activity);
			}
		});
	}
	/*}}}*/

	public static int dpToPx(int dp)	{
		AdlibPlugin plugin = instance();
		// Rounds to the nearest pixel. For example, 50 dp at density 1.5 gives 75.5, truncated to
		// 75. Requires activity to be set.
		return (int) (dp * plugin.activity.getResources().getDisplayMetrics().density + 0.5f);
	}

}
