package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.AdlibBannerManager;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;

import java.lang.ref.WeakReference;

/**
 * Banner view for one slot. A click counts only when handleClick returns true; only then is the
 * parent notified.
 */
public class AdlibAdBannerRtb extends LinearLayout {

	public WeakReference<ImageView> imageRef;

	public Context context = null;

	public AdlibNativeCommon nativeAd = null;

	public Handler handler = null;

    private String slotId;

	AdlibAdBanner parentBanner;

	public AdlibAdBannerRtb(AdlibAdBanner parent, Context context, String _slotId) {
		super(context);
		this.context = context;
		this.parentBanner = parent;
        slotId = _slotId;
		this.setOrientation(LinearLayout.HORIZONTAL);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// If nativeAd is null, the exception is swallowed and the click does nothing.
					if (!AdlibBannerManager.getInstance().handleClick(AdlibAdBannerRtb.this.context, nativeAd.clickInfo, slotId, 1, 1, 4)) {
						return;
					}
					parentBanner.notifyClicked();
					parentBanner.completeClick();
				} catch (Exception e) {
					
				}
			}
		});
	}

	/**
	 * Always tears down and reports a load failure to the parent; nothing is displayed.
	 */
	public final void showAd() {
		cleanup();
		parentBanner.onLoadFailed();
	}

	/**
	 * Can run more than once, because each step checks its reference and nulls it. Pending handler
	 * work is dropped before the image is released.
	 */
	private void cleanup() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		try {
            if (imageRef != null && imageRef.get() != null) {
		        AdlibBannerManager.getInstance().cancelImageLoad(imageRef.get());
		        AdlibBannerManager.getInstance().releaseView(imageRef.get());
			}
		} catch (Exception ignore) { }
		if (imageRef != null) {
		    imageRef.clear();
		    imageRef = null;
		}
		removeAllViews();
	}

	@Override
	protected void onDetachedFromWindow() {
		cleanup();
		super.onDetachedFromWindow();
	}

	public static ShapeDrawable createRoundedBackground() {
		// All eight corner radii are 0, so the shape draws square corners.
		float[] r = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		RoundRectShape ss = new RoundRectShape(r, null, null);
		ShapeDrawable shapeDrawable = new ShapeDrawable(ss);
		shapeDrawable.getPaint().setColor(0xFF2AA3F5);
		return shapeDrawable;
	}

    public void onResume() {

    }

    public void onPause() {

    }
}
