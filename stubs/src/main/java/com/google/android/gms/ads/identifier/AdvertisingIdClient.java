/*
 * Stand-in for Google Play services' advertising-ID client
 * (com.google.android.gms:play-services-ads-identifier, an Android library that asks the Play
 * services app for the id). It has only the members the SDK calls (AdlibUDID). It answers "no
 * id" (an IOException, as the real client does when it cannot reach Play services) unless a
 * test sets an id with setAdvertisingId. Compiled for tests and runs, left out of the SDK jar.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

	private static volatile String advertisingId = null;
	private static volatile boolean limitAdTracking = false;

	/**
	 * Sets the id the next calls answer; null goes back to "no id".
	 */
	public static void setAdvertisingId(String id, boolean limitAdTrackingEnabled) {
		advertisingId = id;
		limitAdTracking = limitAdTrackingEnabled;
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		String id = advertisingId;
		if (id == null) {
			throw new IOException("no advertising id");
		}
		return new Info(id, limitAdTracking);
	}

	public static final class Info {
		private final String id;
		private final boolean limitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}
