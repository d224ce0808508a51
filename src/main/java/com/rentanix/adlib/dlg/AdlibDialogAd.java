/*
 * Shows an exit-confirmation dialog that can carry an interstitial exchange ad above its message.
 * The whole view tree is built once in init from the constructors; colors and texts are applied by
 * setLayout, which runs from onCreate. Callers are expected to call setData before show so that a
 * validated ad exists. show then picks the layout from connectivity and orientation. dismiss tears
 * the ad down again, so each show that should display an ad needs a fresh setData call.
 */
package com.rentanix.adlib.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public class AdlibDialogAd extends Dialog {

	private Context mContext;
	private LinearLayout mBackground;
	private LinearLayout mDialog;
	private LinearLayout mAdView;
	private TextView mContentView;
	private View mLine;
	private View mLine2;
	private View mDivider;
	private Button mLeftButton;
	private Button mRightButton;
	private AdlibDialogAdListener mListener;

	/**
	 * Holds the ad view set by setData; it stays null when no valid ad exists, and show then
	 * treats the dialog as plain.
	 */
	private AdlibAdInterstitialExchange intersView = null;

	private String mContent = "Really want to Exit?";
	private String mLeft = "Cancel";
	private String mRight = "Confirm";
	private int backgroundColor = 0xFFFFFFFF;
	private int backgroundColor_c = 0xFFA8A8A8;
	private int textColor = 0xFF404040;
	private int textColor_c = 0xFF404040;
	private int lineColor = 0xFFDFDFDF;
	/**
	 * Checked in order pressed, selected, then the empty set as the fallback; the colors array
	 * built in setLayout must keep the same order.
	 */
	int[][] states = new int[][] { { android.R.attr.state_pressed }, { android.R.attr.state_selected }, {} };

	public AdlibDialogAd(Context context) {
		super(context, android.R.style.Theme_Translucent);
		mContext = context;
		init(context);// Do not overwrite any method
	}

	public AdlibDialogAd(Context context, int style) {
		super(context, style);
		mContext = context;
		init(context);// Do not overwrite any method
	}

	/**
	 * With no listener, the right button finishes mContext as an Activity, so the context must
	 * then be an Activity.
	 */
	public void setAdlibDialogAdListener(AdlibDialogAdListener listener) {
		mListener = listener;
	}

	public void setContentText(String text) {
		mContent = text;
	}

	public void setButtonText(String left, String right) {
		mLeft = left;
		mRight = right;
	}

	/**
	 * These setters only store values; setLayout reads them from onCreate, so they must be called
	 * before the dialog is first shown.
	 */
	public void setBackgroundColor(int def, int click) {
		backgroundColor = def;
		backgroundColor_c = click;
	}

	public void setTextColor(int def, int click) {
		textColor = def;
		textColor_c = click;
	}

	public void setLineColor(int color) {
		lineColor = color;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh LayoutParams replaces the window attributes, keeping only a light 0.1 dim behind
		// the dialog.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = .1f;
		getWindow().setAttributes(lpWindow);
		setLayout();
		setContentView(mBackground);
	}

	@Override
	public void show() {

		Configuration config = getContext().getResources().getConfiguration();
		
		// When offline, the ad is never attached and the dialog keeps a fixed 250 dp width,
		// whatever the orientation.
		if(!AdlibAdPlatform.getInstance().isOnline(mContext))
		{
			mDialog.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(250), LayoutParams.WRAP_CONTENT));
			mLine2.setVisibility(View.GONE);
		}
		else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

			// Only in portrait does an ad appear; the dialog then wraps the ad's width instead of
			// using the fixed 250 dp.
			if(intersView != null)
			{
				mDialog.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			else
			{
				mDialog.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(250), LayoutParams.WRAP_CONTENT));
			}
			
			if (intersView != null)
			{
				// The message padding shrinks from 20 dp to 8 dp to leave room for the ad;
				// resetIntersView restores 20 dp.
				mContentView.setPadding(0, dpToPx(8), 0, dpToPx(8));
				mAdView.addView(intersView);

				intersView.initDialogLayout(60, 120);
				intersView.refreshLayout();

				// Clicking the ad closes the dialog, which in turn destroys the ad through
				// dismiss.
				intersView.setAdClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AdlibDialogAd.this.dismiss();
					}
				});

				mLine2.setVisibility(View.VISIBLE);
			} else {
				mLine2.setVisibility(View.GONE);
			}
		} else {
			mDialog.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(250), LayoutParams.WRAP_CONTENT));
			mLine2.setVisibility(View.GONE);
		}


		super.show();
	}

	@Override
	public void dismiss() {
		// The ad is released on every dismissal, including button and ad clicks, so a later show
		// needs a new setData call.
		super.dismiss();
		resetIntersView();
	}

	/**
	 * Builds the tree top to bottom: ad area, the separator below the ad, message, line, then the
	 * button row.
	 */
	private void init(Context context) {
		mBackground = new LinearLayout(context);
		mBackground.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mBackground.setBackgroundColor(0xD8000000);
		mBackground.setGravity(Gravity.CENTER);

		mDialog = new LinearLayout(context);
		mDialog.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mDialog.setOrientation(LinearLayout.VERTICAL);

		mAdView = new LinearLayout(context);
		mAdView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mContentView = new TextView(context);
		mContentView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mContentView.setPadding(0, dpToPx(20), 0, dpToPx(20));
		mContentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		mContentView.setGravity(Gravity.CENTER);

		mLine = new View(context);
		mLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dpToPx(1)));

		mLine2 = new View(context);
		mLine2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dpToPx(1)));

		LinearLayout btLayout = new LinearLayout(context);
		btLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dpToPx(40)));
		btLayout.setOrientation(LinearLayout.HORIZONTAL);

		mLeftButton = new Button(context);
		// Zero width with weight 1 on both buttons splits the row evenly, while the divider
		// between them has weight 0 and a fixed 1 dp width.
		mLeftButton.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT,1));
		mLeftButton.setTextSize(15);
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdlibDialogAd.this.dismiss();
				if (mListener != null)
					mListener.onLeftClicked();
			}
		});

		mDivider = new CustomView(context);
		mDivider.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(1), LayoutParams.FILL_PARENT, 0));

		mRightButton = new Button(context);
		mRightButton.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT,1));
		mRightButton.setTextSize(15);
		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the callback runs, so a listener sees it already
				// closed.
				AdlibDialogAd.this.dismiss();
				if (mListener != null)
					mListener.onRightClicked();
				else
					((Activity) mContext).finish();
			}
		});

		btLayout.addView(mLeftButton);
		btLayout.addView(mDivider);
		btLayout.addView(mRightButton);

		mDialog.addView(mAdView);
		mDialog.addView(mLine2);
		mDialog.addView(mContentView);
		mDialog.addView(mLine);
		mDialog.addView(btLayout);
		mBackground.addView(mDialog);
	}

	private void setLayout() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			mDialog.setBackgroundDrawable(Sd(backgroundColor));
		else
			mDialog.setBackground(Sd(backgroundColor));

		mContentView.setTextColor(textColor);

		mLine.setBackgroundColor(lineColor);
		mLine2.setBackgroundColor(lineColor);

		// Matches states: pressed and selected use the click text color, and any other state uses
		// the default one.
		int[] colors = new int[] { textColor_c, textColor_c, textColor };
		ColorStateList buttonColor = new ColorStateList(states, colors);

		mLeftButton.setTextColor(buttonColor);

		// Pressed and selected get the click background; the empty state set comes last so it only
		// applies when neither matches.
		StateListDrawable leftDrawable = new StateListDrawable();
		leftDrawable.addState(new int[] { android.R.attr.state_pressed }, SdLeftBottom(backgroundColor_c));
		leftDrawable.addState(new int[] { android.R.attr.state_selected }, SdLeftBottom(backgroundColor_c));
		leftDrawable.addState(new int[] {}, SdLeftBottom(backgroundColor));

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			mLeftButton.setBackgroundDrawable(leftDrawable);
		else
			mLeftButton.setBackground(leftDrawable);

		mDivider.setBackgroundColor(lineColor);

		mRightButton.setTextColor(buttonColor);

		StateListDrawable rightDrawable = new StateListDrawable();
		rightDrawable.addState(new int[] { android.R.attr.state_pressed }, SdRightBottom(backgroundColor_c));
		rightDrawable.addState(new int[] { android.R.attr.state_selected }, SdRightBottom(backgroundColor_c));
		rightDrawable.addState(new int[] {}, SdRightBottom(backgroundColor));

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			mRightButton.setBackgroundDrawable(rightDrawable);
		else
			mRightButton.setBackground(rightDrawable);

	    mContentView.setText(mContent);    
	    mLeftButton.setText(mLeft);    
	    mRightButton.setText(mRight); 
	}

	
	/**
	 * Returns the dialog to its plain layout and destroys any current ad; setData, dismiss and
	 * show all rely on this to start over cleanly.
	 */
	private void resetIntersView() {
		mDialog.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(250), LayoutParams.WRAP_CONTENT));
		mContentView.setPadding(0, dpToPx(20), 0, dpToPx(20));
		mAdView.removeAllViews();

		if (intersView != null) {
			intersView.destroyAll();
			intersView = null;
		}
		mLine2.setVisibility(View.GONE);
	}
	
	/**
	 * Scales by screen density and truncates, for example 250 dp at density 2.0 gives 500 px and
	 * 1.5 dp-derived fractions are dropped.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
	}

	/**
	 * Rounds all four corners by 7 dp; the eight values are x/y radius pairs for top-left,
	 * top-right, bottom-right and bottom-left.
	 */
	public ShapeDrawable Sd(int color) { //dialog shape drawable
		
		int rad = dpToPx(7);
		
		float[] outerR = new float[] { rad, rad, rad, rad, rad, rad, rad, rad }; // 8 element
		
		ShapeDrawable mDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		mDrawable.getPaint().setColor(color);
		return mDrawable;
	}

	/**
	 * Only the last pair, bottom-left, is rounded, so the left button's background follows the
	 * dialog's lower-left corner.
	 */
	public ShapeDrawable SdLeftBottom(int color) {
		
		int rad = dpToPx(7);
		
		float[] outerR = new float[] { 0, 0, 0, 0, 0, 0, rad, rad }; // 8 element

		ShapeDrawable mDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));

		mDrawable.getPaint().setColor(color);

		return mDrawable;
	}

	/**
	 * Only the third pair, bottom-right, is rounded, matching the dialog's lower-right corner for
	 * the right button.
	 */
	public ShapeDrawable SdRightBottom(int color) {
		
		int rad = dpToPx(7);
		
		float[] outerR = new float[] { 0, 0, 0, 0, rad, rad, 0, 0 }; // 8 element

		ShapeDrawable mDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));

		mDrawable.getPaint().setColor(color);

		return mDrawable;
	}
	
	/**
	 * Used as the 1 dp divider between the two buttons; it defers configuration changes to the
	 * base View.
	 */
	public class CustomView extends View
	{
		public CustomView(Context con)
		{
			super(con);
		}

		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			if(intersView != null) {
			}

			super.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Discards any previous ad first, then creates and validates a new one from data for the given
	 * mode.
	 */
	public void setData(int adMode, Object data, String mediaKey) {
		resetIntersView();
		
		LogUtil.getInstance().privateLog(getClass(), "adMode : " + adMode + ", data : " + data);
		
		boolean result = false;
		try
		{
			Object obj = null;
			if (data != null) {
				switch (adMode) {
					// Only mode REQ_INTERSTITIAL_EXCHANGE_AD creates an ad, and data must be a
					// JSONObject; null data or any other mode leaves no ad.
					case AdlibAdConstans.REQ_INTERSTITIAL_EXCHANGE_AD:
						intersView = new AdlibAdInterstitialExchange(mContext, mediaKey);
						obj = (JSONObject) data;
						break;
					default:
						break;
				}
			result = intersView.checkValidation(obj);				
			}
		}catch(Exception e)
		{
			result = false;
		}
		
		// A failed validation or a thrown exception leaves intersView null, so show falls back to
		// the plain dialog.
		if (!result && intersView != null) {
			intersView.destroyAll();
			intersView = null;
		}
	}
}
