package com.rentanix.adlib.unity;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rentanix.adlib.AdlibRewardIconView;

/**
 * Same placement logic as the dp handler, except x and y are applied as raw pixel margins without
 * conversion.
 */
class AdlibPlugin$11$1 extends Handler {
    final  AdlibPlugin$11 owner;
    private final  AdlibPlugin plugin;
    private final String align;
    private final int x;
    private final int y;

    AdlibPlugin$11$1(AdlibPlugin$11 owner,  AdlibPlugin plugin, String align, int x, int y) {
        this.owner = owner;
        this.plugin = plugin;
        this.align = align;
        this.x = x;
        this.y = y;
    }
	@Override
	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 1:

				plugin.iconView = (AdlibRewardIconView) msg.obj;

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( plugin.iconView.getWidthSize(), plugin.iconView.getHeightSize());
				if ( align.equals("RIGHT_TOP") ) {
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
					params.rightMargin = x;
					params.topMargin = y;
				} else if ( align.equals("LEFT_BOTTOM") ) {
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
					params.leftMargin = x;
					params.bottomMargin = y;
				} else if ( align.equals("RIGHT_BOTTOM") ){
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
					params.rightMargin = x;
					params.bottomMargin = y;
				} else {
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
					params.leftMargin = x;
					params.topMargin = y;
				}

				// One container is created on first use and reused afterwards. HideRewardLink only
				// empties it.
				if ( plugin.iconBack == null ) {
					plugin.iconBack = new RelativeLayout(plugin.activity);
					plugin.activity.addContentView(plugin.iconBack, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}

				plugin.iconBack.addView(plugin.iconView, params);
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}
}
