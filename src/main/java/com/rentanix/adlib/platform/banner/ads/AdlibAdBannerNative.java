/*
 * Shows a native ad banner made of a tiled background, a banner ImageView held by weak reference
 * and, for video ads, a small SurfaceView that plays a cached file muted and looping. The public
 * fields (videoAd, videoFilePath, adType, adItem, bannerImageRef) are not assigned in this class
 * and are read when the banner image finishes loading. BannerImageLoadingListener drives the flow:
 * on a loaded bitmap for the referenced view it prepares video if needed, adds the surface, and
 * calls show. show checks displayability, hands this view to adBanner and sends the impression.
 * The surface callback builds the player that actually renders. Any failure goes to release, which
 * frees the handler, player and views and reports onAdFailed; detaching frees the same resources
 * without reporting.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.AdlibVideoPlayer;
import com.rentanix.adlib.nativead.NativeAdHelper;
import com.rentanix.adlib.nativead.aditem.NativeAdItem;
import com.rentanix.adlib.nativead.aditem.NativeVideoAdItem;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.HttpRequestTask.HttpMethod;
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class AdlibAdBannerNative extends FrameLayout implements SurfaceHolder.Callback {

	/**
	 * Receives showAdView, onAdClicked and onAdFailed from this view.
	 */
	private AdlibAdBanner adBanner = null;

	/**
	 * A tap opens the video player only when videoAd is true and adType is 1. adItem must then be
	 * a NativeVideoAdItem; otherwise the cast throws, the exception is swallowed and the tap does
	 * nothing.
	 */
	public boolean videoAd = false;

	public String videoFilePath = null;

	public int adType = 0;
	public Context context = null;
	/**
	 * Held weakly; show and the load listener treat a cleared reference as failure.
	 */
	public WeakReference<ImageView> bannerImageRef;

	public NativeAdItem adItem = null;

	/**
	 * Pending callbacks on this handler are dropped in show and releaseResources.
	 */
	public Handler handler = null;

	/**
	 * Replaced in prepareVideo and surfaceCreated, and each previous player is released through
	 * NativeAdHelper first.
	 */
	private MediaPlayer mediaPlayer = null;
	SurfaceView surfaceView = null;

	private String mediaKey = null;

	/**
	 * When true, the background-image callback skips applying the bitmap.
	 */
	public boolean released = false;

	public AdlibAdBannerNative(AdlibAdBanner adBanner, Context context, String mediaKey) {
		super(context);
		this.context = context;
		this.adBanner = adBanner;
		this.mediaKey = mediaKey;

		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (AdlibAdBannerNative.this.videoAd && AdlibAdBannerNative.this.adType == 1) {
					try {
						Intent i = new Intent(AdlibAdBannerNative.this.context, AdlibVideoPlayer.class);
						Bundle extras = new Bundle();

						extras.putString("play_url", ((NativeVideoAdItem) AdlibAdBannerNative.this.adItem).playUrl);
						extras.putString("clk_url", ((NativeVideoAdItem) AdlibAdBannerNative.this.adItem).clickUrl);
						extras.putString("v_report_url", ((NativeVideoAdItem) AdlibAdBannerNative.this.adItem).videoReportUrl);
						extras.putString("mediaKey", AdlibAdBannerNative.this.mediaKey);
						extras.putString("btnText", ((NativeVideoAdItem) AdlibAdBannerNative.this.adItem).buttonText);
						extras.putInt("inventory", 1);

						i.putExtras(extras);
						AdlibAdBannerNative.this.context.startActivity(i);

						// The play report is sent only after startActivity returns without
						// throwing.
						if (((NativeVideoAdItem) AdlibAdBannerNative.this.adItem).playReportUrl != null) {
							new HttpRequestTask().sendRequest(((NativeVideoAdItem) AdlibAdBannerNative.this.adItem).playReportUrl, null, HttpMethod.GET);
						}
					} catch (Exception e) {
					}
				} else {
					try {
						// onAdClicked fires only when openClickUrl returns true; exceptions such
						// as a null adItem are swallowed.
						if (AdPlatform.getInstance().openClickUrl(AdlibAdBannerNative.this.context, AdlibAdBannerNative.this.adItem.clickUrl, AdlibAdBannerNative.this.mediaKey, 1, 1, 2)) {
							AdlibAdBannerNative.this.adBanner.onAdClicked();
						}
					} catch (Exception e) {
					}
				}
			}
		});

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		ImageView backImg = new ImageView(this.context);
		backImg.setLayoutParams(lp);

		AdPlatform.getInstance().displayImage("assets://adlib/adlib_banner_bg.png", backImg, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
				if (!AdlibAdBannerNative.this.released) {
					final BitmapDrawable bd = new BitmapDrawable(AdlibAdBannerNative.this.getResources(), loadedImage);
					// Repeat tiling fills the whole banner. setBackgroundDrawable is used below
					// API 16 because setBackground exists only from API 16.
					bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					if (Build.VERSION.SDK_INT < 16)
						AdlibAdBannerNative.this.setBackgroundDrawable(bd);
					else
						AdlibAdBannerNative.this.setBackground(bd);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	/**
	 * Returns true only when the cached file exists and becomes the data source. This player gets
	 * no display and is not prepared; surfaceCreated later replaces it with the one that plays.
	 */
	final boolean prepareVideo() {
		if (videoFilePath != null && NativeAdHelper.getInstance().getCachedFile(videoFilePath) != null) {
			try {
				NativeAdHelper.getInstance().releaseMediaPlayer(mediaPlayer);
				mediaPlayer = new MediaPlayer();
				NativeAdHelper.getInstance().registerMediaPlayer(mediaPlayer);

				FileInputStream cFileInputStream = null;
				try {
					cFileInputStream = new FileInputStream(NativeAdHelper.getInstance().getCachedFile(videoFilePath));

					mediaPlayer.setDataSource(cFileInputStream.getFD());
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

					// The finally block still closes the stream after this return, once
					// setDataSource has already returned.
					return true;
				} catch (Exception e) {
					LogUtil.getInstance().logInfoException(getClass(), e);
				} finally {
					try {
						if (cFileInputStream != null) {
							cFileInputStream.close();
						}
					} catch (Exception ex) {
					}
				}
			} catch (Exception e) {
				LogUtil.getInstance().logInfoException(getClass(), e);
			}
		}
		return false;
	}

	public final void release() {
		releaseResources();
		adBanner.onAdFailed();
	}

	/**
	 * Releases when the image reference is gone or AdPlatform rejects display. Otherwise it shows
	 * the image, applies the configured refresh interval, hands this view to adBanner and sends
	 * one impression per call.
	 */
	final void show() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (bannerImageRef == null || bannerImageRef.get() == null) {
			this.release();
		} else if (AdPlatform.getInstance().isDisplayable(this, adBanner)) {
			bannerImageRef.get().setVisibility(VISIBLE);
			adBanner.setRefreshInterval(AdPlatform.getInstance().adConfig.getRefreshInterval());
			adBanner.showAdView(this);

			if (adItem != null && adItem.impressionUrl != null) {
				new HttpRequestTask().sendRequest(adItem.impressionUrl, null, HttpMethod.GET);
			}
		} else {
			this.release();
		}
	}

	private void releaseResources() {

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		// Steps run in this order: stop the player, remove the surface, recycle the image before
		// detaching it, clear the reference, then drop the remaining children such as the
		// background image.
		NativeAdHelper.getInstance().releaseMediaPlayer(mediaPlayer);
		AdPlatform.getInstance().removeViewFromParent(surfaceView);
		try {
			if (bannerImageRef != null && bannerImageRef.get() != null) {
				AdPlatform.getInstance().recycleImageView(bannerImageRef.get());
				AdPlatform.getInstance().removeViewFromParent(bannerImageRef.get());
			}
		} catch (Exception e) {
		}
		if (bannerImageRef != null) {
			bannerImageRef.clear();
			bannerImageRef = null;
		}

		this.removeAllViews();
	}

	@Override
	protected void onDetachedFromWindow() {
		releaseResources();
		super.onDetachedFromWindow();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		LogUtil.getInstance().logDebug(getClass(), "surfaceChanged");
	}

	/**
	 * Runs each time the surface is created. It builds a new player bound to this holder from the
	 * cached file, loops it and prepares it asynchronously; playback starts muted once prepared.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtil.getInstance().logDebug(getClass(), "surfaceCreated");
		try {
			NativeAdHelper.getInstance().releaseMediaPlayer(mediaPlayer);
			mediaPlayer = new MediaPlayer();
			NativeAdHelper.getInstance().registerMediaPlayer(mediaPlayer);

			mediaPlayer.setDisplay(holder);
			FileInputStream cFileInputStream = null;
			try {
				cFileInputStream = new FileInputStream(NativeAdHelper.getInstance().getCachedFile(videoFilePath));

				mediaPlayer.setDataSource(cFileInputStream.getFD());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			} catch (Exception e) {
				LogUtil.getInstance().logInfoException(getClass(), e);
			} finally {
				try {
					if (cFileInputStream != null) {
						cFileInputStream.close();
					}
				} catch (Exception ex) {
				}
			}
			mediaPlayer.setLooping(true);
			mediaPlayer.prepareAsync();

			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					LogUtil.getInstance().logDebug(getClass(), "MediaPlayer onPrepared");
					setMute(true);
					mediaPlayer.start();
				}
			});

			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					LogUtil.getInstance().logError(getClass(), "MediaPlayer onError - what:" + what + ", extra:" + extra);
					// Returning false reports the error as not handled.
					return false;
				}
			});

		} catch (Exception e) {
			LogUtil.getInstance().logInfoException(getClass(), e);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		LogUtil.getInstance().logDebug(getClass(), "surfaceDestroyed");
	}

	/**
	 * Exceptions such as calling pause before the player is prepared are swallowed.
	 */
	public void onPause() {
		try {
			if (mediaPlayer == null)
				return;

			mediaPlayer.pause();
		} catch (Exception e) {
		}
	}

	/**
	 * start may throw before preparation finishes; the exception is swallowed.
	 */
	public void onResume() {
		try {
			if (mediaPlayer == null)
				return;

			mediaPlayer.start();
		} catch (Exception e) {
		}
	}

	private void setMute(Boolean mute) {
		if (mediaPlayer != null) {
			// log(1.0) is 0, so volume is 0 and unmuting sets both channels to 1.0.
			float volume = (float) (Math.log(1.0) / Math.log(100.0));
			if (mute) {
				mediaPlayer.setVolume(0.0F, 0.0F);
				return;
			}
			mediaPlayer.setVolume(1.0F - volume, 1.0F - volume);
		}
	}

	/**
	 * Image-load callback for the banner ImageView: a failure or a null bitmap releases the
	 * banner, and a success leads to show.
	 */
	public static final class BannerImageLoadingListener implements ImageLoadingListener {
		final AdlibAdBannerNative bannerNative;
		public BannerImageLoadingListener(AdlibAdBannerNative bannerNative) {
			this.bannerNative = bannerNative;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			LogUtil.getInstance().logDebug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
			bannerNative.release();
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			LogUtil.getInstance().logDebug(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
			if (loadedImage == null) {
				bannerNative.release();
				return;
			}
			try {
				// A load that finishes for a view other than the one currently referenced is
				// ignored.
				if (bannerNative.bannerImageRef.get() == null || bannerNative.bannerImageRef.get() != view)
					return;
				if (bannerNative.videoAd) {
					if (!bannerNative.prepareVideo()) {
						bannerNative.release();
						return;
					}
					// The surface is 88dp by 50dp. In a 320dp banner, the centred offset of
					// (320-88)/2 = 116dp is cancelled by the 116dp right margin, so the video sits
					// flush left.
					int videoWidth = AdPlatform.getInstance().dpToPx(bannerNative.context, 88);
					int bannerWidth = AdPlatform.getInstance().dpToPx(bannerNative.context, 320);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(videoWidth, AdPlatform.getInstance().dpToPx(bannerNative.context, 50));
					lp.gravity = Gravity.CENTER;
					lp.rightMargin = (bannerWidth - videoWidth) / 2;

					// The surface is created once. Registering this banner as the holder callback
					// makes surfaceCreated start playback when the surface is ready; the
					// translucent format and media-overlay ordering control how it layers.
					if (bannerNative.surfaceView == null) {
						bannerNative.surfaceView = new SurfaceView(bannerNative.context);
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
		public void onLoadingCancelled(String imageUri, View view) {
			// Cancellation is only logged; the banner is neither shown nor released.
			LogUtil.getInstance().logDebug(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
		}
	}
}
