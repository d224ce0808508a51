package com.rentanix.adlib.platform.banner.ads;

import android.graphics.Bitmap;
import android.view.View;

import com.rentanix.adlib.auil.core.assist.b;
import com.rentanix.adlib.auil.core.listener.a;
import com.rentanix.adlib.platform.AdlibBannerManager;
import com.rentanix.adlib.util.HttpRequester;
import com.rentanix.adlib.util.LogUtil;

/**
 * Image-load callback for the banner. A loaded bitmap attaches the ad and sends tracking requests.
 * A null bitmap or a failure ends in showAd, which reports a load failure.
 */
public final class AdlibAdBannerRtb$3 implements a {
	final AdlibAdBannerRtb adView;

	public AdlibAdBannerRtb$3(AdlibAdBannerRtb banner) {
		this.adView = banner;
	}

	@Override
	public final void a() {
	}

	@Override
	public final void a(String imageUri, View view, Bitmap loadedImage) {
		LogUtil.getInstance().debug(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
		if (loadedImage != null) {
			try {
				// Drops results meant for a view that is no longer the banner's current image.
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
				// A banner the manager will not display is reported as a load failure.
				if (AdlibBannerManager.getInstance().isDisplayable(this.adView, this.adView.parentBanner) == false) {
					this.adView.showAd();
					return;
				}
				this.adView.imageRef.get().setVisibility(View.VISIBLE);
				this.adView.parentBanner.setAdType(4);
				this.adView.parentBanner.attachAdView(this.adView);
				// Impression and tracking GETs are sent only after the view is attached; responses
				// are not used.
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
	public final void a(String imageUri) {
		LogUtil.getInstance().debug(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
	}

	@Override
	public final void a(String imageUri, b failReason) {
		LogUtil.getInstance().debug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.a);
		this.adView.showAd();
	}
}
