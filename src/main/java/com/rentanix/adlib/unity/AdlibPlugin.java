/*
 * Bridges static calls from a Unity script to an ad manager running inside an Android activity,
 * and posts every UI change to the activity's UI thread. Initialize must come first. It records
 * the activity, reads a JSON string of network keys, creates the manager and maps platform tags to
 * sub-view class names. The banner, pop banner, interstitial and reward-link calls then share one
 * lazily created singleton, whose activity, manager, banner container and icon layer fields carry
 * state from call to call. The manager reports results through Handler messages, and these are
 * forwarded to the Unity object named by setCallbackHandlerName.
 */
package com.rentanix.adlib.unity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManager;
import com.rentanix.adlib.AdlibRewardIconView;
import com.rentanix.adlib.AdlibRewardLink;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Holds all plugin state in one object; every public entry point is static and reaches that object
 * through instance().
 */
public class AdlibPlugin {

    public static final String VERSION = "1.3.0.0";
    /**
     * Created by instance() on first use and never replaced afterward, so fields set by one call
     * remain visible to the following ones.
     */
    static AdlibPlugin instance;
    /**
     * Set by Initialize before any work is posted. Every other entry point returns at once while
     * it is null, and dpToPx reads its display density.
     */
    Activity activity;


    /**
     * Stays null until Initialize's posted work parses JSON that holds an ADLIB key. The runnables
     * check it, so calls made after a failed parse do nothing.
     */
    AdlibManager manager = null;
    /**
     * Non-null while a banner is shown. The Show methods return early when it is set, so at most
     * one banner exists until HideBanner clears it.
     */
    private AdlibAdViewContainer avc = null;
    /**
     * Full-screen overlay that positions the banner; HideBanner detaches it from its parent view.
     */
    private LinearLayout layout = null;
    /**
     * Target object for UnitySendMessage. The handlers read it when each message arrives, so a
     * later setCallbackHandlerName also redirects callbacks for requests already in flight.
     */
    String callbackName = null;

	/**
	 * Full-screen overlay created for the first reward icon and reused afterward; HideRewardLink
	 * empties it but keeps it attached.
	 */
	RelativeLayout iconBack;
	/**
	 * Most recently received reward icon view.
	 */
	AdlibRewardIconView iconView;

    /**
     * Returns the shared instance and creates it on the first call.
     */
    public static AdlibPlugin instance() {
        if(instance == null) {
            instance = new AdlibPlugin();
        }
        return instance;
    }


    /**
     * Every ID starts as an empty string. Initialize overwrites each one whose key appears in the
     * JSON and leaves the rest unchanged.
     */
    public String adamId= "";
    public String adamInterstitialId= "";

    public String adhubId= "";
    public String adhubInterstitialId= "";

    public String admobId= "";
    public String admobInterstitialId= "";
    public String admobMedId= "";

    public String amazonId= "";

    public String caulyId= "";
    public String caulyInterstitialId= "";

    public String inmobiId= "";
    public String inmobiInterstitialId= "";

    public String mezzoId= "";

    public String mmediaId= "";
    public String mmediaInterstitialId= "";

    public String adpostId= "";

    public String tadId= "";
    public String tadInterstitialId= "";

    public String uplusId= "";
    public String uplusInterstitialId= "";

    public String medibaAdId= "";

    /**
     * Records the size string passed to the most recent banner Show call.
     */
    public String bannerSize= "";

