package com.rentanix.adlib.auil.cache.disc;

import android.graphics.Bitmap;

import com.rentanix.adlib.auil.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Interface disk cache for images
 *
 */
public interface DiskCache {
	/** Returns root directory of disk cache */
	File getDirectory();

	/**
	 * Returns file of cached image
	 * <b>NOTE:</b> This method must be called only from
	 * non-UI thread
	 */
	File get(String imageUri);

	/**
	 * Saves image stream in disk cache.
	 * Incoming image stream shouldn't be closed in this method.
	 * <b>NOTE:</b> This method have to be called only from non-UI thread
	 */
	boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException;

	/**
	 * Saves image bitmap in disk cache.
	 * <b>NOTE:</b> This method have to be called only from non-UI thread
	 */
	boolean save(String imageUri, Bitmap bitmap) throws IOException;

	/** Removes image from disk cache
	 * <b>NOTE:</b> This method have to be called only from non-UI thread
	 */
	boolean remove(String imageUri);

	/**
	 * Closes disk cache, releases resources
	 * relevant to it (e.g. opened streams or files)
	 * <b>NOTE:</b> This method have to be called only from non-UI thread
	 */
	void close();

	/**
	 * Clear disk cache
	 * <b>NOTE:</b> This method have to be called only from non-UI thread
	 */
	void clear();
}
