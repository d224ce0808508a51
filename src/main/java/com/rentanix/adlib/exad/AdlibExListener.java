/*
 * Callback pair for a request's outcome: a numeric code on failure, a parsed JSONObject on
 * success.
 */
package com.rentanix.adlib.exad;

import org.json.JSONObject;

/**
 * AdlibExManager 의 요청 결과를 받는 리스너.
 * onError gets the result code (0 not ready, 100 SDK error, 200 no ad, 201 held back by the
 * back-off cache, 300 network, 400 data); onAdsLoaded gets the reply's "data" object.
 */
public interface AdlibExListener {

	public void onError(int errorCode);

	public void onAdsLoaded(JSONObject jsonData);
}
