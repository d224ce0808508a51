package com.rentanix.adlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.FrameLayout;

import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.util.LogUtil;

import java.io.InputStream;

/**
 * AdlibAdViewContainer 의 자리 표시 뷰. It fills the container until the first ad fades it out.
 * With useHouseBanner it shows the banner background tile (the house banner look); without it,
 * it stays empty. The tile is read straight from the assets, because the container is usually
 * inflated before the manager has set up the image loader.
 */
public class SubAdlibAdViewMain extends FrameLayout {

	@SuppressWarnings("deprecation")
	public SubAdlibAdViewMain(Context context, boolean useHouseBanner) {
		super(context);
		// Without the house banner the view stays an empty FrameLayout.
		if (!useHouseBanner) return;
		try {
			InputStream is = context.getAssets().open(AdlibAdConstans.BANNER_BG_IMG.replace("assets://", ""));
			Bitmap tile = BitmapFactory.decodeStream(is);
			is.close();
			BitmapDrawable drawable = new BitmapDrawable(getResources(), tile);
			drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			// setBackground exists only from API 16; older versions use the deprecated
			// setBackgroundDrawable, which is why the constructor suppresses deprecation warnings.
			if (Build.VERSION.SDK_INT < 16) {
				setBackgroundDrawable(drawable);
			} else {
				setBackground(drawable);
			}
		} catch (Exception e) {
			LogUtil.getInstance().privateErrorLog(getClass(), e);
		}
	}
}
