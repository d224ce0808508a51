/*
 * Shows one image banner ad inside a horizontal layout and reports its outcome to its parent
 * AdlibAdBanner. BannerImageLoadingListener receives the image loader's callbacks: for a usable
 * bitmap it checks that the view is still current and displayable, attaches this view to the
 * parent and requests the ad's impression and tracking URLs; for a failure it calls showAd, which
 * cleans up and tells the parent the load failed. Clicks go through AdlibBannerManager. cleanup,
 * also run on detach, cancels the image load and releases the handler and image view.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.AdlibBannerManager;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.HttpRequester;
import com.rentanix.adlib.util.LogUtil;

import java.lang.ref.WeakReference;

public class AdlibAdBannerRtb extends LinearLayout {

	/**
	 * Weak reference to the banner image view; cleanup clears and nulls it, and the listener drops
	 * results for any other view.
	 */
	public WeakReference<ImageView> imageRef;

	public Context context = null;

	public AdlibNativeCommon nativeAd = null;

	/**
	 * Pending messages on this handler are dropped on cleanup or on a successful image load.
	 */
	public Handler handler = null;

    private String slotId;

	AdlibAdBanner parentBanner;

	public AdlibAdBannerRtb(AdlibAdBanner parent, Context context, String _slotId) {
		super(context);
		this.context = context;
		this.parentBanner = parent;
        slotId = _slotId;
		this.setOrientation(LinearLayout.HORIZONTAL);
		// The parent is notified only when handleClick returns true; any exception, such as one
		// from a null nativeAd, is swallowed.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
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
	 * Releases this view's resources and reports a load failure to the parent banner; the
	 * listener's failure paths call it.
	 */
	public final void showAd() {
		cleanup();
		parentBanner.onLoadFailed();
	}

	/**
	 * The image load is cancelled and the view released while the weak reference still resolves,
	 * and only then is it cleared; manager errors are ignored so the reference and child views are
	 * still cleared.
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
		// Cleaning up on detach stops a pending image load from completing into a view that is no
		// longer shown.
		cleanup();
		super.onDetachedFromWindow();
	}

	public static ShapeDrawable createRoundedBackground() {
		// All eight radii are 0, so the shape draws square corners filled with one opaque color.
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

	public static final class BannerImageLoadingListener implements ImageLoadingListener {
		final AdlibAdBannerRtb adView;

		public BannerImageLoadingListener(AdlibAdBannerRtb banner) {
			this.adView = banner;
		}

		@Override
		public final void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			LogUtil.getInstance().debug(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
			if (loadedImage != null) {
				try {
					// A result for a view other than the one currently referenced is stale and is
					// dropped without any callback.
					if(this.adView.imageRef.get() == null || this.adView.imageRef.get() != view)
	                    return;
					if (this.adView.handler != null) {
						this.adView.handler.removeCallbacksAndMessages(null);
						this.adView.handler = null;
					}
					if (this.adView.imageRef == null || this.adView.imageRef.get() == null) {
						this.adView.showAd();
						return;
					}
					// Even with a loaded image the manager can refuse display, which is reported
					// as a load failure.
					if (AdlibBannerManager.getInstance().isDisplayable(this.adView, this.adView.parentBanner) == false) {
						this.adView.showAd();
						return;
					}
					this.adView.imageRef.get().setVisibility(View.VISIBLE);
					// The impression and tracking requests come after the attach, so they are sent
					// only once the view is attached.
					this.adView.parentBanner.setAdType(4);
					this.adView.parentBanner.attachAdView(this.adView);
					// The impression and tracking URLs are each requested once with a GET.
					if ((this.adView.nativeAd != null) && (this.adView.nativeAd.impressionUrl != null)) {
						HttpRequester localHttpRequester = new HttpRequester();
						localHttpRequester.request(this.adView.nativeAd.impressionUrl, null, HttpRequester.HttpMethod.GET);
					}
					if (this.adView.nativeAd.trackingUrl != null) {
						HttpRequester localHttpRequester = new HttpRequester();
						localHttpRequester.request(this.adView.nativeAd.trackingUrl, null, HttpRequester.HttpMethod.GET);
						return;
					}
				} catch (Exception ignore) { }

			} else {
				this.adView.showAd();
			}
		}

		@Override
		public final void onLoadingCancelled(String imageUri, View view) {
			// Cancellation is only logged; it neither attaches the view nor reports a failure.
			LogUtil.getInstance().debug(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
		}

		@Override
		public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			LogUtil.getInstance().debug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
			this.adView.showAd();
		}
	}
}
