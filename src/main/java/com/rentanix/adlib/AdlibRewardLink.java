/*
 * Deprecated singleton exposing reward-link calls; getInstance is synchronized, so concurrent
 * first calls cannot create two instances.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;

@Deprecated
public class AdlibRewardLink {

	private static AdlibRewardLink instance = null;

	@Deprecated
	public static synchronized AdlibRewardLink getInstance()
	{
		// The instance is created on the first call and then kept for the process.
		if (instance == null) {
			instance = new AdlibRewardLink();
		}
		return instance;
	}

	@Deprecated
	public void rewardLink(Context con, String slotID, int width, int height, int density){
	
	}
	
	@Deprecated
	public void getRewardLinkInfo(Context con, String slotID, Handler h){

	}

	@Deprecated
	public void showRewardLink(Context con, String slotID){
	
	}

	@Deprecated
	public void pauseRewardLink(Context con){
	
	}
}