    /**
     * Parses ret as a JSON object on the UI thread and then builds the manager. For example,
     * {"ADLIB":"k","ADMOB":"a"} sets admobId to "a" and leaves the other IDs untouched. The
     * activity is stored on the calling thread before posting, so other entry points can queue
     * their own work straight away.
     */
    public static void Initialize(Activity currActivity, final String ret) {
        final AdlibPlugin plugin = AdlibPlugin.instance();
        plugin.activity = currActivity;

        currActivity.runOnUiThread(new Runnable() {
            public void run() {
                JSONObject json = new JSONObject();
                String adlibKey = null;
                try {
                    // If ret is not valid JSON, the outer catch returns and no manager is created.
                    json = new JSONObject(ret);
                    // ADLIB is the only required key. Without it the runnable returns before a
                    // manager exists, and every later call that checks the manager does nothing.
                    try {adlibKey = json.getString("ADLIB"); } catch(Exception e) { return; }

                    // Each optional key has its own try block, so a missing key skips only that
                    // assignment and the parsing continues.
                    try {plugin.adamId = json.getString("ADAM"); } catch(Exception e) {}
                    try {plugin.adamInterstitialId = json.getString("ADAM_INTERSTITIAL"); } catch(Exception e) {}

                    try {plugin.admobId = json.getString("ADMOB"); } catch(Exception e) {}
                    try {plugin.admobInterstitialId = json.getString("ADMOB_INTERSTITIAL"); } catch(Exception e) {}

                    try {plugin.caulyId = json.getString("CAULY"); } catch(Exception e) {}
                    try {plugin.caulyInterstitialId = json.getString("CAULY_INTERSTITIAL"); } catch(Exception e) {}

                    try {plugin.adpostId = json.getString("ADPOST"); } catch(Exception e) {}

                    try {plugin.inmobiId = json.getString("INMOBI"); } catch(Exception e) {}
                    try {plugin.inmobiInterstitialId = json.getString("INMOBI_INTERSTITIAL"); } catch(Exception e) {}

                    try {plugin.admobMedId = json.getString("ADMOB_MEDIATION"); } catch(Exception e) {}

                    try {plugin.uplusId = json.getString("UPLUS"); } catch(Exception e) {}
                    try {plugin.uplusInterstitialId = json.getString("UPLUS_INTERSTITIAL"); } catch(Exception e) {}

                    try {plugin.tadId = json.getString("TAD"); } catch(Exception e) {}
                    try {plugin.tadInterstitialId = json.getString("TAD_INTERSTITIAL"); } catch(Exception e) {}

                    try {plugin.adhubId = json.getString("ADHUB"); } catch(Exception e) {}
                    try {plugin.adhubInterstitialId = json.getString("ADHUB_INTERSTITIAL"); } catch(Exception e) {}

                    try {plugin.amazonId = json.getString("AMAZON"); } catch(Exception e) {}

                    try {plugin.mezzoId = json.getString("MEZZO"); } catch(Exception e) {}

                    try {plugin.mmediaId = json.getString("MILLENNIAL_MEDIA"); } catch(Exception e) {}
                    try {plugin.mmediaInterstitialId = json.getString("MILLENNIAL_MEDIA_INTERSTITIAL"); } catch(Exception e) {}

                    try {plugin.medibaAdId = json.getString("MEDIBAAD"); } catch(Exception e) {}

                } catch(Exception e) {
                    return;
                }
                // Created only once parsing has succeeded. onCreate receives the activity before
                // initAds hands the key to the shared config.
                plugin.manager = new AdlibManager();
                plugin.manager.onCreate(currActivity);
                initAds(adlibKey);
            }
        });
    }

    /**
     * Maps each platform tag to a sub-view class name in the shared config singleton, then sets
     * the key last. Each Initialize call repeats these bindings.
     */
    private static void initAds(String adlibKey) {
        AdlibConfig.getInstance().bindPlatform("ADAM", "com.rentanix.adlib.unity.ads.SubAdlibAdViewAdam");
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
        AdlibConfig.getInstance().bindPlatform("MEDIBAAD", "com.rentanix.adlib.unity.ads.SubAdlibAdViewMedibaAd");
        AdlibConfig.getInstance().setAdlibKey(adlibKey);
    }

    /**
     * Stores the callback object name directly on the calling thread, without posting to the UI
     * thread.
     */
    public static void setCallbackHandlerName(String name) {
        final AdlibPlugin plugin = AdlibPlugin.instance();
        plugin.callbackName = name;
    }

