/*
 * A single callback: onLoded receives the reply body as one string.
 */
package com.rentanix.adlib;

/**
 * Receives the reply body of a URL requested by UrlLoader.
 */
public interface LoaderListener {
	void onLoded(String json);
}
