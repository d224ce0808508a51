/*
 * A ViewGroup that lays its children out in three horizontal bands. TYPE_START children stack
 * rightward from the left padding, TYPE_END children stack leftward from the right padding, and
 * every default child fills the space between them. onMeasure stores the total widths of the start
 * and end bands in fields that onLayout reads, so layout relies on a measure pass having run
 * first. Once the children are placed, onLayout loads the ad's icon and main image through
 * Universal Image Loader and starts at most one impression request per view instance. The
 * @RemoteView annotation marks the class as usable inside RemoteViews layouts.
 */
package com.rentanix.adlib.nativead.viewgroup;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews.RemoteView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.rentanix.adlib.nativead.AdCache;
import com.rentanix.adlib.nativead.aditem.AdItem;
import com.rentanix.adlib.nativead.aditem.MainImageAdItem;
import com.rentanix.adlib.nativead.util.ImpressionTask;
import com.rentanix.adlib.nativead.view.Banner;
import com.rentanix.adlib.nativead.view.Icon;

@RemoteView
public class AdlibNativeLayout extends ViewGroup {
    /**
     * Both rects are reused for every child in onLayout: childBounds is the cell a child may
     * occupy, and layoutBounds is where gravity puts it inside that cell.
     */
    private final Rect childBounds = new Rect();
    private final Rect layoutBounds = new Rect();

    /**
     * Recomputed by every onMeasure, then read by onLayout to find the edges of the middle band.
     */
    private int leftSectionWidth;
    private int rightSectionWidth;

    public AdlibNativeLayout(Context context) {
        super(context);
    }

    public AdlibNativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdlibNativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Returning false means children show their pressed state at once, with no
        // scroll-detection delay.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = 0;
        int maxWidth = 0;
        int childState = 0;

        int widthSizeAndState = 0;
        int heightSizeAndState = 0;

        int childCount = getChildCount();

        leftSectionWidth = 0;
        rightSectionWidth = 0;

        // Measure visible children and sum up the start and end section widths
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Each child is measured against the full parent spec with zero width already
                // used, so a sibling's width never shrinks the space offered to the next child.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                if(lp.positionType == LayoutParams.TYPE_START){
                    leftSectionWidth += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                }else if(lp.positionType == LayoutParams.TYPE_END){
                    rightSectionWidth += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                }else {
                    maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                }
                // Height comes from the tallest child of any type, since all bands share the same
                // vertical space.
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }

        // The total width is start band, plus widest middle child, plus end band; for example, a
        // start band of 48, a middle child of 100 and an end band of 30 give 178.
        maxWidth += leftSectionWidth + rightSectionWidth;

        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        widthSizeAndState = resolveSizeAndState(maxWidth, widthMeasureSpec, childState);
        heightSizeAndState = resolveSizeAndState(maxHeight, heightMeasureSpec,
                childState << MEASURED_HEIGHT_STATE_SHIFT);


        setMeasuredDimension(widthSizeAndState, heightSizeAndState);
    }


    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // A false result makes the framework convert foreign params through
        // generateLayoutParams(p), so the cast in onMeasure and onLayout always gets this
        // LayoutParams.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int childCount = getChildCount();
        int layoutWidth = 0;
        int layoutHeight = 0;


        final int width = right - left;
        final int height = bottom - top;

        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int menuRight = width - paddingRight;
        int menuLeft = paddingLeft + leftSectionWidth;
        // menuLeft and menuRightEnd fix the middle band, while menuRight is a cursor that moves
        // left for each TYPE_END child; with width 300, padding 10 on each side, left band 48 and
        // right band 30, the middle spans 58 to 260.
        int menuRightEnd = width - paddingRight - rightSectionWidth;

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp =
                        (LayoutParams) child.getLayoutParams();

                layoutWidth = child.getMeasuredWidth();
                layoutHeight = child.getMeasuredHeight();

                if(lp.positionType == LayoutParams.TYPE_START){
                    childBounds.left = paddingLeft + lp.leftMargin;
                    childBounds.right = paddingLeft + lp.leftMargin + layoutWidth + lp.rightMargin;
                    // paddingLeft serves as a cursor from here on, so the next start child begins
                    // after this child's right margin.
                    paddingLeft = childBounds.right;
                }else if(lp.positionType == LayoutParams.TYPE_END){
                    childBounds.right = menuRight - lp.rightMargin;
                    childBounds.left = menuRight - layoutWidth - lp.leftMargin;
                    menuRight = childBounds.left;
                }else {
                    // Every default child gets the same middle cell, so several of them overlap.
                    childBounds.left = menuLeft + lp.leftMargin;
                    childBounds.right = menuRightEnd - lp.rightMargin;
                }

                childBounds.top = paddingTop + lp.topMargin;
                // Each cell runs vertically from the top padding to the bottom padding, inset by
                // the child's margins.
                childBounds.bottom = height - paddingBottom - lp.bottomMargin;

                // Gravity places the child at its measured size within the cell; the default
                // TOP|START pins it to the cell's top-left corner.
                Gravity.apply(lp.gravity, layoutWidth, layoutHeight, childBounds, layoutBounds);
                child.layout(layoutBounds.left, layoutBounds.top, layoutBounds.right, layoutBounds.bottom);
            }
        }


        // Image binding and the impression need an ad item; without one, onLayout only positions
        // the children.
        if (this.adItem == null) {
            return;
        }

        if (iconView != null) {
            if (adItem.getIcon() != null) {
                ImageLoader.getInstance().displayImage(adItem.getIcon(), iconView);
            }
        }


        if (bannerView != null) {
            if(adItem instanceof MainImageAdItem) {
                if (bannerView.imageView != null) {
                    if (mainAdItem.getMainImg() != null) {
                        // CENTER_CROP fills the banner image view and crops whatever overflows.
                        bannerView.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ImageViewAware aware = new ImageViewAware(bannerView.imageView, false);
                        ImageLoader.getInstance().displayImage(mainAdItem.getMainImg(), aware);
                    }
                }
            }else{
            }
        }

        if (!impressionSent) {
            // The flag is set before the request starts because onLayout runs many times; URLs
            // already recorded in AdCache are skipped as well.
            impressionSent = true;
            if (!AdCache.getInstance().containsImpression(adItem.getImpUrl())) {
                ImpressionTask impTask = new ImpressionTask((byte) 0);
                impTask.execute(adItem.getImpUrl());
            }
        }
    }

    /**
     * Per-child layout information associated with AdlibNativeLayout.
     */
    public static class LayoutParams extends MarginLayoutParams {
        /**
         * The gravity and positionType defaults are kept unless code sets them, because the XML
         * constructor only passes the attributes to MarginLayoutParams.
         */
        public int gravity = Gravity.TOP | Gravity.START;
        public static int TYPE_DEFAULT = 0;
        public static int TYPE_START = 1;
        public static int TYPE_END = 2;
        public int positionType = TYPE_DEFAULT;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams() {
            // Children added without params fill the whole view in both directions.
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(ViewGroup.LayoutParams params) {
            super(params);
        }
    }

    private boolean loaded = false;

    /**
     * Icon
     */
    private Icon iconView;
    private Banner bannerView;

    private AdItem adItem;
    private MainImageAdItem mainAdItem;
    /**
     * Scoped to this view instance, so an impression goes out at most once for each layout object.
     */
    private boolean impressionSent = false;

    private String adUrl = null;
}
