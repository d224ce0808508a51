/*
 * Deprecated image view whose two size getters always return 0, whatever size the view is actually
 * measured at.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.widget.ImageView;

@Deprecated
public class AdlibRewardIconView extends ImageView {

	@Deprecated
	public AdlibRewardIconView(Context context) {
		super(context);
	}

	@Deprecated
	public int getWidthSize(){
		return 0;
	}

	@Deprecated
	public int getHeightSize(){
		return 0;
	}
}
