/*
 * Callback pair for a request's outcome: a numeric code on failure, a parsed JSONObject on
 * success.
 */
package com.rentanix.adlib.dynamicad;

import org.json.JSONObject;

/**
 * AdlibDyManager 의 요청 결과를 받는 리스너.
 * onError gets the result code (0 not ready, 100 SDK error, 200 no ad, 300 network, 400 data);
 * onAdsLoaded gets the reply's "data" object.
 */
public interface AdlibDyListener {

	public void onError(int errorCode);

	public void onAdsLoaded(JSONObject jsonData);
}