    /**
     * Adds a banner inside a full-screen vertical LinearLayout, whose gravity pins it to the top
     * or bottom and centers it horizontally. The padding is given in dp and converted with dpToPx.
     */
    public static void ShowBanner(final String size, final boolean useHouseBanner, final boolean positionAtTop, final int padding) {
        final AdlibPlugin plugin = AdlibPlugin.instance();

        // Both Initialize and this call go through runOnUiThread, so a Show issued after
        // Initialize runs after the manager is created. The manager check covers the case where
        // initialization failed.
        if(plugin.activity == null) return;
        plugin.activity.runOnUiThread(new Runnable() {
            public void run() {
                if(plugin.manager == null) return;
                // Prevents stacking a second banner; HideBanner resets avc to null.
                if(plugin.avc != null) return;

                plugin.layout = new LinearLayout(plugin.activity);
                plugin.layout.setOrientation(LinearLayout.VERTICAL);
                // With positionAtTop=false the gravity is CENTER_HORIZONTAL|BOTTOM, and the
                // padding goes on that same bottom edge. For example, padding=10 at density 2.0
                // gives 20 px.
                plugin.layout.setGravity(Gravity.CENTER_HORIZONTAL | (positionAtTop ? Gravity.TOP : Gravity.BOTTOM));
                if(positionAtTop) {
                    plugin.layout.setPadding(0, dpToPx(padding), 0, 0);
                } else {
                    plugin.layout.setPadding(0, 0, 0, dpToPx(padding));
                }
                // addContentView lays the overlay on top of the activity's existing content
                // instead of replacing it.
                plugin.activity.addContentView(plugin.layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                plugin.avc = new AdlibAdViewContainer(plugin.activity, useHouseBanner);
                plugin.bannerSize=size;
                // "BANNER" fills the width at 50 dp tall. Any other size gets a fixed 320 by 50 dp
                // box, which is 640 by 100 px at density 2.0.
                if(size.equals("BANNER")) {
                    plugin.avc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50)));
                }else {
                    plugin.avc.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
                }
                plugin.layout.addView(plugin.avc);
                // The container is bound to the manager only after it has been added to the view
                // tree.
                plugin.manager.bindAdsContainer(plugin.avc);
            }
        });
    }
    
    /**
     * Works like the four-argument ShowBanner, but align picks the horizontal edge. "LEFT" and
     * "RIGHT" select that side, and any other string centers the banner.
     */
    public static void ShowBanner(final String size, final boolean useHouseBanner, final boolean positionAtTop, final int padding, final String align) {
        final AdlibPlugin plugin = AdlibPlugin.instance();

        if(plugin.activity == null) return;
        plugin.activity.runOnUiThread(new Runnable() {
            public void run() {
                if(plugin.manager == null) return;
                if(plugin.avc != null) return;

                plugin.layout = new LinearLayout(plugin.activity);
                plugin.layout.setOrientation(LinearLayout.VERTICAL);
                if(align.equals("LEFT")) {
                	plugin.layout.setGravity(Gravity.LEFT | (positionAtTop ? Gravity.TOP : Gravity.BOTTOM));    
                }else if(align.equals("RIGHT")) {
                	plugin.layout.setGravity(Gravity.RIGHT | (positionAtTop ? Gravity.TOP : Gravity.BOTTOM));    
                }else {
                	plugin.layout.setGravity(Gravity.CENTER_HORIZONTAL | (positionAtTop ? Gravity.TOP : Gravity.BOTTOM)); 	
                }
                if(positionAtTop) {
                    plugin.layout.setPadding(0, dpToPx(padding), 0, 0);
                } else {
                    plugin.layout.setPadding(0, 0, 0, dpToPx(padding));
                }
                plugin.activity.addContentView(plugin.layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                plugin.avc = new AdlibAdViewContainer(plugin.activity, useHouseBanner);
                plugin.bannerSize=size;
                if(size.equals("BANNER")) {
                    plugin.avc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50)));
                }else {
                    plugin.avc.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
                }
                plugin.layout.addView(plugin.avc);
                plugin.manager.bindAdsContainer(plugin.avc);
            }
        });
    }

    /**
     * Works like ShowBanner except that padding is applied as raw pixels; the banner's own size is
     * still converted from dp.
     */
    public static void ShowBannerWithPixel(final String size, final boolean useHouseBanner, final boolean positionAtTop, final int padding) {
        final AdlibPlugin plugin = AdlibPlugin.instance();

        if(plugin.activity == null) return;
        plugin.activity.runOnUiThread(new Runnable() {
            public void run() {
                if(plugin.manager == null) return;
                if(plugin.avc != null) return;

                plugin.layout = new LinearLayout(plugin.activity);
                plugin.layout.setOrientation(LinearLayout.VERTICAL);
                plugin.layout.setGravity(Gravity.CENTER_HORIZONTAL | (positionAtTop ? Gravity.TOP : Gravity.BOTTOM));
                if(positionAtTop) {
                    plugin.layout.setPadding(0, padding, 0, 0);
                } else {
                    plugin.layout.setPadding(0, 0, 0, padding);
                }
                plugin.activity.addContentView(plugin.layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                plugin.avc = new AdlibAdViewContainer(plugin.activity, useHouseBanner);
                plugin.bannerSize=size;
                if(size.equals("BANNER")) {
                    plugin.avc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50)));
                }else {
                    plugin.avc.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
                }
                plugin.layout.addView(plugin.avc);
                plugin.manager.bindAdsContainer(plugin.avc);
            }
        });
    }
    /**
     * Pixel-padding counterpart of the aligned ShowBanner; any align other than "LEFT" or "RIGHT"
     * centers the banner.
     */
    public static void ShowBannerWithPixel(final String size, final boolean useHouseBanner, final boolean positionAtTop, final int padding, final String align) {
        final AdlibPlugin plugin = AdlibPlugin.instance();

        if(plugin.activity == null) return;
        plugin.activity.runOnUiThread(new Runnable() {
            public void run() {
                if(plugin.manager == null) return;
                if(plugin.avc != null) return;

                plugin.layout = new LinearLayout(plugin.activity);
                plugin.layout.setOrientation(LinearLayout.VERTICAL);              
                if(align.equals("LEFT")) {
                	plugin.layout.setGravity(Gravity.LEFT | (positionAtTop ? Gravity.TOP : Gravity.BOTTOM));    
                }else if(align.equals("RIGHT")) {
                	plugin.layout.setGravity(Gravity.RIGHT | (positionAtTop ? Gravity.TOP : Gravity.BOTTOM));    
                }else {
                	plugin.layout.setGravity(Gravity.CENTER_HORIZONTAL | (positionAtTop ? Gravity.TOP : Gravity.BOTTOM)); 	
                }
                if(positionAtTop) {
                    plugin.layout.setPadding(0, padding, 0, 0);
                } else {
                    plugin.layout.setPadding(0, 0, 0, padding);
                }
                plugin.activity.addContentView(plugin.layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                plugin.avc = new AdlibAdViewContainer(plugin.activity, useHouseBanner);
                plugin.bannerSize=size;
                if(size.equals("BANNER")) {
                    plugin.avc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50)));
                }else {
                    plugin.avc.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50)));
                }
                plugin.layout.addView(plugin.avc);
                plugin.manager.bindAdsContainer(plugin.avc);
            }
        });
    }

    /**
     * Detaches the overlay, destroys the manager's container and clears avc, so a later Show call
     * can add a new banner.
     */
    public static void HideBanner() {
        final AdlibPlugin plugin = AdlibPlugin.instance();
        if(plugin.activity == null) return;
        plugin.activity.runOnUiThread(new Runnable() {
            public void run() {
                if(plugin.manager == null) return;
                // detach the banner layout from the content view it was added to
                if(plugin.layout != null && plugin.layout.getParent() != null) {
                    ((ViewGroup) plugin.layout.getParent()).removeView(plugin.layout);
                }
                plugin.manager.destroyAdsContainer();
                plugin.avc = null;
            }
        });
    }

	/**
	 * Requests a full-screen interstitial. The Handler is created inside the UI-thread runnable,
	 * so its no-argument constructor binds it to the main looper and its messages arrive on the UI
	 * thread.
	 */
	public static void LoadInterstitialAd() {
        final AdlibPlugin plugin = AdlibPlugin.instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
		        if(plugin.manager == null) return;

		        plugin.manager.loadFullInterstitialAd(plugin.activity, new Handler() {
		            @Override
		            public void handleMessage(Message msg) {
		                try {

		                    // Maps message codes to Unity method names. For code 1, the String in
		                    // msg.obj is forwarded as the argument; unknown codes are ignored, and
		                    // any exception during forwarding is swallowed.
		                    switch(msg.what)
		                    {
		                        case 1 :
		                            UnityPlayer.UnitySendMessage(plugin.callbackName,"OnReceivedInterstitialAd", (String)msg.obj);
		                            break;
		                        case AdlibManager.INTERSTITIAL_CLOSED :
                                    UnityPlayer.UnitySendMessage(plugin.callbackName,"OnClosedInterstitialAd","");
		                            break;
		                        case AdlibManager.INTERSTITIAL_FAILED :
                                    UnityPlayer.UnitySendMessage(plugin.callbackName,"OnFailedToReceiveInterstitialAd","");
		                            break;
		                        default :
		                            break;
		                    }
		                } catch (Exception e) {
		                }
		            }
		        });
		    }
		});
	}
	
    /**
     * Sets the pop banner's frame color, close-button style and animation types on the manager,
     * then shows it. frameColor goes through Color.parseColor, for example "#FF0000", and a string
     * it cannot parse throws inside the runnable before anything is shown.
     */
    public static void ShowPopBanner(final String frameColor, final String btnColor, final boolean inAnim, final boolean outAnim, final String btnAlign, final int padding) {
        final AdlibPlugin plugin = AdlibPlugin.instance();
        if(plugin.activity == null) return;
        
        plugin.activity.runOnUiThread(new Runnable() {
            public void run() {
                if(plugin.manager == null) return;
                // close button style: 21 by default, 22 for black
                int btn = 21;
                if(btnColor.equals("BLACK"))  btn = 22;
                
                // close button position: 2 bottom, 1 top, 4 left, 3 right
                int align = 2;
                if(btnAlign.equals("TOP")) align = 1;
                else if(btnAlign.equals("LEFT")) align = 4;
                else if(btnAlign.equals("RIGHT")) align = 3;
                
                plugin.manager.setAdlibPopFrameColor(Color.parseColor(frameColor));
                plugin.manager.setAdlibPopCloseButtonStyle(btn);
                plugin.manager.setAdlibPopAnimationType(inAnim ? 12 : 11,
                										outAnim ? 12 : 11);
                // The close-button position and padding are passed along, and the handler reports
                // receipt, failure and close to Unity with empty arguments.
                plugin.manager.showAdlibPop(plugin.activity, align, padding, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        try {

                            switch(msg.what)
                            {
                                case 1 :
                                    UnityPlayer.UnitySendMessage(plugin.callbackName,"OnReceivedPopBanner", "");
                                    break;
                                // Failure arrives as -1; POP_CLOSED reports that the pop banner was
                                // closed.
                                case -1 :
                                    UnityPlayer.UnitySendMessage(plugin.callbackName,"OnFailedToReceivePopBanner", "");
                                    break;
                                case AdlibManager.POP_CLOSED :
                                    UnityPlayer.UnitySendMessage(plugin.callbackName,"OnClosedPopBanner", "");
                                    break;
                                default :
                                    break;
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
	}
        
	/**
	 * Only asks the manager to hide the pop banner; no field of the plugin changes.
	 */
	public static void HidePopBanner() {
        final AdlibPlugin plugin = AdlibPlugin.instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
		        if(plugin.manager == null) return;
		        plugin.manager.hideAdlibPop();
		    }
		});
	}

    /**
     * Unlike the banner calls, there is no manager check here before posting the work to the UI
     * thread. The received reward icon is placed on screen with the x and y offsets converted
     * from dp to pixels.
     */
    public static void ShowRewardLink(final String rlinkId, final String align, final int x, final int y) {
        final AdlibPlugin plugin = AdlibPlugin.instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
				// Fetches the reward-link info asynchronously; only code 1 leads to an icon being
				// placed.
				AdlibRewardLink.getInstance().getRewardLinkInfo(plugin.activity, rlinkId, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							switch (msg.what) {
							case 1:

								// The icon view arrives as msg.obj. Keeping it in iconView lets
								// HideRewardLink clear the reference.
								plugin.iconView = (AdlibRewardIconView) msg.obj;

								// The icon is sized by its own reported width and height, and x
								// and y become margins from the chosen corner. For example,
								// "RIGHT_BOTTOM" with x=8 at density 3.0 gives a 24 px right
								// margin. Any unmatched align string falls through to top-left.
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( plugin.iconView.getWidthSize(), plugin.iconView.getHeightSize());
								if ( align.equals("RIGHT_TOP") ) {
									params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
									params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
									params.rightMargin = AdlibPlugin.dpToPx(x);
									params.topMargin = AdlibPlugin.dpToPx(y);
								} else if ( align.equals("LEFT_BOTTOM") ) {
									params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
									params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
									params.leftMargin = AdlibPlugin.dpToPx(x);
									params.bottomMargin = AdlibPlugin.dpToPx(y);
								} else if ( align.equals("RIGHT_BOTTOM") ){
									params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
									params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
									params.rightMargin = AdlibPlugin.dpToPx(x);
									params.bottomMargin = AdlibPlugin.dpToPx(y);
								} else {
									params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
									params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
									params.leftMargin = AdlibPlugin.dpToPx(x);
									params.topMargin = AdlibPlugin.dpToPx(y);
								}

								// The icon layer is added as a full-screen overlay once; later
								// icons are placed into the same layer.
								if ( plugin.iconBack == null ) {
									plugin.iconBack = new RelativeLayout(plugin.activity);
									plugin.activity.addContentView(plugin.iconBack, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								}

								// Icons added earlier stay in the layer until HideRewardLink
								// empties it.
								plugin.iconBack.addView(plugin.iconView, params);
								break;
							default:
								break;
							}
						} catch (Exception e) {
						}
					}
				});
			}
		});
    }

    /**
     * Same placement logic as ShowRewardLink, except x and y are applied as raw pixel margins
     * without conversion.
     */
    public static void ShowRewardLinkWithPixel(final String rlinkId, final String align, final int x, final int y) {
        final AdlibPlugin plugin = AdlibPlugin.instance();
		if(plugin.activity == null) return;
		plugin.activity.runOnUiThread(new Runnable() {
			public void run() {
				AdlibRewardLink.getInstance().getRewardLinkInfo(plugin.activity, rlinkId, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							switch (msg.what) {
							case 1:

								plugin.iconView = (AdlibRewardIconView) msg.obj;

								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( plugin.iconView.getWidthSize(), plugin.iconView.getHeightSize());
								if ( align.equals("RIGHT_TOP") ) {
									params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
									params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
									// Margins are taken as given, so x=8 yields an 8 px margin at
									// any density.
									params.rightMargin = x;
									params.topMargin = y;
								} else if ( align.equals("LEFT_BOTTOM") ) {
									params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
									params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
									params.leftMargin = x;
									params.bottomMargin = y;
								} else if ( align.equals("RIGHT_BOTTOM") ){
									params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
									params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
									params.rightMargin = x;
									params.bottomMargin = y;
								} else {
									params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
									params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
									params.leftMargin = x;
									params.topMargin = y;
								}

								// Shares the icon layer with ShowRewardLink, so icons from both
								// methods end up in one overlay.
								if ( plugin.iconBack == null ) {
									plugin.iconBack = new RelativeLayout(plugin.activity);
									plugin.activity.addContentView(plugin.iconBack, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								}

								plugin.iconBack.addView(plugin.iconView, params);
								break;
							default:
								break;
							}
						} catch (Exception e) {
						}
					}
				});
			}
		});
    }

    /**
     * Empties the icon layer but leaves it attached, so the next ShowRewardLink reuses it instead
     * of adding another overlay.
     */
    public static void HideRewardLink() {
        final AdlibPlugin plugin = AdlibPlugin.instance();
		if(plugin.activity == null) return;
        plugin.activity.runOnUiThread(new Runnable() {
            public void run() {
                if ( plugin.iconBack != null ) {
                    plugin.iconBack.removeAllViews();
                    plugin.iconView = null;
                }
        	}
        });
    }

    /**
     * Forwards the pause to the manager on the UI thread; does nothing before Initialize has
     * created the manager.
     */
    public static void Pause() {
        final AdlibPlugin plugin = AdlibPlugin.instance();
        if(plugin.activity == null) return;
        plugin.activity.runOnUiThread(new Runnable() {
            public void run() {
                if(plugin.manager == null) return;
                plugin.manager.onPause();
            }
        });
    }

    /**
     * Passes the stored activity back to the manager on resume.
     */
    public static void Resume() {
        final AdlibPlugin plugin = AdlibPlugin.instance();
        if(plugin.activity == null) return;
        plugin.activity.runOnUiThread(new Runnable() {
            public void run() {
                if(plugin.manager == null) return;
                plugin.manager.onResume(plugin.activity);
            }
        });
    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel: 50 dp at density 2.75 gives
     * 137.5 + 0.5, truncated to 138. Reads the singleton's activity, so it relies on Initialize
     * having stored one.
     */
    public static int dpToPx(int dp) {
        final AdlibPlugin plugin = AdlibPlugin.instance();
        return (int)(dp * plugin.activity.getResources().getDisplayMetrics().density + 0.5f);
    }

}
