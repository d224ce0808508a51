/*
 * Shows an exit-confirmation dialog, built entirely in code, that can carry an interstitial ad
 * above its message and two buttons. The constructors create an AdlibManager for the layer, build
 * the views and request an ad at once. The manager answers through closeHandler, which stores or
 * clears the ad view. show attaches a stored ad, dismiss requests a replacement once a displayed
 * ad is gone, and start, stop and destroy pass host lifecycle calls to the manager. Ad clicks
 * reach actionHandler, which opens a browser, web or video screen and drops the ad.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class AdlibDialogAd extends Dialog {

    /**
     * Used for building views, dp conversion and starting activities; the right button casts it to
     * Activity when no listener is set, so it must be an Activity in that case.
     */
    private Context context;
    /**
     * Null after destroy; every user checks for null, so start, stop and loadAd do nothing from
     * then on.
     */
    private AdlibManager manager;
    /**
     * Set only by closeHandler on message 1 and cleared by resetAdView, so a non-null value is an
     * ad waiting to be shown or already on screen.
     */
    private AdlibPreInterstitialView interstitialView = null;
    private AdlibDialogAdListener listener;

    private LinearLayout rootLayout;
    private LinearLayout contentLayout;
    private LinearLayout adContainer;
    private TextView messageView;
    private View topDivider;
    private View buttonDivider;
    private Button leftButton;
    private Button rightButton;

    /**
     * Becomes true only when show attaches an ad, and false on every dismiss.
     */
    private boolean shown = false;

    private String contentText = "종료하시겠습니까?";
    private String leftButtonText = "취소";
    private String rightButtonText = "확인";

    private int backgroundColor = 0xFFF5F5F5;
    private int buttonColor = 0xFFA8A8A8;
    private int textColor = 0xFF262626;
    private int highlightTextColor = 0xFF262626;   
    private int lineColor = 0xFFA8A8A8;

    /**
     * Order matters: the first matching set wins and the empty set matches any state, so it must
     * stay last; the color array built in onCreate lines up with these entries.
     */
    int[][] stateSets = new int[][] {
        new int[] {android.R.attr.state_pressed}, // pressed
        new int[] {android.R.attr.state_selected}, // selected
        new int[] {} // default
    };

    public AdlibDialogAd(Context context, String layerId) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // init must run first because initContent ends with loadAd, which needs the manager and
        // the context that dp also reads.
        init(context, layerId);
        initContent();
    }

    public AdlibDialogAd(Context context, String layerId, boolean backFinish) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        init(context, layerId);
        initContent();
    }

    public void setAdlibDialogAdListener(AdlibDialogAdListener l) {
        listener = l;
    }

    public void setContentText(String text) {
        contentText = text;
    }

    public void setButtonText(String leftText, String rightText) {
        leftButtonText = leftText;
        rightButtonText = rightText;
    }

    public void setBackgroundColor(int backgroundColor, int buttonColor) {
        this.backgroundColor = backgroundColor;
        this.buttonColor = buttonColor;
    }

    public void setTextColor(int textColor, int highlightTextColor) {
        this.textColor = textColor;
        this.highlightTextColor = highlightTextColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The fresh params are combined with the dim flag; dimAmount stays low because the
        // semi-transparent rootLayout backdrop already darkens the screen.
        params.flags = params.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.1f;
        getWindow().setAttributes(params);

        // At density 2.0, 7dp gives 14 px, used for both radii of all four corners.
        int radius = dp(7);
        float outerR[] = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable contentBackground = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        contentBackground.getPaint().setColor(backgroundColor);
        contentLayout.setBackgroundDrawable(contentBackground);

        messageView.setTextColor(textColor);
        topDivider.setBackgroundColor(lineColor);

        // pressed and selected buttons use the highlight text color
        ColorStateList buttonTextColors = new ColorStateList(stateSets, new int[] {highlightTextColor, highlightTextColor, textColor});
        leftButton.setTextColor(buttonTextColors);
        StateListDrawable leftBackground = new StateListDrawable();
        leftBackground.addState(new int[] {android.R.attr.state_pressed}, createLeftButtonBackground(buttonColor));
        leftBackground.addState(new int[] {android.R.attr.state_selected}, createLeftButtonBackground(buttonColor));
        // The idle state uses the dialog color so the button blends in, while pressed or selected
        // switch to buttonColor; the empty state set is added last as the fallback.
        leftBackground.addState(new int[] {}, createLeftButtonBackground(backgroundColor));
        leftButton.setBackgroundDrawable(leftBackground);

        buttonDivider.setBackgroundColor(lineColor);

        rightButton.setTextColor(buttonTextColors);
        StateListDrawable rightBackground = new StateListDrawable();
        rightBackground.addState(new int[] {android.R.attr.state_pressed}, createRightButtonBackground(buttonColor));
        rightBackground.addState(new int[] {android.R.attr.state_selected}, createRightButtonBackground(buttonColor));
        rightBackground.addState(new int[] {}, createRightButtonBackground(backgroundColor));
        rightButton.setBackgroundDrawable(rightBackground);

        // Texts and colors are read only here, on the first show, so setter calls after that do
        // not change an already created dialog.
        messageView.setText(contentText);
        leftButton.setText(leftButtonText);
        rightButton.setText(rightButtonText);

        setContentView(rootLayout);
    }

    @Override
    public void show() {
        // An ad delivered before show is attached now; without one the dialog shows only the
        // message and buttons.
        if(interstitialView != null) {
            // Top and bottom padding shrink from 20dp to 8dp to make room for the ad; resetAdView
            // restores 20dp.
            messageView.setPadding(0, dp(8), 0, dp(8));
            adContainer.addView(interstitialView);
            interstitialView.onDisplayed();
            shown = true;
            if(manager != null) manager.cancelDialogAd();
        }
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        shown = false;
        // Three cases: a displayed ad is cleared and a new one requested with onLoaded true; an ad
        // that was loaded but never shown is kept for the next show; with no ad the layout is
        // reset to text-only padding.
        if(interstitialView != null) {
            if(interstitialView.isDisplayed()) {
                resetAdView();
                loadAd(true);
            }
        } else {
            resetAdView();
        }
    }

    /**
     * Resumes the manager and requests an ad, unless the current ad is on screen, so a visible ad
     * is not replaced.
     */
    public void start() {
        if(manager != null) {
            manager.onResume(context);
            if(interstitialView != null) {
                if(interstitialView.isDisplayed()) return;
            }
            loadAd(false);
        }
    }

    public void stop() {
        if(manager != null) {
            manager.cancelDialogAd();
            manager.onPause();
            if(interstitialView != null) {
                // An ad on screen is kept, while one loaded but never shown is dropped.
                if(!interstitialView.isDisplayed()) resetAdView();
            }
        }
    }

    /**
     * The right button calls this before finishing the host Activity when no listener is set.
     */
    public void destroy() {
        if(manager != null) {
            manager.cancelDialogAd();
            manager.onDestroy(context);
            manager = null;
        }
    }

    private void init(Context context, String layerId) {
        this.context = context;
        manager = new AdlibManager(layerId);
        manager.onCreate(this.context);
    }
	
    private void initContent() {
        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Full-screen semi-transparent backdrop that centers the dialog body.
        rootLayout.setBackgroundColor(0x88000000);
        rootLayout.setGravity(Gravity.CENTER);

        contentLayout = new LinearLayout(context);
        // Fixed 250dp width, with height following the ad, message and button row.
        contentLayout.setLayoutParams(new LayoutParams(dp(250), LayoutParams.WRAP_CONTENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        adContainer = new LinearLayout(context);
        adContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        messageView.setPadding(0, dp(20), 0, dp(20));
        messageView.setTextSize(15);
        messageView.setGravity(Gravity.CENTER);

        topDivider = new View(context);
        topDivider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        leftButton = new Button(context);
        // Zero width with weight 1 on both buttons splits the row equally around the 1dp, weight-0
        // divider.
        leftButton.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        leftButton.setTextSize(15);
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // dismiss runs before the callback, so a displayed ad is already cleared and a new
                // request sent when the listener runs.
                dismiss();
                if(listener != null) {
                    listener.onLeftClicked();
                }
            }
        });

        buttonDivider = new View(context);
        buttonDivider.setLayoutParams(new LayoutParams(dp(1), LayoutParams.MATCH_PARENT, 0));

        rightButton = new Button(context);
        rightButton.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        rightButton.setTextSize(15);
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if(listener != null) {
                    listener.onRightClicked();
                } else {
                    // Without a listener the manager is released and the host Activity finished; a
                    // non-Activity context would make the cast throw.
                    destroy();
                    ((Activity) context).finish();
                }
            }
        });

        buttonLayout.addView(leftButton);
        buttonLayout.addView(buttonDivider);
        buttonLayout.addView(rightButton);

        contentLayout.addView(adContainer);
        contentLayout.addView(messageView);
        contentLayout.addView(topDivider);
        contentLayout.addView(buttonLayout);

        rootLayout.addView(contentLayout);

        // The first ad request is sent during construction; closeHandler is already set because
        // field initializers run after super and before the constructor body.
        loadAd(false);
    }

    /**
     * Only the view side is reset: padding, attached ad and stored reference; the manager is not
     * told.
     */
    private void resetAdView() {
        messageView.setPadding(0, dp(20), 0, dp(20));
        adContainer.removeAllViews();
        interstitialView = null;
    }

    /**
     * dismiss passes true for onLoaded, while start and initContent pass false; results arrive
     * later as messages to closeHandler.
     */
    private void loadAd(boolean onLoaded) {
        if(manager != null) {
            manager.onResume(context);
            manager.requestDialogAd(context, onLoaded, closeHandler);
        }
    }

    // converts a value in dp to pixels
    private int dp(int dp) {
        Resources r = context.getResources();
        // The float result is truncated, e.g. 7dp at density 2.625 is 18.375, returned as 18 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    private ShapeDrawable createLeftButtonBackground(int color) {
        int r = dp(7);
        // RoundRectShape takes x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the bottom-left corner is rounded here, matching the dialog's outer
        // corner.
        float outerR[] = new float[] {0, 0, 0, 0, 0, 0, r, r};
        ShapeDrawable bgDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        bgDrawable.getPaint().setColor(color);
        return bgDrawable;
    }

    private ShapeDrawable createRightButtonBackground(int color) {
        int r = dp(7);
        // Only the bottom-right corner is rounded, matching the dialog's outer corner on the right
        // button.
        float outerR[] = new float[] {0, 0, 0, 0, r, r, 0, 0};
        ShapeDrawable bgDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        bgDrawable.getPaint().setColor(color);
        return bgDrawable;
    }

    @SuppressWarnings("deprecation")
    private Handler closeHandler = new Handler()  {
	
        public void handleMessage(Message msg) {	
            // Any exception, such as msg.obj not being an AdlibPreInterstitialView, is swallowed
            // and the message ignored.
            try{
                switch (msg.what) { 	
                // Message -1 drops any stored ad and restores the text-only padding.
                case -1: {
                    resetAdView();
                    break;
                }														
                case 1: {
                    interstitialView = (AdlibPreInterstitialView) msg.obj;
                    // Wiring actionHandler here routes the new ad's clicks into this dialog.
                    interstitialView.setHandler(actionHandler);
                    break;
                }
                }
            } catch(Exception e) {

            }
        }
    };
	
    private Handler actionHandler = new Handler() {
        public void handleMessage(Message msg) {	
            try{
                switch (msg.what) {
                // Message 20 opens the URL with any ACTION_VIEW handler; the ad is removed only if
                // the launch succeeds.
                case 20: {
                    String urlString = (String) msg.obj;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    try {
                        context.startActivity(intent);
                        resetAdView();
                    } catch (Exception e) {

                    }
                    break;
                }
                // Message 30 opens the URL in the library's AdlibWebBrowserActivity with type 1.
                case 30: {
                    String urlString = (String) msg.obj;
                    Bundle b = new Bundle();
                    b.putString("url", urlString);											
                    b.putInt("type", 1);
                    Intent intent = new Intent(context, AdlibWebBrowserActivity.class);
                    intent.putExtras(b);
                    try {
                        context.startActivity(intent);
                        resetAdView();
                    } catch (Exception e) {

                    }
                    break;
                }
                case 40:	{
                    String urlString = (String) msg.obj;		
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(urlString));

                    // Message 40 looks for a browsable activity to open the URL in a specific app;
                    // if none is found, the original browsable intent is launched unchanged.
                    List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
                    if (resolveInfos.size() > 0) {
                        for (ResolveInfo resolveInfo : resolveInfos) {
                            try {
                                String packageName = resolveInfo.activityInfo.applicationInfo.packageName;	
                                // indexOf greater than 0 skips packages containing the text after
                                // their first character; a name starting with it is not skipped.
                                if (packageName.indexOf("miniapp") > 0) continue;
                                // getLaunchIntentForPackage can return null, making setAction
                                // throw; the catch then sets intent to null so the generic intent
                                // below is used. If every match is skipped, the loop ends with the
                                // first-built intent still in place.
                                intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setData(Uri.parse(urlString));
                                break;
                            } catch (Exception e) {
                                intent = null;
                                break;
                            }
                        }
                    }					
					
                    if (intent == null) {
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(urlString));
                    }

                    try {
                        context.startActivity(intent);
                        resetAdView();
                    } catch (Exception e) {

                    }
                    break;
                }
                case 50: {
                    JSONObject json = (JSONObject) msg.obj;				
                    // A missing "url" makes getString throw, which the outer catch swallows, so
                    // nothing is launched.
                    String url = json.getString("url");
                    String returnUrl = json.optString("return", null);								
					
                    Bundle b = new Bundle();
                    b.putString("URL", url);
                    // A missing return URL is stored as an empty string, so the player always
                    // receives a RETURN extra.
                    if(returnUrl == null) b.putString("RETURN", "");
                    else b.putString("RETURN", returnUrl);
                    // Only ActivityNotFoundException is caught here; any other failure reaches the
                    // outer catch, and in both cases the ad is kept.
                    try {
                        Intent intent = new Intent(context, AdlibVideoPlayer.class);
                        intent.putExtras(b);
                        context.startActivity(intent);
                        resetAdView();
                    } catch (ActivityNotFoundException e) {

                    }
                    break;
                }
                }
            } catch(Exception e) {

            }
        }
    };
}
