package com.rentanix.adlib.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class LogUtil {

	private static LogUtil instance = null;
	
	private String tagName = "ADLIB_SDK";
	
	private static boolean isDebug = false;
	
	public static LogUtil getInstance() {
        if (instance == null) 
        	instance = new LogUtil();
        
        return instance;
	}
	
	public boolean getDebug() {
		return isDebug;
	}
	
	public void setDebug(Context ctx) {
		int mStatus = 0;
		try {
			mStatus = Settings.Secure.getInt(
				    ctx.getContentResolver(),
				    "anr_show_background",
				    0);
			
			if (mStatus > 0) {
				isDebug = true;
			}
		} catch( Exception e ) {}
	}
	
	public void privateInfoLog(Class<?> c, String msg) {
		if (isDebug) {
        	if ( c == null)
        		return;
        	try {
                Log.i(tagName+"<" + c.getName() + ">",""+msg);
            } catch ( Exception e ) {
                Log.e(tagName,"error : "+e.getMessage());
            }
        }
	}
	
	public void privateLog(Class<?> c, String msg) {
		if (isDebug) {
        	if ( c == null)
        		return;
        	try {
                Log.d(tagName+"<" + c.getName() + ">",""+msg);
            } catch ( Exception e ) {
                Log.e(tagName,"error : "+e.getMessage());
            }
        }
	}
	
	public void privateErrorLog(Class<?> c, String msg) {
		if (isDebug) {
        	if ( c == null)
        		return;
        	try {
                Log.e(tagName+"<" + c.getName() + ">",""+msg);
            } catch ( Exception e ) {
                Log.e(tagName,"error : "+e.getMessage());
            }
        }
	}
	
	public void privateErrorLog(Class<?> c, Exception e1) {
		if (isDebug) {
        	if ( c == null)
        		return;
        	try {
                Log.e(tagName+"<" + c.getName() + ">","e:"+e1.toString()+", msg:"+e1.getMessage());
            } catch ( Exception e ) {
                Log.e(tagName,"error : "+e.getMessage());
            }
        }
	}
	
	public void printError(Class<?> c, String msg) {
		if (isDebug) {
        	if ( c == null)
        		return;
        	try {
                Log.e(tagName+"<" + c.getName() + ">",""+msg);
            } catch ( Exception e ) {
                Log.e(tagName,"error : "+e.getMessage());
            }
        }
	}
	
	public void printError(Class<?> c, Exception e1) {
		if (isDebug) {
        	if ( c == null)
        		return;
        	try {
                Log.e(tagName+"<" + c.getName() + ">","e:"+e1.toString()+", msg:"+e1.getMessage());
            } catch ( Exception e ) {
                Log.e(tagName,"error : "+e.getMessage());
            }
        }
	}
}
