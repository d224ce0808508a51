/*
 * Downloads a URL into a file on a background thread, copying in 1 KB chunks. When done it posts
 * DIALOG_LOADING_SUCCESS or DIALOG_LOADING_FAILED to the optional handler.
 */
package com.rentanix.adlib.util;

import android.os.Handler;

import com.rentanix.adlib.platform.AdlibAdConstans;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtil {

	/**
	 * Holds the last worker thread, which is reused only while it has not been started.
	 */
	private Thread thread = null;

	public DownloadUtil() {

	}

	public void downloadDialog(final String url, final String path, final Handler h) {

		LogUtil.getInstance().privateLog(this.getClass(), "downloadDialog - url : "+url+", path : "+path);

		// A Thread can start only once, so a new one is made unless the stored thread is still
		// NEW; a running or finished thread is replaced, which lets two downloads run at the same
		// time.
		if (thread==null || thread.getState()!=Thread.State.NEW) {
			thread = new Thread(new Runnable() {
				@Override
				public void run() {

					InputStream is = null;
					File file = null;
					FileOutputStream os = null;

					try {
						URL fileUrl = new URL(url);
						URLConnection urlConnection = fileUrl.openConnection();
						urlConnection.setConnectTimeout(AdlibAdConstans.RESOURCE_CONNECTION_TIMEOUT);
						urlConnection.setReadTimeout(AdlibAdConstans.RESOURCE_READ_TIMEOUT);
						is = urlConnection.getInputStream();

						if (is==null)
							throw new RuntimeException("imputStream is null");

						file = new File(path);
						// createNewFile does nothing if the file already exists, and
						// FileOutputStream then truncates it, so an existing file is overwritten.
						file.createNewFile();

						os = new FileOutputStream(file);

						final byte[] buf = new byte[1024];
						int count = 0;

						while ((count = is.read(buf)) != -1) {
							os.write(buf, 0, count);
						}

						if (h!=null)
							h.sendEmptyMessage(AdlibAdConstans.DIALOG_LOADING_SUCCESS);

					} catch (Exception e) {
						// Any failure, such as a bad URL, a timeout or an I/O error during the
						// copy, leaves whatever part of the file was already written and reports
						// failure.
						LogUtil.getInstance().privateErrorLog(this.getClass(), e);
						if (h!=null)
							h.sendEmptyMessage(AdlibAdConstans.DIALOG_LOADING_FAILED);
					} finally {
						try { if (is!=null) is.close(); } catch (Exception e) {}
						try { if (os!=null) os.close(); } catch (Exception e) {}
					}
				}
			});
		}

		thread.start();
	}
}
