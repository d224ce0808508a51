/*
 * Shows either an interstitial ad or a dialog in a full-screen activity, chosen from the launching
 * intent's extras. onCreate reads the extras and, for an interstitial, validates the JSON ad data
 * through an exchange view and looks up a handler by the amc key. createView then builds the
 * content, or finishes at once when there is nothing to show. The handler receives
 * INTERSTITIAL_SHOWED, DID_CLICK and INTERSTITIAL_CLOSED messages tagged with the platform name.
 * onResume arms the back key and an auto-close timer, onPause cancels that timer, and closeDlg
 * fades the view out before finishing.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.dlg.AdlibDialogView;
import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AdlibDialogActivity extends Activity {

	private String type;
	private String did;
	private AdlibDialogView dlgView;
	/**
	 * False until the runnable posted in onResume fires; while false, the back key is consumed
	 * without closing anything.
	 */
	private boolean backKeyEnabled = false;
	/**
	 * Set by an ad click or a successful link launch from the dialog; an interstitial with no
	 * expiry finishes on the next onResume after a click.
	 */
	private boolean bClicked = false;
	/**
	 * Passed unchanged to postDelayed, so it is in milliseconds; it is read only for a valid
	 * interstitial and stays 0 otherwise.
	 */
	private int backSec = 0;
	private AdlibAdInterstitialExchange intersView = null;
	private ImageView closeBtn;

	private Handler intersHandler = null;
	private boolean isPreloading = false;
	private String mediaKey = null;
	private int adMode = 0;
	private String intersPlatform = "ADLIBr";
	private boolean isEndInterstitial = false;
	/**
	 * Display lifetime in milliseconds; 0 turns the auto close off.
	 */
	private long adExpTime = 0;
	private Handler mHandler;
	private Runnable mRunnable;
	/**
	 * Wall-clock deadline set once in onCreate as now plus adExpTime, so pauses do not extend it;
	 * e.g. created at 1000 ms with adExpTime 5000 gives 6000.
	 */
	private long closeTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.type = getIntent().getStringExtra("type");
		this.did = getIntent().getStringExtra("did");
		boolean isHouseAd = getIntent().getBooleanExtra("isHouse", false);
		// Platform tag attached to every handler message; house ads report HOUSE.
		this.intersPlatform = isHouseAd ? "HOUSE" : "ADLIBr";

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A missing type with a did means a dialog; with neither, there is nothing to show and the
		// activity finishes.
		if (this.type == null) {
			if (this.did == null) {
				finish();

				if(this.intersHandler != null) {
					Message msg = Message.obtain(this.intersHandler, AdlibManagerCore.INTERSTITIAL_CLOSED, this.intersPlatform);
					this.intersHandler.sendMessage(msg);
				}

				return;
			} else {
				this.type = "dialog";
			}
		}

		if (this.type.equals("interstitial")) {
			this.isPreloading = getIntent().getBooleanExtra("preload", false);
			this.adMode = getIntent().getIntExtra("adMode", 0);
			String data = getIntent().getStringExtra("data");
			this.mediaKey = getIntent().getStringExtra("mediaKey");
			String amc = getIntent().getStringExtra("amc");
			String position = getIntent().getStringExtra("position");
			this.adExpTime = getIntent().getLongExtra("expTime", 0);
			//광고의 position값이 @start 또는 @exit인 경우 표시 날짜를 기록함
			if(position != null && (position.equals("@start") || position.equals("@exit"))) {
				if(position.equals("@exit")) this.isEndInterstitial = true;		//종료 광고 여부 플래그

				if(this.mediaKey != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					AdlibAdPlatform.getInstance().setMediaConfig(this, "inters_display_date", this.mediaKey, sdf.format(new Date()));
				}
			} else {
				if (amc != null) {
					// A preloaded ad looks up its handler under amc plus _preload, so it reports
					// to a different handler than a live ad with the same amc.
					if (this.isPreloading)
						this.intersHandler = AdlibAdPlatform.getInstance().getInterstitialHandler(amc + "_preload");
					else this.intersHandler = AdlibAdPlatform.getInstance().getInterstitialHandler(amc);
				}
			}

			boolean result = false;
			try {
				Object obj = null;
				if(data != null ) {
					// Only adMode REQ_INTERSTITIAL_EXCHANGE_AD builds a view. For any other mode
					// intersView stays null, checkValidation throws, and the catch treats the ad as
					// invalid.
					switch (this.adMode) {
						case AdlibAdConstans.REQ_INTERSTITIAL_EXCHANGE_AD :
							// Orientation is locked to portrait on every API level except 26.
							if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							this.intersView = new AdlibAdInterstitialExchange(this, this.mediaKey);
							obj = new JSONObject(data);
							break;
					}
					result = this.intersView.checkValidation(obj);
				}
			} catch (Exception e) {
				result = false;
			}

			if (result) {
				if (this.adMode == AdlibAdConstans.REQ_INTERSTITIAL_EXCHANGE_AD) {
					if (this.intersView != null && this.adMode == AdlibAdConstans.REQ_INTERSTITIAL_EXCHANGE_AD) {
						this.intersView.initFullLayout(true);
						this.intersView.refreshLayout();
						this.intersView.setAdClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								bClicked = true;
								if (intersHandler != null) {
									Message msg = Message.obtain(intersHandler, AdlibManagerCore.DID_CLICK, intersPlatform);
									intersHandler.sendMessage(msg);
								}
							}
						});
					}

					// The dim applies only in exchange mode, while backSec is read for every valid
					// ad.
					WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
					layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
					layoutParams.dimAmount = 0.85f;
					getWindow().setAttributes(layoutParams);
				}
				this.backSec = getIntent().getIntExtra("backSec", 0);
			} else {
				// An invalid ad is released here and intersView is nulled, so createView finishes the
				// activity.
				if (this.intersView != null) {
					this.intersView.destroyAll();
					this.intersView = null;
				}
			}
		} else {
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			layoutParams.dimAmount = 0.7f;
			getWindow().setAttributes(layoutParams);
		}

		createView();

		// An invalid interstitial was already closed in createView, so only a shown one reports
		// INTERSTITIAL_SHOWED.
		if (this.type.equals("interstitial") && this.intersView != null) {

			if(this.intersHandler != null) {
				Message msg = Message.obtain(this.intersHandler, AdlibManagerCore.INTERSTITIAL_SHOWED, this.intersPlatform);
				this.intersHandler.sendMessage(msg);
			}
			if (this.adExpTime > 0) {
				long currentTime = (new Date()).getTime();
				this.closeTime = currentTime + this.adExpTime;
			}
		}
	}

	@Override
	protected void onResume() {
		try {
			backKeyEnabled = false;
			// A new delayed runnable is posted on each resume, so the back key is disabled again
			// for backSec after every return to the activity.
			Handler m_hHandler = new Handler();
			m_hHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					backKeyEnabled = true;
				}
			}, this.backSec);
		} catch (Exception e) {

		}
		super.onResume();
		if (this.type.equals("interstitial")) {
			if (this.adExpTime > 0) {
				long currentTime = (new Date()).getTime();
				// The remaining time is measured against the fixed deadline; e.g. closeTime 6000
				// resumed at 4000 waits 2000 ms, while a deadline that passed during the pause
				// finishes at once.
				long diffTime = this.closeTime - currentTime;

				if (diffTime > 0) {
					//시간 차 만큼 delay
					this.mRunnable = new Runnable() {
						@Override
						public void run() {
							//지정한 시간 뒤에 할 일
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						}
					};
					this.mHandler = new Handler();
					this.mHandler.postDelayed(this.mRunnable, diffTime);
				} else {
					finish();
				}
			} else {
				// With no expiry, a click that opened another screen closes the ad when the user
				// comes back.
				if (this.bClicked) {
					finish();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		if (this.type.equals("interstitial")) {
			try {
				if (this.mHandler != null) {
					// Removing the callback stops the auto close from firing while the activity is
					// hidden; onResume reposts it with the time that is left.
					this.mHandler.removeCallbacks(this.mRunnable);
				}
			} catch (Exception e) {}
		}

		// Only a finishing interstitial reports a close, so a plain pause, such as opening the
		// click target, sends nothing.
		if(this.isFinishing() && this.type.equals("interstitial")) {
			try{
				if(this.intersHandler != null) {
					Message msg = Message.obtain(this.intersHandler, AdlibManagerCore.INTERSTITIAL_CLOSED, this.intersPlatform);
					this.intersHandler.sendMessage(msg);
				}
			} catch (Exception e) {}
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			if (this.dlgView != null) {
				this.dlgView.onDestroy();
			}
		} catch (Exception e) {
		}

		//종료 광고인 경우 플랫폼을 정리함
		try {
			// Only an ad with position @exit tears down the platform singleton when this activity
			// is destroyed.
			if(this.isEndInterstitial) AdlibAdPlatform.getInstance().destroy();
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * For dialogs, the size is in dp: the device pixel size is converted by getDps, less a margin
	 * chosen by the pixel size. For example, 1080x1920 px at density 3 gives 360 - 80 = 280 dp
	 * wide and 640 - 100 = 540 dp max height.
	 */
	protected void createView() {

		if (!this.type.equals("interstitial")) {
			int widthSize = AdlibAdPlatform.getInstance().getDeviceWidthPx(this);
			int heightSize = AdlibAdPlatform.getInstance().getDeviceHeightPx(this);
			int wSpace = 0;
			if (widthSize >= 1000) {
				wSpace = 80;
			} else if (widthSize >= 700) {
				wSpace = 50;
			} else {
				wSpace = 25;
			}

			int hSpace = 0;
			if (heightSize >= 1000) {
				hSpace = 100;
			} else if (heightSize >= 700) {
				hSpace = 70;
			} else {
				hSpace = 40;
			}

			int width = getDps(widthSize) - wSpace;
			int maxHeight = getDps(heightSize) - hSpace;

			// dlgView stays null when the config has no dialog for did, which makes the dialog
			// branch below finish.
			if (AdlibConfig.getInstance().isExistDialog(this.did)) {
				this.dlgView = new AdlibDialogView(this, this.type, this.did, width, maxHeight);
			}
		}

		// Reacts to messages from the dialog view: 10 closes, 20 opens the URL in obj with a plain
		// VIEW intent, and 30 or 40 add the BROWSABLE category. Only a successful launch sets
		// bClicked; a failed launch is swallowed.
		Handler hListener = new Handler() {
			@Override
			public void handleMessage(Message message) {
				try {
					String url;
					Intent browserIntent;
					switch (message.what) {
						case 10:
							closeDlg();
							break;
						case 20:
							url = (String) message.obj;
							browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							try {
								startActivity(browserIntent);
								bClicked = true;
							} catch (Exception e2) {

							}
							break;
						case 30:
						case 40:
							url = (String) message.obj;

							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							intent.addCategory("android.intent.category.BROWSABLE");
							intent.setData(Uri.parse(url));
							try {
								startActivity(intent);
								bClicked = true;
							} catch (Exception e) {

							}

							break;
					}
				} catch (Exception e) {

				}
			}
		};

		if(this.type.equals("interstitial")) {
			if(this.intersView == null) {
				finish();
				if(this.intersHandler != null) {
					Message msg = Message.obtain(this.intersHandler, AdlibManagerCore.INTERSTITIAL_CLOSED, this.intersPlatform);
					this.intersHandler.sendMessage(msg);
				}
				return;
			}
			// The close button is 32 dp square and sits 20 dp from the top and right edges, drawn
			// over the ad inside the exchange view.
			this.closeBtn = new ImageView(this);
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(AdlibAdPlatform.getInstance().dpToPx(this, 32), AdlibAdPlatform.getInstance().dpToPx(this, 32));
			p.gravity = Gravity.RIGHT;
			p.topMargin = AdlibAdPlatform.getInstance().dpToPx(this, 20);
			p.rightMargin = AdlibAdPlatform.getInstance().dpToPx(this, 20);
			this.closeBtn.setLayoutParams(p);
			AdlibAdPlatform.getInstance().displayImage("assets://adlib/adlib_btn_close.png", this.closeBtn);
			// Any touch event, including the first down, closes the ad, and returning false lets
			// the event go on; the empty click listener keeps the image clickable.
			this.closeBtn.setOnTouchListener(new View.OnTouchListener(){

				public boolean onTouch(View v, MotionEvent event) {
					closeDlg();
					return false;
				}
			});

			this.closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});
			this.intersView.addView(this.closeBtn);
			setContentView(this.intersView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// The ad fades from half to full opacity over 100 ms.
			Animation fadeIn = new AlphaAnimation(0.5f, 1f);
			fadeIn.setDuration(100);

			AnimationSet animation = new AnimationSet(false);
			animation.addAnimation(fadeIn);
			this.intersView.setAnimation(animation);
		} else {
			if(this.dlgView == null) {
				finish();

				if(this.intersHandler != null) {
					Message msg = Message.obtain(this.intersHandler, AdlibManagerCore.INTERSTITIAL_CLOSED, this.intersPlatform);
					this.intersHandler.sendMessage(msg);
				}

				return;
			}
			this.dlgView.setHandler(hListener);
			setContentView(this.dlgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Fades the visible view out over 200 ms and finishes after the same 200 ms, so the activity
	 * ends as the fade completes; it is reached from the back key, the close button and message
	 * 10.
	 */
	protected void closeDlg() {
		Animation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(200);

		if (this.type.equals("interstitial")) {
			if (this.intersView != null) {
				this.intersView.setAnimation(animation);
				this.intersView.setVisibility(View.GONE);
			}
		} else {
			this.dlgView.setAnimation(animation);
			this.dlgView.setVisibility(View.GONE);
		}

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 200);
	}

	/**
	 * Converts pixels to dp by dividing by the display density and truncating; e.g. 1000 px at
	 * density 2.75 gives 363.
	 */
	private int getDps(int pxValue) {
		Float scale = getResources().getDisplayMetrics().density;
		return (int) ((pxValue) / scale);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: before backKeyEnabled it does nothing, and afterwards it runs
		// the fading close.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 백키에 대한 이벤트 처리
			if (this.backKeyEnabled) {
				closeDlg();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
