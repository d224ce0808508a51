/*
 * Lets script running in a WebView open links in the app. Each script-facing method hands its work
 * to a Handler, so the intent is started on the Handler's thread, not on the thread that called
 * the method. The link is then opened either with an ACTION_VIEW intent or in
 * AdlibWebBrowserActivity. Failures are swallowed, so script never learns whether a link opened.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;

public class AdlibAndroidBridge {

    /**
     * No looper is passed, so the Handler posts to the looper of the thread that constructs the
     * bridge.
     */
    private final Handler handler = new Handler();
	
    Context context;
    public AdlibAndroidBridge(Context c) {
        context = c;
    }
	
    @JavascriptInterface
    public void callAndroid(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    // Any exception from starting the activity, such as no app being able to
                    // handle the URI, is dropped silently.
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }
	
    @JavascriptInterface
    public void go(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
    }

    // Requests loaderUrl first, then opens url in the in-app browser ("www") or through ACTION_VIEW
    @JavascriptInterface
    public void go2(final String loaderUrl, final String url, final String type) {
        handler.post(new Runnable() {
            @Override
            public void run() {	
                // A null or empty loaderUrl skips the request and only opens the link.
                if(loaderUrl != null && !loaderUrl.equals("")) {
                    // Both callbacks are empty, so the loader's result and any error are ignored.
                    UrlListener listener = new UrlListener() {
                        @Override
                        public void onClickResult(String result, boolean valid) {
                        }

                        @Override
                        public void onClickResultError(String error) {
                        }
                    };
                    // Nothing waits for this load, so the link below opens whatever the request
                    // returns.
                    new UrlLoader(listener).load(loaderUrl, null);
                }

                // Only the exact string "www" picks the in-app browser; any other value goes to
                // ACTION_VIEW.
                if(type.equals("www")) {
                    Bundle b = new Bundle();
                    b.putString("url", url);
                    // The browser activity receives the url and a fixed type of 1 as extras.
                    b.putInt("type", 1);
                    Intent intent = new Intent(context, AdlibWebBrowserActivity.class);
                    intent.putExtras(b);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }
}
