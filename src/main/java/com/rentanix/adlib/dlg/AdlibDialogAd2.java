/*
 * Shows a translucent, slightly dimmed dialog that stacks an ad area, a divider, a title, a second
 * divider and a row of two equal-width buttons. The constructor builds the view tree once, and
 * onCreate styles it and installs it as content. show decides whether the interstitial ad is
 * placed and started. dismiss runs resetLayout, which empties the ad area and destroys and clears
 * the ad, so a later show attaches no ad unless the field is set again.
 */
package com.rentanix.adlib.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adlib.AdlibInterstitialView;
import com.rentanix.adlib.platform.PlatformManager;

/**
 * The constructor builds the views that onCreate and show dereference without null checks; the
 * color fields must be set before onCreate runs.
 */
public final class AdlibDialogAd2 extends Dialog{
    private Context context;
    private LinearLayout rootLayout;
    private LinearLayout contentLayout;
    private LinearLayout adLayout;
    private TextView titleView;
    private View topDivider;
    private View bottomDivider;
    private Button positiveButton;
    private Button negativeButton;
    private AdlibInterstitialView interstitialView;

    private String titleText = null;
    private String positiveText = null;
    private String negativeText = null;
    
    private int titleColor;
    private int dividerColor;
    private int buttonTextColor;
    private int positiveColor;
    private int negativeColor;

    public AdlibDialogAd2(Context context) {
        super(context, android.R.style.Theme_Translucent);
        // This is assigned before any view is built because dpToPx, which is used below for the
        // divider heights, reads this field.
        this.context = context;

        // ad area, line, title, line, buttons
        rootLayout = new LinearLayout(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        adLayout = new LinearLayout(context);
        titleView = new TextView(context);
        topDivider = new View(context);
        bottomDivider = new View(context);
        positiveButton = new Button(context);
        negativeButton = new Button(context);
        LinearLayout buttonLayout = new LinearLayout(context);
        // Width 0 with weight 1 on each button splits the row equally; the negative button sits on
        // the left because it is added first.
        buttonLayout.addView(negativeButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttonLayout.addView(positiveButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        contentLayout.addView(adLayout);
        // Each divider is 1dp tall converted to pixels, for example 2px at density 2.0, and spans
        // the full content width.
        contentLayout.addView(topDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));
        contentLayout.addView(titleView);
        contentLayout.addView(bottomDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));
        contentLayout.addView(buttonLayout);
        rootLayout.addView(contentLayout);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new LayoutParams object is applied to the window, setting the dim flag with a light
        // 0.1 dim amount behind the dialog.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.1f;
        getWindow().setAttributes(lpWindow);

        // titleView
        titleView.setTextColor(titleColor);

        topDivider.setBackgroundColor(dividerColor);
        bottomDivider.setBackgroundColor(dividerColor);

        // positiveButton
        positiveButton.setTextColor(buttonTextColor);
        // setBackground exists only from API 16 (Jelly Bean), so older devices use
        // setBackgroundDrawable; createBackground returns a new drawable on each call, so each
        // button gets its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            positiveButton.setBackgroundDrawable(createBackground(positiveColor));
        } else {
            positiveButton.setBackground(createBackground(positiveColor));
        }

        // negativeButton
        negativeButton.setTextColor(buttonTextColor);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            negativeButton.setBackgroundDrawable(createBackground(negativeColor));
        } else {
            negativeButton.setBackground(createBackground(negativeColor));
        }

        // set text
        titleView.setText(titleText);
        positiveButton.setText(positiveText);
        negativeButton.setText(negativeText);

        // A zero-sized, hidden SurfaceView is set as content and then immediately replaced by
        // rootLayout, which remains the dialog's content view.
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.setLayoutParams(new LinearLayout.LayoutParams(0,0));
        surfaceView.setVisibility(View.GONE);
        setContentView(surfaceView);

        setContentView(rootLayout);
    }

    @Override
    public final void show() {
        final Configuration configuration = getContext().getResources().getConfiguration();
        // Every branch gives contentLayout the same MATCH_PARENT size; only the portrait branch
        // with a non-null interstitialView attaches and starts an ad.
        if (!PlatformManager.getInstance().canShowAd(context)) {
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (interstitialView != null) {
                    // The title padding shrinks to 8dp above and below while an ad is present;
                    // resetLayout restores it to 20dp.
                    titleView.setPadding(0, dpToPx(8), 0, dpToPx(8));
                    adLayout.addView(interstitialView);
                    interstitialView.setDisplaySize(60, 120);
                    interstitialView.startAd();
                    // A click on the ad dismisses the dialog, and dismiss then destroys the ad
                    // through resetLayout.
                    interstitialView.setAdClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                }
            } else {
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        super.show();
    }

    @Override
    public final void dismiss() {
        // Runs after super.dismiss, so the ad is destroyed and its field cleared once the dialog
        // is gone.
        super.dismiss();
        resetLayout();
    }

    /**
     * This inner view resets the layout on a configuration change such as a rotation, but only
     * when an ad is attached, which removes and destroys that ad.
     */
    public class CustomView extends View {
        public CustomView(Context context) {
            super(context);
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            if (interstitialView != null) {
                resetLayout();
            }
            super.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Restores the no-ad state; calling it again only reapplies the size and padding, because
     * interstitialView is null by then.
     */
    private void resetLayout() {
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleView.setPadding(0, dpToPx(20), 0, dpToPx(20));
        adLayout.removeAllViews();
        if (interstitialView != null) {
            interstitialView.destroyAd();
            interstitialView = null;
        }
    }
    
    /**
     * Converts dp to pixels using the screen density and truncates; for example, 7dp at density
     * 1.5 gives 10.5, which is cast to 10.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private ShapeDrawable createBackground(int color) {
        int radius = dpToPx(7);
        // The eight values are x and y radius pairs for the four corners, all equal; passing null
        // for the inset gives a solid rounded rectangle.
        float[] outerRadii = {radius,radius, radius,radius, radius,radius, radius,radius};
        RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);

        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(color);
        return shapeDrawable;
    }
}
