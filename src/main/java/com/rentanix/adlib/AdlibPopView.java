/*
 * Shows a web-page ad as an animated pop-up pinned to one screen edge. The constructor measures
 * the screen, fits the requested ad size inside it, and builds a nested layout of this view, root,
 * frame, panel and web page; styles other than "N" also get a close button. The frame starts
 * invisible: show() reveals it, animates it in and only at the end sets shown and calls
 * manager.onPopShown(). The loaded page calls back through the AndroidBridge registered as
 * "gotoAds", and it, like PageClient, opens links only while shown is true. dismiss() clears
 * shown, animates out, then calls releaseViews() before manager.onPopClosed(); releaseViews() also
 * runs when the view detaches.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.exad.view.NonLeakingWebView;

import java.lang.ref.WeakReference;
import java.util.List;

public class AdlibPopView extends RelativeLayout {
    /**
     * Limits in dp that the ad must fit inside, derived from the screen size minus the gaps chosen
     * in the constructor.
     */
    int maxWidth, maxHeight;
    /**
     * width and height are the final ad size in dp after fitting; position picks the edge (1 top,
     * 4 left, 3 right, anything else bottom) and margin is the dp distance from that edge.
     */
    int width, height, position, margin;
    /**
     * Animation codes; 11 means fade, any other value means slide.
     */
    int showAnimation, hideAnimation;
    /**
     * True only from the end of the show animation until dismiss() starts, so the page cannot open
     * links while it is entering or leaving.
     */
    boolean shown;
    /**
     * Only a weak reference is kept; the panel's child list holds the page strongly.
     * releaseViews() sets this field to null, and dismiss() and onReady() test for that.
     */
    WeakReference<NonLeakingWebView> webView = null;
    RelativeLayout root;
    FrameLayout frame;
    LinearLayout panel, closeHolder = null;
    ImageView closeButton = null;
    AdlibManager manager;

	/**
	 * Sets no manager and builds no children, so show() and dismiss() depend on fields only the
	 * full constructor fills in.
	 */
	public AdlibPopView(Context context) {
		super(context);
	}

    // position: 1 top, 4 left, 3 right, otherwise bottom
    public AdlibPopView(Context context, int width, int height, String curl, int position, int mg, int bgcolor, int btn, int showAni, int hideAni, String type, final AdlibManager ADM) {
    	// context is cast to Activity, so it must be one. width and height are in dp, since they
    	// are compared with pxToDp() results. type "N" gives a square panel with a thin border and
    	// no close button; any other value gives a rounded panel with a close button and wider
    	// gaps.
    	super(context, null);

    	this.manager = ADM;
	    this.position = position;
	    this.margin = mg;
	    this.showAnimation = showAni;
	    this.hideAnimation = hideAni;
	    this.shown = false;

        if(type.equals("N") == true){
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            int displayWidth = display.getWidth();
            // Subtracts the content view's top offset from the display height, so the space above
            // the content area is not counted as usable.
            int usableHeight = display.getHeight() - ((Activity) context).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

            // space (dp) kept free beside and above/below the pop-up
            int sideGap;
            int verticalGap;
            // For top and bottom pop-ups the vertical gap is margin + 15 dp, and the side gap
            // depends on orientation and the display width in raw pixels. Example: a 1080 px wide
            // portrait screen falls in the 700–1199 band, giving 50 dp; a 1920 px wide landscape
            // screen gives 200 dp. For left and right pop-ups the margin goes to the side gap
            // instead.
            if (this.position != 4 && this.position != 3) {
    			verticalGap = this.margin + 15;
    			if(displayWidth <= usableHeight){
    				if(displayWidth < 1200){
    					if(displayWidth >= 700){
    						sideGap = 50;
    					} else {
    						sideGap = 25;
    					}
    				} else {
    					sideGap = 90;
    				}
    			} else {
    				if(displayWidth >= 1200){
    					sideGap = 200;
    				} else if(displayWidth >= 700){
    					sideGap = 140;
    				} else {
    					sideGap = 90;
    				}
    			}
		    } else {
		    	sideGap = this.margin + 15;
		    	verticalGap = 15;
		    }
            // Example: 1080 px at density 3 gives 360 dp, minus 50, so maxWidth is 310 dp.
            this.maxWidth = pxToDp(displayWidth) - sideGap;
            this.maxHeight = pxToDp(usableHeight) - verticalGap;

            // Only an ad that exceeds a limit is scaled; a smaller one keeps its exact requested
            // size.
            if(width > this.maxWidth || height > this.maxHeight){
    		    fitSize(width, height);
    	    } else {
    		    this.width = width;
    		    this.height = height;
    	    }

            // Padding on this view moves the whole pop margin dp in from its chosen edge.
            if(this.position == 1) {
    	    	this.setPadding(0, dpToPx(margin), 0, 0);
    	    } else if(this.position == 4) {
    	    	this.setPadding(dpToPx(margin), 0, 0, 0);
    	    } else if(this.position == 3) {
    	    	this.setPadding(0, 0, dpToPx(margin), 0);
    	    } else {
    	    	this.setPadding(0, 0, 0, dpToPx(margin));
    	    }
            this.root = new RelativeLayout(context);
            this.root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            this.addView(root);

    	    this.frame = new FrameLayout(context);
    	    // The frame and panel are 4 dp larger than the page, and the panel centres the page,
    	    // so its background colour shows as a 2 dp border on every side.
    	    LayoutParams lpSub = new LayoutParams(dpToPx(this.width+4), dpToPx(this.height+4));
    	    if(this.position == 1){
    	    	lpSub.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	    } else if(this.position == 4){
    	    	lpSub.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	    } else if(this.position == 3){
    	    	lpSub.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	    } else {
    	    	lpSub.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	    }

    	    // Edge pop-ups are centred along that edge: vertically for left and right,
    	    // horizontally for top and bottom.
    	    if(this.position == 4 || this.position == 3){
    	    	lpSub.addRule(RelativeLayout.CENTER_VERTICAL);
    	    } else {
    	    	lpSub.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	    }

    	    frame.setLayoutParams(lpSub);
    	    // Stays invisible until show() runs, even though the page is already loading.
    	    frame.setVisibility(View.INVISIBLE);

    	    this.panel = new LinearLayout(context);
            FrameLayout.LayoutParams llpSub = new FrameLayout.LayoutParams(dpToPx(this.width+4), dpToPx(this.height+4));
            llpSub.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            this.panel.setLayoutParams(llpSub);
            this.panel.setGravity(Gravity.CENTER);

            ShapeDrawable shape = new ShapeDrawable(new RectShape());
    	    shape.getPaint().setColor(bgcolor);
    	    this.panel.setBackgroundDrawable(shape);

    	    NonLeakingWebView page = new NonLeakingWebView(context);	// held here until the panel holds it
    	    this.webView = new WeakReference<>(page);
            // setLayerType exists only from Honeycomb on, hence the version check before forcing
            // software rendering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	webView.get().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webView.get().setLayoutParams(new LayoutParams(dpToPx(this.width), dpToPx(this.height)));
            webView.get().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.get().getSettings().setJavaScriptEnabled(true);
            webView.get().setWebViewClient(new PageClient());
            webView.get().setWebChromeClient(new ChromeClient());
            // The page reaches the bridge methods as the JavaScript object "gotoAds".
            webView.get().addJavascriptInterface(new AndroidBridge(), "gotoAds");
            webView.get().loadUrl(curl);

            // Final tree: this > root > frame > panel > page. After the panel adds the page, the
            // weak reference stays valid for as long as the tree holds it.
            this.frame.addView(this.panel);
            this.panel.addView(page);
            this.root.addView(this.frame);
    	} else {
    		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
    		int displayWidth = display.getWidth();
    		int usableHeight = display.getHeight() - ((Activity) context).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

    		// space (dp) kept free beside and above/below the pop-up
    		int sideGap;
    		int verticalGap;
    		if(this.position != 4 && this.position != 3) {
    			// The rounded style reserves 40 dp instead of 15, leaving room for the close
    			// button that sticks out above the panel.
    			verticalGap = this.margin + 40;
    			if(displayWidth <= usableHeight){
    				if(displayWidth < 1200){
    					if(displayWidth >= 700){
    						sideGap = 60;
    					} else {
    						sideGap = 45;
    					}
    				} else {
    					sideGap = 100;
    				}
    			} else {
    				if(displayWidth >= 1200){
    					sideGap = 200;
    				} else if(displayWidth >= 700){
    					sideGap = 150;
    				} else {
    					sideGap = 100;
    				}
    			}
    		} else {
    			sideGap = this.margin + 40;
    			verticalGap = 40;
    		}
    		this.maxWidth = pxToDp(displayWidth) - sideGap;
    		this.maxHeight = pxToDp(usableHeight) - verticalGap;

    		if(width > this.maxWidth || height > this.maxHeight) {
    			fitSize(width, height);
    		} else {
    			this.width = width;
    			this.height = height;
    		}

    		if(this.position == 1) {
    	    	this.setPadding(0, dpToPx(margin), 0, 0);
    	    } else if(this.position == 4) {
    	    	this.setPadding(dpToPx(margin), 0, 0, 0);
    	    } else if(this.position == 3) {
    	    	this.setPadding(0, 0, dpToPx(margin), 0);
    	    } else {
    	    	this.setPadding(0, 0, 0, dpToPx(margin));
    	    }
            this.root = new RelativeLayout(context);
            this.root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            this.addView(root);

    	    this.frame = new FrameLayout(context);
    	    // Extra room for the close button. Example: a 300×250 ad gives a 337×271 dp frame. The
    	    // 310×260 panel sits bottom-centre in it, leaving 11 dp above the panel and 13.5 dp on
    	    // each side for the 41 dp button area anchored top-right.
    	    LayoutParams lpSub = new LayoutParams(dpToPx(this.width+37), dpToPx(this.height+21));
    	    if(this.position == 1){
    	    	lpSub.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	    } else if(this.position == 4){
    	    	lpSub.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	    } else if(this.position == 3){
    	    	lpSub.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	    } else {
    	    	lpSub.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	    }

    	    if(this.position == 4 || this.position == 3){
    	    	lpSub.addRule(RelativeLayout.CENTER_VERTICAL);
    	    } else {
    	    	lpSub.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	    }

    	    frame.setLayoutParams(lpSub);
    	    frame.setVisibility(View.INVISIBLE);

            this.panel = new LinearLayout(context);
            FrameLayout.LayoutParams llpSub = new FrameLayout.LayoutParams(dpToPx(this.width+10), dpToPx(this.height+10));
            llpSub.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            this.panel.setLayoutParams(llpSub);
            this.panel.setGravity(Gravity.CENTER);

            // Eight values, an x and y radius for each of the four corners, all 10 px. They are
            // not converted from dp.
            float[] shapeRadii = new float[] {10, 10, 10, 10, 10, 10, 10, 10};
	    	ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(shapeRadii, null, null));
            shape.getPaint().setColor(bgcolor);
            this.panel.setBackgroundDrawable(shape);

    	    LinearLayout btnFrame = new LinearLayout(context);
    	    // The 41 dp button frame is the touch target; with 5 dp padding on its top and right,
    	    // it holds the 31 dp round holder against its top-right corner.
    	    FrameLayout.LayoutParams flpSub = new FrameLayout.LayoutParams(dpToPx(41), dpToPx(41));
    	    flpSub.gravity = Gravity.RIGHT;
    	    btnFrame.setPadding(0, dpToPx(5), dpToPx(5), 0);
    	    btnFrame.setLayoutParams(flpSub);
    	    btnFrame.setGravity(Gravity.RIGHT);

    	    this.closeHolder = new LinearLayout(context);
            LinearLayout.LayoutParams lpSubi = new LinearLayout.LayoutParams(dpToPx(31), dpToPx(31));
            this.closeHolder.setLayoutParams(lpSubi);
            this.closeHolder.setGravity(Gravity.CENTER);

            ShapeDrawable closeShape = new ShapeDrawable(new OvalShape());
    	    // The round holder uses the same bgcolor as the panel, so the button looks joined to
    	    // it.
    	    closeShape.getPaint().setColor(bgcolor);
    	    this.closeHolder.setBackgroundDrawable(closeShape);

    	    this.closeButton = new ImageView(context);
    	    this.closeButton.setLayoutParams(new FrameLayout.LayoutParams(dpToPx(31), dpToPx(31)));
            Bitmap bm;
    	    // btn 22 picks close_bk.png and any other value picks close_wh.png, both read from the
    	    // AdlibConfig resource path. If the file cannot be decoded, decodeFile returns null
    	    // and the button shows no image.
    	    if(btn == 22) {
    	    	AdlibConfig.getInstance();
    	    	bm = BitmapFactory.decodeFile(AdlibConfig.getResourcePath(context) + "pop_button/close_bk.png");
    	    	this.closeButton.setImageBitmap(bm);
    	    } else {
    	    	AdlibConfig.getInstance();
    	    	bm = BitmapFactory.decodeFile(AdlibConfig.getResourcePath(context) + "pop_button/close_wh.png");
    	    	this.closeButton.setImageBitmap(bm);
    	    }

    	    // The listener sits on the larger button frame, not the image. dismiss() finds it
    	    // again through closeHolder.getParent() to clear it.
    	    btnFrame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AdlibPopView.this.dismiss();
				}
    	    });

    	    NonLeakingWebView page = new NonLeakingWebView(context);	// held here until the panel holds it
    	    this.webView = new WeakReference<>(page);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.get().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webView.get().setLayoutParams(new LayoutParams(dpToPx(this.width), dpToPx(this.height)));
            webView.get().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.get().getSettings().setJavaScriptEnabled(true);
            webView.get().setWebViewClient(new PageClient());
            webView.get().setWebChromeClient(new ChromeClient());
            webView.get().addJavascriptInterface(new AndroidBridge(), "gotoAds");
            webView.get().loadUrl(curl);

            this.frame.addView(this.panel);
            this.frame.addView(btnFrame);
            btnFrame.addView(this.closeHolder);
            this.closeHolder.addView(this.closeButton);
            this.panel.addView(page);
            this.root.addView(this.frame);
    	}
    }

    /**
     * JavaScript interface methods are called on a WebView background thread, so most of these
     * methods post their work to handler, which belongs to the thread that built the pop. go3()
     * and goVideo() run directly on the calling thread.
     */
    public class AndroidBridge {
        /**
         * new Handler() binds to the looper of the thread creating the bridge, which is the
         * constructor's thread.
         */
        private final Handler handler = new Handler();

        @JavascriptInterface
        public void onReady() {		// 광고 웹 페이지 로드가 완료되면 광고 페이지에 광고사이즈 정보를 전송
            handler.post(new Runnable() {
                @Override
                public void run() {
                	try{
                		if(webView.get() != null){
                			webView.get().loadUrl("javascript:setWidthAndHeight(" + width + "," + height +")");
                		} else {
                		    return;
                        }
                	} catch(Exception e) {
                    	return;
                    }
                }
            });
        }

        @JavascriptInterface
        public void loadingEnd() {  // 광고 웹 페이지 로딩이 끝남을 알려줌
            handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.onPopLoaded();
                }
            });
        }

        @JavascriptInterface
        public void close() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismiss();
                    } catch(Exception e) {
                        return;
                    }
                }
            });
        }

        @JavascriptInterface
        public void www(final String msg) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if(shown == false){ return; }
                    Intent mIntent = new Intent("android.intent.action.VIEW", Uri.parse(msg));
                    try {
                        AdlibPopView.this.getContext().startActivity(mIntent);
                    } catch(Exception e) { return; }
                }
            });
        }

        @JavascriptInterface
        public void banner(final String msg) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if(shown == false){ return; }
                    Intent mIntent = new Intent("android.intent.action.VIEW", Uri.parse(msg));
                    try {
                        AdlibPopView.this.getContext().startActivity(mIntent);
                    } catch(Exception e) { return; }
                }
            });
        }

        @JavascriptInterface
        public void go(final String msg) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if(shown == false){ return; }
                    Intent mIntent = new Intent("android.intent.action.VIEW", Uri.parse(msg));
                    try {
                        AdlibPopView.this.getContext().startActivity(mIntent);
                    } catch(Exception e) { return; }
                }
            });
        }

        @JavascriptInterface
        public void go2(final String cMsg, final String msg, final String type) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                	if(shown == false){ return; }
                	if(cMsg != null && !cMsg.equals("")) {
                		UrlLoader mUrlLoader = new UrlLoader(new LoaderListener() {
                			@Override public void onLoded(final String json){}
                		});
                		mUrlLoader.load(cMsg, null);
                	}

                	if(type.equals("www")) {
                		Bundle extras = new Bundle();
                		extras.putString("url", msg);
                		extras.putInt("type", 1);
                		Intent mIntent = new Intent(AdlibPopView.this.getContext(), AdlibWebBrowserActivity.class);
                		mIntent.putExtras(extras);
                		try {
    	                    AdlibPopView.this.getContext().startActivity(mIntent);
    	                } catch(Exception e) { return; }
                	} else {
                		Intent i = new Intent("android.intent.action.VIEW", Uri.parse(msg));
                		try {
    	                    AdlibPopView.this.getContext().startActivity(i);
    	                } catch(Exception e) { return; }
                	}
                }
            });
        }

        @JavascriptInterface
        public void go3(String msg) {
        	if(shown == false){ return; }
        	Intent intent = new Intent();
        	intent.setAction(Intent.ACTION_VIEW);
        	intent.addCategory(Intent.CATEGORY_BROWSABLE);
        	intent.setData(Uri.parse(msg));

        	Intent mIntent = null;
        	List<ResolveInfo> activities = AdlibPopView.this.getContext().getPackageManager().queryIntentActivities(intent, 0);

            if(activities.size() > 0) {
            	for(ResolveInfo item : activities) {
	            	try{
		                String packageName = item.activityInfo.applicationInfo.packageName;
		                if(packageName.indexOf("miniapp") > 0) { continue; }

		                mIntent = AdlibPopView.this.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
	                    mIntent.setAction(Intent.ACTION_VIEW);
	                    mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
	                    mIntent.setData(Uri.parse(msg));
	                    break;
	                } catch(Exception e) {
	                	mIntent = null;
	                	break;
	                }
            	}
            }

            if(mIntent == null){
            	mIntent = new Intent();
                mIntent.setAction(Intent.ACTION_VIEW);
                mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                mIntent.setData(Uri.parse(msg));
            }
            try {
                AdlibPopView.this.getContext().startActivity(mIntent);
            } catch(Exception e) { return; }
        }

        @JavascriptInterface
        public void goVideo(String URL, String ReturnUrl) {
        	if(shown == false){ return; }
        	Bundle extras = new Bundle();
            extras.putString("URL", URL);
            if(ReturnUrl == null) { extras.putString("RETURN", ""); }
            else { extras.putString("RETURN", ReturnUrl); }
            try {
                Intent i = new Intent(AdlibPopView.this.getContext(), AdlibVideoPlayer.class);
                i.putExtras(extras);
                AdlibPopView.this.getContext().startActivity(i);
            } catch(ActivityNotFoundException e){ return; }
        }
    }

    /**
     * Rounds to the nearest pixel: 31 dp at density 1.5 is 46.5, plus 0.5, truncated to 47 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * this.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Truncates rather than rounds: 1080 px at density 2.75 is 392.7, so 392 dp. Derived limits
     * therefore never exceed the real screen.
     */
    private int pxToDp(int px) {
        return (int) (px / Float.valueOf(this.getResources().getDisplayMetrics().density));
    }

    /**
     * Scales the ad down while keeping its aspect ratio, checking the tighter dimension first and
     * then rechecking the other. Portrait example, limits 310×580 and ad 400×300: the ratio is
     * 0.775, giving 310×232. Landscape example, limits 600×300 and ad 480×400: height becomes 300
     * with ratio 0.75, giving 360×300. Integer truncation can lose up to 1 dp.
     */
    private void fitSize(int targetWidth, int targetHeight){
    	this.width = targetWidth;
        this.height = targetHeight;

    	double biRatio = 0.0;
        if(maxWidth > maxHeight) {
        	if (this.height > maxHeight) {
        		biRatio = (double) maxHeight / (double) this.height;
        		this.height = maxHeight;
        		this.width = (int) ((double) this.width * biRatio);
            }
            if (this.width > maxWidth) {
            	biRatio = (double) maxWidth / (double) this.width;
            	this.width = maxWidth;
            	this.height = (int) ((double) this.height * biRatio);
            }
        } else {
        	if (this.width > maxWidth) {
            	biRatio = (double) maxWidth / (double) this.width;
            	this.width = maxWidth;
            	this.height = (int) ((double) this.height * biRatio);
            }
            if (this.height > maxHeight) {
            	biRatio = (double) maxHeight / (double) this.height;
            	this.height = maxHeight;
            	this.width = (int) ((double) this.width * biRatio);
            }
        }
    }

    /**
     * The frame is made visible and re-added to root before the animation starts. shown flips only
     * in onAnimationEnd, so link calls arriving during the entry are ignored.
     */
    public final void show(){
    	// 11 selects a fade, anything else a slide from the pop-up's side
    	if(this.showAnimation == 11) {
    		final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationEnd(Animation arg0) {
                	AdlibPopView.this.shown = true;
            		AdlibPopView.this.manager.onPopShown();
                }
                @Override public void onAnimationRepeat(Animation arg0) {}
                @Override public void onAnimationStart(Animation arg0) {}
            });
            this.root.removeView(this.frame);
            this.frame.setVisibility(View.VISIBLE);
            this.root.addView(this.frame);
            this.frame.startAnimation(anim);
    	} else {
    		TranslateAnimation anim;
            // RELATIVE_TO_PARENT offsets of -1 or 1 start the frame one full parent width or
            // height beyond its own edge, so it slides in from that side. fillAfter keeps the
            // final position.
            if(this.position == 1){
            	anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                		TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            } else if(this.position == 4){
            	anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                		TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            } else if(this.position == 3){
            	anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                		TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            } else {
            	anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                		TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            }
            anim.setDuration(1000);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationEnd(Animation arg0) {
                	AdlibPopView.this.shown = true;
            		AdlibPopView.this.manager.onPopShown();
                }
                @Override public void onAnimationRepeat(Animation arg0) {}
                @Override public void onAnimationStart(Animation arg0) {}
            });
            this.root.removeView(this.frame);
            this.frame.setVisibility(View.VISIBLE);
            this.root.addView(this.frame);
            this.frame.startAnimation(anim);
    	}
    }

    public final void dismiss() {
    	// Does nothing once releaseViews() has nulled webView, so a finished pop ignores later
    	// close requests.
    	if(this.webView != null && this.webView.get() != null){
    		this.manager.onPopClosing();
            // Only the rounded style has closeHolder; its parent is the button frame that holds
            // the click listener.
            if(this.closeHolder != null) { ((View) this.closeHolder.getParent()).setOnClickListener(null); }	// 광고 닫기 버튼 클릭을 비활성화 함
            if(this.hideAnimation == 11) {
            	final AdlibPopView popview = this;
                shown = false;
            	// This condition is true only below API 14, so the fade runs only there. From API
            	// 14 up, the views are released and onPopClosed() is called at once, without
            	// animation.
            	if(Build.VERSION.SDK_INT != 14 && Build.VERSION.SDK_INT < 15){
            		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            		anim.setDuration(200);
            		anim.setFillAfter(true);
            		anim.setAnimationListener(new Animation.AnimationListener() {
            			@Override public void onAnimationEnd(Animation arg0) {
                			if(webView != null) { releaseViews(); }
        					popview.manager.onPopClosed();
            			}
            			@Override public void onAnimationRepeat(Animation arg0) {}
            			@Override public void onAnimationStart(Animation arg0) {}
            		});
            		this.frame.startAnimation(anim);
            	} else {
            		if(this.webView != null) { this.releaseViews(); }
            		this.manager.onPopClosed();
            	}
            } else {
            	TranslateAnimation ani;
            	final AdlibPopView popview = this;
                this.shown = false;
                // Each slide-out moves toward the pop's own edge, the reverse of show(). fillAfter
                // keeps it off-screen until the listener releases it 700 ms later.
                if (this.position == 1) {
                    ani = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                            0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, -1.0f);
                } else if (this.position == 4) {
                    ani = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                            0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
                } else if (this.position == 3) {
                    ani = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                            0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
                } else {
                    ani = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                            0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, 1.0f);
                }
            	ani.setDuration(700);
            	ani.setFillAfter(true);
            	ani.setAnimationListener(new Animation.AnimationListener(){
					@Override public void onAnimationEnd(Animation arg0) {
						if(webView != null) { releaseViews(); }
						popview.manager.onPopClosed();
					}
					@Override public void onAnimationRepeat(Animation arg0) {}
					@Override public void onAnimationStart(Animation arg0) {}
                });
        	    this.frame.startAnimation(ani);
            }
    	}
    }

    @Override
    protected void onDetachedFromWindow(){
    	this.releaseViews();
    	super.onDetachedFromWindow();
    }

    protected final void releaseViews(){
		// Removing root first takes the whole tree off this view. The page is then pulled from the
		// panel, destroyed, and the reference cleared and nulled; that null is what the other
		// methods test.
		this.removeAllViews();
		if(this.webView != null && this.webView.get() != null){
			this.panel.removeView(this.webView.get());
			this.webView.get().destroy();
            webView.clear();
            webView = null;
		}
		if(this.closeHolder != null){
			this.closeHolder.removeAllViews();
			// The button was already removed from its holder, so its bitmap is recycled only after
			// nothing on screen draws it. Clearing the drawable's callback drops its link back to
			// the view.
			if(this.closeButton != null){
				Drawable d = this.closeButton.getDrawable();
				if(d != null && d instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
					if(bitmap != null) { bitmap.recycle(); }
	            }
				if(d != null) { d.setCallback(null); }
				this.closeButton = null;
			}
		}
		this.root = null;
    }

    final class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // only the ad page itself gets the bridge: a page it links to is opened outside the pop
            if(shown == false){ return true; }
            Intent mIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            try {
                AdlibPopView.this.getContext().startActivity(mIntent);
            } catch(Exception e) { }
            return true;
        }
        @Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
        	handler.cancel();
        }
    }

    /**
     * Overrides nothing; setting it gives the web view the default WebChromeClient behaviour.
     */
    final class ChromeClient extends WebChromeClient { }
}
