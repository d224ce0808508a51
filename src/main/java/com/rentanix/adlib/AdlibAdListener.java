/*
 * Two callbacks for an image ad load: one when an ad arrived, one when none did.
 */
package com.rentanix.adlib;

/**
 * AdlibImageAdView 의 광고 수신 결과를 받는 리스너.
 */
public interface AdlibAdListener {

	public void onReceiveAd();

	public void onFailedToReceiveAd();
}
