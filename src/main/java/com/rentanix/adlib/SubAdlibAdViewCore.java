/*
 * Base layout for ad views that report ad events to a container through an Android Handler. A
 * container binds its handler with bindToAdlibContainer. A subclass implements query and, as its
 * ad progresses, calls queryAd, gotAd, failed or clicked. Each of these posts one Message whose
 * what is the event code. The lifecycle hooks have empty bodies for subclasses to fill, and the
 * loadInterstitial methods do nothing here.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * Base LinearLayout for ad views. It reports to the bound container handler with codes 1 (query),
 * 0 (got ad), -1 (failed) and 2 (clicked).
 */
public abstract class SubAdlibAdViewCore extends LinearLayout
{
	public static final int SIZE_BANNER = 1;
	public static final int SIZE_HALF = 2;

    /**
     * Null until bindToAdlibContainer runs and again after clearAdView; while null, every event
     * method returns without sending.
     */
    protected Handler mHandler;
    protected String mVAlign = "top";
    public boolean bAttached = false;
    
    public String mAdlibKey, mPlatformName;
    
    /**
     * Defaults to SIZE_BANNER unless the size constructor sets it, for example to SIZE_HALF.
     */
    public int bannerSize = SIZE_BANNER;

    public SubAdlibAdViewCore(Context context)
    {
    	this(context, null);
    }
    
    public SubAdlibAdViewCore(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    }
    
    /**
     * Passes no attributes to LinearLayout, so only the size comes from the caller.
     */
    public SubAdlibAdViewCore(Context context, int size)
    {
    	super(context,null);
    	bannerSize = size;
    }
    
    public void bindToAdlibContainer(Handler h)
    {
        mHandler = h;
    }
    
	abstract public void query();
	
	@Deprecated
	public void loadInterstitial(Context context, Handler h)
	{
		
    }
	
	public static void loadInterstitial(Context context, Handler h, String adlibkey)
	{
		
    }
	
	public static void loadInterstitial(Context context, AdlibManagerCore amc, Long expire, Handler h, String adlibKey)
	{
		
	}
    
    /**
     * After this, queryAd, gotAd, failed and clicked send nothing until a handler is bound again.
     */
    public void clearAdView()
    {
        mHandler = null;
    }
    
    public void queryAd()
    {
        // Message.obtain fills only what, with no obj, so the receiver can tell these events apart
        // by msg.what alone.
        if (mHandler != null)
            mHandler.sendMessage(
                Message.obtain(mHandler, 1));
    }
    
    public void gotAd()
    {
        if (mHandler != null)
            mHandler.sendMessage(
                Message.obtain(mHandler, 0));
    }
    
    public void failed()
    {
        if (mHandler != null)
            mHandler.sendMessage(
                Message.obtain(mHandler, -1));
    }
    
    public void clicked()
    {
        if (mHandler != null)
            mHandler.sendMessage(
                Message.obtain(mHandler, 2));
    }

    public void onCreate()
    {
    }

    public void onResume()
    {
    }

    public void onDestroy()
    {
    }

    public void onPause()
    {
    }
    
    public void setVAlign(String align) 
    {
    	// The value is stored before the checks, and align must be non-null because equals is
    	// called on it.
    	mVAlign = align;
    	
    	// Only "bottom" and "center" change gravity. Any other value, including "top", keeps the
    	// current gravity.
    	if (mVAlign.equals("bottom"))
    		setGravity(Gravity.BOTTOM);
    	else if (mVAlign.equals("center"))
    		setGravity(Gravity.CENTER_VERTICAL);
    }
    
    public void setAdlibKey(String key) 
    {
    	mAdlibKey = key;
    }
    
    public String getAdlibKey()
    {
    	return mAdlibKey;
    }
    
    public void setPlatformName(String name) 
    {
    	mPlatformName = name;
    }
    
    public String getPlatformName()
    {
    	return mPlatformName;
    }
}
