package com.rentanix.adlib.unity;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rentanix.adlib.AdlibRewardIconView;

/**
 * Places a received reward icon on screen, converting the x and y offsets from dp to pixels.
 */
class AdlibPlugin$10$1 extends Handler {
    final  AdlibPlugin$10 owner;
    private final  AdlibPlugin plugin;
    private final String align;
    private final int x;
    private final int y;

    AdlibPlugin$10$1(AdlibPlugin$10 owner,  AdlibPlugin plugin, String align, int x, int y) {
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

				// Only code 1 carries an icon view. A failed cast or null align is swallowed by
				// the catch below.
				plugin.iconView = (AdlibRewardIconView) msg.obj;

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( plugin.iconView.getWidthSize(), plugin.iconView.getHeightSize());
				if ( align.equals("RIGHT_TOP") ) {
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
					params.rightMargin = AdlibPlugin.dpToPx(x);
					params.topMargin = AdlibPlugin.dpToPx(y);
				} else if ( align.equals("LEFT_BOTTOM") ) {
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
					params.leftMargin = AdlibPlugin.dpToPx(x);
					params.bottomMargin = AdlibPlugin.dpToPx(y);
				} else if ( align.equals("RIGHT_BOTTOM") ){
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
					params.rightMargin = AdlibPlugin.dpToPx(x);
					params.bottomMargin = AdlibPlugin.dpToPx(y);
				} else {
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
					params.leftMargin = AdlibPlugin.dpToPx(x);
					params.topMargin = AdlibPlugin.dpToPx(y);
				}

				// The full-screen icon container is created once and then reused, so repeated
				// icons do not stack extra layers.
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
