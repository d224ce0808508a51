/*
 * Keeps one lazily created shared instance. Its one method asks Play services' AdvertisingIdClient
 * for the device's advertising id and turns every failure or opt-out into null, logged and never
 * thrown.
 */
package com.rentanix.adlib;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.rentanix.adlib.util.LogUtil;

/**
 * Reads the device's advertising id from Google Play services.
 */
public class AdlibUDID {

	private static AdlibUDID instance = null;

	public static AdlibUDID getInstance() {
		if (instance == null) {
			instance = new AdlibUDID();
		}
		return instance;
	}

	/**
	 * Blocks while Play services answers, so it must run off the main thread. Returns null when
	 * there is no advertising id (Play services missing or failing) or the user limited ad
	 * tracking; the caller then uses AdlibUUID instead.
	 */
	public String generateSyncGAID(Context context) {
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			// An opt-out also returns null, so callers cannot tell it apart from a missing
			// service.
			if (info == null || info.isLimitAdTrackingEnabled()) {
				return null;
			}
			return info.getId();
		} catch (Exception e) {
			// Logged at private level only; the caller sees just the null.
			LogUtil.getInstance().privateLog(getClass(), "no advertising id : " + e.toString());
			return null;
		}
	}
}
