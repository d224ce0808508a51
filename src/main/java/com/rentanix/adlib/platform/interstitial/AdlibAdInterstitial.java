/*
 * Declares the steps each interstitial requester implements: setup, querying, per-index requests,
 * moving to the next entry, and reporting success or failure.
 */
package com.rentanix.adlib.platform.interstitial;

public abstract class AdlibAdInterstitial {
	
	public abstract void init();
	public abstract void query();
	public abstract void requestAD(int adIdx);
	public abstract void showNextAdlibPlatform();
	public abstract void destroy();
	public abstract void gotAd(Object data);
	public abstract void failedAD();
}
