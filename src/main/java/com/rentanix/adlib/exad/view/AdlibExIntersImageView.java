/*
 * An ImageView for an interstitial ad that shows the ad's image only once loadImageData is called,
 * via the platform's image display call. Each time it is attached to a window, it sends a GET to
 * the ad's impression URL if one is set.
 */
package com.rentanix.adlib.exad.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.rentanix.adlib.ads.AdlibSmartAds;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.HttpUtil;

@SuppressLint("NewApi")
public class AdlibExIntersImageView extends ImageView {
	private AdlibSmartAds ads;
	
	public AdlibExIntersImageView(Context context, AdlibSmartAds aAds) {
		super(context);
		ads = aAds;
	}
	
	public void loadImageData(ImageLoadingListener listener) {
		
		if(ads!=null) {
			AdlibAdPlatform.getInstance().displayImage(ads.getImg(), this, listener);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
	    // Impression errors are swallowed so attaching always reaches super.onAttachedToWindow().
	    try {
	    	if(ads!=null) {
	    		if(ads.getImpression()!=null) {
	    			new HttpUtil().asyncExecute(ads.getImpression(), null, HttpUtil.Method.GET);
	    		}
	    	}
	    } catch(Exception e) {
	    	
	    }
	    super.onAttachedToWindow();
	}
}
