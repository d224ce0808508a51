/*
 * Shows a server-chosen banner ad inside a WebView. queryAds reads targeting values from the
 * "adlibr" preferences and posts them, with the installer id, to the query endpoint through
 * AdlibHttpConnection. It also arms a 5-second repeating timer that queries again until an answer
 * arrives. parse reads the JSON reply: on "Y" it stops the timer and passes the returned url to
 * loadAds, which sets up the WebView and posts the same values plus the screen size there. The
 * timer, the attach state and the config strings are shared across these calls, and setListener
 * must come before queryAds.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdViewAdlib extends WebView {
	/**
	 * Called from parse and from the page-finished callback with no null check, so it has to be
	 * set before a reply can arrive.
	 */
	AdViewAdlibListener listener;
	
	public void setListener(AdViewAdlibListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Static and not final, and queryAds reads it on every call, so changing it redirects all
	 * later queries from every instance.
	 */
	protected static String URL_QUERY = "http://ad.adlibr.com/adq.adl";


	public AdViewAdlib(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle);
	}

	public AdViewAdlib(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdViewAdlib(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdViewAdlib(Context context) {
		super(context);
	}
	
	private class MocoWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			String key="adlib://";
			
			// "adlib://" links are opened as http:// links in the browser
			if(url.indexOf(key) == 0){
				String xurl="";
				xurl = url.substring(key.length());
				xurl = "http://" + xurl;
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(xurl));
				getContext().startActivity(browserIntent);
				return true;
			}
			
			return true;
		}	
	}
	
	public class AndroidBridge {

		/**
		 * Bound to the looper of the thread that builds the bridge, so callAndroid's work runs
		 * there rather than on the thread the page script calls in on.
		 */
		private final Handler handler = new Handler();
		public void callAndroid(final String arg) { 
				handler.post(new Runnable() {
					public void run() {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
						getContext().startActivity(browserIntent);
					}
				});
		}
	}
	
	Timer timer;
	protected String sex="";	
	protected String age="";	
	protected String lat="";	
	protected String lon="";	
	protected String key="";
	
	/**
	 * Overwrites every targeting field on each call, and a missing key becomes "", so values
	 * changed in the preferences take effect on the next query.
	 */
	private void getConfig(){
		SharedPreferences mPref = getContext().getSharedPreferences("adlibr", Context.MODE_PRIVATE);
		key = mPref.getString("api", "");
		age = mPref.getString("age", "");
		sex = mPref.getString("sex", "");
		lat = mPref.getString("lat", "");
		lon = mPref.getString("lon", "");
	}
	
	/**
	 * Each call re-reads the preferences, restarts the poll timer and sends one asynchronous
	 * request whose reply goes to parse.
	 */
	public void queryAds() {
		String url = URL_QUERY;
		
		getConfig();

		 List<NameValuePair> nvps = new ArrayList <NameValuePair>();
		 
		 String sid = InstallerID.id(getContext());
		 nvps.add(new BasicNameValuePair("sid", sid));
		 nvps.add(new BasicNameValuePair("key", key));
		 nvps.add(new BasicNameValuePair("sex", sex));
		 nvps.add(new BasicNameValuePair("age", age));
		 nvps.add(new BasicNameValuePair("lat", lat));
		 nvps.add(new BasicNameValuePair("lon", lon));

		 UrlEncodedFormEntity e=null;
		try {
			e = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
		} catch (Exception ex) {
			// Returning here comes before loadAgain, so no timer is armed and polling stops until
			// queryAds is called again.
			return;
		}
		
		
		// Only DID_SUCCEED is handled, and other message codes are dropped; in that case the timer
		// armed below keeps polling.
		Handler oHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case AdlibHttpConnection.DID_SUCCEED:
					String ret = (String) message.obj;
					parse(ret);
					break;
				}
			}
		};
		
		//여기 타이머를 둔다.
		loadAgain();
		AdlibHttpConnection aConn= new AdlibHttpConnection(oHandler);
		aConn.post(url,e);
		
		
	}
	
	/**
	 * Cancels any earlier timer first so that only one poll loop runs per view; the tick hops from
	 * the Timer thread to this handler's thread before queryAds runs.
	 */
	protected void loadAgain() {
		Handler oHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// a tick sent just before the view left the screen is dropped
				if(!bDetached) queryAds();
			}
		};
		
		if(timer!=null) {
			timer.cancel();
			timer = null;
		}
		
		timer = new Timer();
		// First tick after 5000 ms, then every 5000 ms until cancelled.
		timer.schedule(new AdLoadWorkTask(oHandler), 5L * 1000, 5L * 1000);
	}
	
	/**
	 * Set while the view is off the window and read by the tick handler, so a tick that is already
	 * queued does nothing after detach.
	 */
	private boolean bDetached = false;

	// Polling stops while the view is off the screen and starts again when it is back.
	@Override
	protected void onDetachedFromWindow() {
		bDetached = true;
		if(timer!=null) timer.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// timer is null once an ad has arrived
		if(bDetached && timer!=null) loadAgain();
		bDetached = false;
	}
	
	private class AdLoadWorkTask extends TimerTask {

	    protected Handler handler;

	    public AdLoadWorkTask(Handler handler) {
	        this.handler = handler;
	    }

	    @Override
	    public void run() {
	        // The what value 0 is ignored by the receiving handler; the message only serves as a
	        // wake-up.
	        Message message = Message.obtain(handler, 0, 0);
	        handler.sendMessage(message);
	    }
	}
	

	/**
	 * Any reply other than "Y" calls gotAdsFailed and leaves the timer running, so another query
	 * follows in 5 s. Bad JSON or a missing key is only printed, and polling continues.
	 */
	protected void parse(String json) {
		JSONObject oJson;
		try {
			oJson = new JSONObject(json);
			String ret= oJson.get("ret").toString();
			if(ret.equals("Y")) {
				
				//do clear 
				if(timer!=null) {
					// Once the timer is set to null, onAttachedToWindow no longer restarts
					// polling, so an ad that has loaded stays in place.
					timer.cancel();
					timer = null;
				}
				
				String url = oJson.get("url").toString();
				loadAds(url);
			} else {
				listener.gotAdsFailed();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Rounds to the nearest pixel, for example 50 dp at density 1.5 gives 0.5 + 75 = 75.5, which
     * truncates to 75; at density 3 it gives 150.
     */
    protected int dpToPx(int dp)
    {
        float f = getResources().getDisplayMetrics().density;
        return (int)(0.5F + (float)dp * f);
    }
    
    /**
     * Makes gotAds fire only once per view, even when later pages or later loadAds calls finish.
     */
    private boolean bInited = false;
    /**
     * Uses the targeting fields left by the last getConfig, so a value read by queryAds is what
     * this request sends.
     */
    public void loadAds(final String url){
		setVerticalScrollBarEnabled(false);
	    setHorizontalScrollBarEnabled(false);
		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // swallow move events so the ad cannot be scrolled
        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();    
	    
	    getSettings().setLoadWithOverviewMode(true);
	    getSettings().setUseWideViewPort(true);
	    
	    getSettings().setJavaScriptEnabled(true);
	    // Before API 17 the page's script reaches every public method of a bridge, getClass()
	    // included, so the bridge is only added from API 17 on.
	    if(android.os.Build.VERSION.SDK_INT >= 17) addJavascriptInterface(new AndroidBridge(), "gotoAds");
	    
		String sid = InstallerID.id(getContext());
		
		// Values are joined without any encoding, for example "sid=…&key=…&…&w=1080&h=150" on a
		// 1080-pixel-wide screen at density 3.
		String postData = "sid="+sid;
		postData += "&";
		postData += "key="+key;
		postData += "&";
		postData += "sex="+sex;
		postData += "&";
		postData += "age="+age;
		postData += "&";
		postData += "lat="+lat;
		postData += "&";
		postData += "lon="+lon;
		postData += "&w="+metrics.widthPixels+"&h="+dpToPx(50);
		   
		setWebViewClient(new WebViewClient() {
		      public void onPageFinished(WebView webView, String sUrl) {
		    	  if(bInited) {
		    		  return;
		    	  }
		    	  bInited = true;
		    	  listener.gotAds();
		      }
		});

		
	    postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));

	}


}
