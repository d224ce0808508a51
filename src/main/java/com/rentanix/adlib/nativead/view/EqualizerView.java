/*
 * Draws a row of vertical bars that jump to random heights while animating. initBars builds the
 * bars and records sizes once layout happens. animationTask, run on its own thread, keeps posting
 * random heights to each bar until the animating flag is cleared. stopAnimation clears that flag
 * and then collapses the bars, or in power-save mode rebuilds them when rebuildOnResume is set.
 */
package com.rentanix.adlib.nativead.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class EqualizerView extends LinearLayout {

    /**
     * One child view per bar, in left-to-right order; the height loop and the collapse animation
     * both walk this list.
     */
    ArrayList<View> bars = new ArrayList<>();
    AnimatorSet shrinkAnimator;
    private AnimatorSet collapseAnimator;
    /**
     * Controls the while loop in animationTask; clearing it in stopAnimation lets the loop exit
     * after its current sleep.
     */
    Boolean animating = false;
    /**
     * Container height in pixels, recorded once by the layout listener in initBars; until then it
     * is 0, so every random bar height is 0.
     */
    private int viewHeight;
    private int barColor = Color.WHITE;
    int animationDuration = 5000;
    int barMaxHeightDp = 30;
    private int barCount = 3;
    /**
     * Passed straight as the LayoutParams width, where -1 means MATCH_PARENT; initBars then gives
     * each bar weight 1 so the bars share the width equally.
     */
    private int barWidth = -1;
    private int barMarginStart = 1;
    private int barMarginEnd = 1;
    /**
     * Read only in power-save mode: when true, stopAnimation rebuilds all bars instead of
     * collapsing them.
     */
    boolean rebuildOnResume = false;

    public EqualizerView(Context context) {
        super(context);
        initBars();
    }

    /**
     * Builds barCount bars and registers one-shot layout listeners; stopAnimation can call it
     * again after clearing the views and the bars list.
     */
    private void initBars() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        for (int i = 0; i < barCount; i++) {
            final View bar = new View(getContext());
            LayoutParams params = new LayoutParams(barWidth, LayoutParams.MATCH_PARENT);

            //check whether bar has a layout constant width or an exact one
            params.weight = barWidth < 0 ? 1 : 0;
            params.setMargins(barMarginStart, 0, barMarginEnd, 0);
            bar.setLayoutParams(params);
            // Bars start collapsed, so they stay hidden until something animates their scale.
            bar.setScaleY(0);
            bar.setBackgroundColor(barColor);
            addView(bar);
            // The pivot defaults to the center, so once the bar has a real height the pivot moves
            // to its bottom edge and scaleY shrinks toward the bottom; the listener keeps firing
            // until the height is non-zero, then removes itself.
            bar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (bar.getHeight() > 0) {
                        bar.setPivotY(bar.getHeight());
                        // removeOnGlobalLayoutListener exists from API 16; older releases only
                        // offer removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            bar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            bar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
            bars.add(bar);
        }

        // Captures the container height once it is laid out, for the random heights in
        // animationTask.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (getHeight() > 0) {
                    viewHeight = getHeight();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }

    public final void stopAnimation() {
        animating = false;

        if (!isPowerSaveMode()) {
            if (shrinkAnimator != null && shrinkAnimator.isRunning() && shrinkAnimator.isStarted()) {
                // AnimatorSet.pause needs API 19, so older releases end the set instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    shrinkAnimator.end();
                } else {
                    shrinkAnimator.pause();
                }
            }

            List<Animator> animElementList = new ArrayList<>();

            // Cancelling the previous collapse first keeps two sets from driving the same scaleY
            // properties at once.
            if (collapseAnimator != null) {
                collapseAnimator.cancel();
                collapseAnimator = null;
            }

            for (int i = 0; i < bars.size(); i++) {
                View bar = bars.get(i);
                // Starting from the current scale lets a partly raised bar collapse smoothly, for
                // example 0.6 down to 0 in the same 200 ms as a full bar.
                animElementList.add(ObjectAnimator.ofFloat(bar, "scaleY", bar.getScaleY(), 0F));
            }
            collapseAnimator = new AnimatorSet();
            collapseAnimator.playTogether(animElementList);
            collapseAnimator.setDuration(200);
            collapseAnimator.start();
        } else {
            // Rebuilding resets the bars to scale 0 and drops both animator sets without running
            // any animation.
            if (rebuildOnResume) {
                this.removeAllViews();
                this.bars.clear();
                this.shrinkAnimator =null;
                this.collapseAnimator = null;
                this.initBars();
            }
        }
    }

    /**
     * Returns false on releases before API 21, where PowerManager.isPowerSaveMode is not
     * available.
     */
    final boolean isPowerSaveMode() {
        boolean isSaveMode = false;
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (pm.isPowerSaveMode()) {
                isSaveMode = true;
            }
        }
        return isSaveMode;
    }

    /**
     * Blocks in a loop with Thread.sleep, so it has to run on a background thread; each pass posts
     * one height change per bar to the UI thread, roughly every 80 ms.
     */
    Runnable animationTask = new Runnable() {
        @Override
        public void run() {
            Random random = new Random();
            while (animating) {
                for (int i = 0; i < bars.size(); i++) {
                    final View bar = bars.get(i);
                    bar.post(new Runnable() {
                        @Override
                        public void run() {
                            // nextFloat lies in [0, 1), so with viewHeight 90 a value of 0.5 gives
                            // a 45 px bar, and no bar reaches the full height.
                            float newHeight = random.nextFloat() * viewHeight;
                            ViewGroup.LayoutParams llp = bar.getLayoutParams();
                            LinearLayout.LayoutParams llpp = (LinearLayout.LayoutParams)llp;
                            llpp.height = (int) newHeight;
                            bar.setLayoutParams(llpp);
                            bar.invalidate();
                        }
                    });
                }

                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
