package com.rentanix.adlib.platform.banner.ads;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.rentanix.adlib.auil.core.assist.b;
import com.rentanix.adlib.auil.core.listener.a;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

/**
 * Load listener for the banner image. A failed or empty load releases the ad.
 */
public final class AdlibAdBannerNative$4 implements a {
	final AdlibAdBannerNative bannerNative;
	public AdlibAdBannerNative$4(AdlibAdBannerNative bannerNative) {
		this.bannerNative = bannerNative;
	}

	@Override
	public void a(String imageUri, b failReason) {
		LogUtil.getInstance().logDebug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.a);
		bannerNative.release();
	}

	@Override
	public void a(String imageUri, View view, Bitmap loadedImage) {
		LogUtil.getInstance().logDebug(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
		if (loadedImage == null) {
			bannerNative.release();
			return;
		}
		try {
			// Ignores results meant for a different view, for example after the image reference
			// changed or was cleared.
			if (bannerNative.bannerImageRef.get() == null || bannerNative.bannerImageRef.get() != view)
				return;
			if (bannerNative.videoAd) {
				if (!bannerNative.prepareVideo()) {
					bannerNative.release();
					return;
				}
				int videoWidth = AdPlatform.getInstance().dpToPx(bannerNative.context, 88);
				int bannerWidth = AdPlatform.getInstance().dpToPx(bannerNative.context, 320);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoWidth, AdPlatform.getInstance().dpToPx(bannerNative.context, 50));
				lp.gravity = Gravity.CENTER;
				// With centre gravity, a right margin shifts the view left by (320 − 88) / 2 = 116
				// dp. This puts the 88 dp video at the left edge of a 320 dp banner.
				lp.rightMargin = (bannerWidth - videoWidth) / 2;

				if (bannerNative.surfaceView == null) {
					bannerNative.surfaceView = new SurfaceView(bannerNative.context);
					// The banner itself receives the surface callbacks, so its surfaceCreated
					// starts playback once the view is attached.
					bannerNative.surfaceView.getHolder().addCallback(bannerNative);
					bannerNative.surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
					bannerNative.surfaceView.setZOrderMediaOverlay(true);
					bannerNative.surfaceView.setLayoutParams(lp);
					bannerNative.addView(bannerNative.surfaceView);
				}
				bannerNative.show();
			} else {
				bannerNative.show();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void a(String imageUri) {
		LogUtil.getInstance().logDebug(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
	}}
