package com.rentanix.adlib.auil.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.rentanix.adlib.auil.core.assist.FailReason;

/**
 * Listener for image loading process.
 */
public interface ImageLoadingListener {
	/**
	 * Is called when image loading task was started
	 *
	 * @param imageUri Image URI
	 * @param view     View for image. Can be <b>null</b>.
	 */
	public void onLoadingStarted(String imageUri, View view);

	/**
	 * Is called when an error was occurred during image loading
	 *
	 * @param imageUri Image URI
	 * @param view     View for image. Can be <b>null</b>.
	 */
	public void onLoadingFailed(String imageUri, View view, FailReason failReason);

	/**
	 * Is called when image is loaded successfully (and displayed in View if one is specified).
	 *
	 * @param imageUri    Image URI
	 * @param view        View for image. Can be <b>null</b>.
	 * @param loadedImage Loaded bitmap.
	 */
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	/**
	 * Is called when image loading task was cancelled
	 *
	 * @param imageUri Image URI
	 * @param view     View for image. Can be <b>null</b>.
	 */
	public void onLoadingCancelled(String imageUri, View view);
}
