/*
 * Hosts 3D ad contents inside a RelativeLayout root. start reads the engine version, engine path
 * and contents path from the options, attaches the root, builds two main-looper handlers and a
 * TriDLoader, and checks device support and ringer state. Message 0 on messageHandler calls
 * gotoApp, which adds a TriDContentsView for the engine, starts the contents and arms a 4-second
 * readiness timer. The contents' "ready" notification posts message 100, which starts playback
 * and, for non-banner contents, adds a replay, sound and close row. Progress goes to the caller as
 * onTrigger(100, code) and content actions as onTrigger(200, value).
 */
package com.rentanix.adlib.dravibex.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDContentsView;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.dravibex.util.TriDEngineManager;
import com.rentanix.adlib.dravibex.util.OptionalText;
import com.rentanix.adlib.dravibex.util.DravibexLog;
import com.rentanix.adlib.platform.AdPlatform;

import java.io.File;
import java.util.Map;
import java.util.Timer;

public class ViewDravibexOld extends LinearLayout {
	Context context;
	
	Handler messageHandler;
	Handler stateHandler;
	
	TriDContentsView contentsView;
	
	/**
	 * Static, so the engine-location flag set by gotoApp is shared by every instance.
	 */
	static boolean localEngine = false;
	
	String engineVersion = "";
	String enginePath = "";
	private String contentsPath = "";
	
	private ImageView soundIcon;
	
	/**
	 * vibrateMode only changes which icon is shown, while soundOff also decides the "sound" value
	 * sent to the contents.
	 */
	boolean vibrateMode = false;
	boolean soundOff = false;
	
	Activity act;
	RelativeLayout root;
	
	TriDLoader loader;
	
	ViewOnDravibexListener listener;
	
	private LinearLayout buttonGroup;
	
	RelativeLayout.LayoutParams contentLayoutParams;
	
	/**
	 * Volatile because the timer thread started in gotoApp reads it while the notify callback sets
	 * it.
	 */
	volatile boolean readyReceived = false;
	
	/**
	 * Logs each trigger and passes it on to the current listener, skipping it once onDestroy has
	 * cleared the listener.
	 */
	protected ViewOnDravibexListener myAdListener = new ViewOnDravibexListener() {
		 
         @Override
         public void onTrigger(int res, String payload) {
                 DravibexLog.debug("result : " + String.valueOf(res));
                 DravibexLog.debug("message : " + payload);
                 if (listener != null) {
                         listener.onTrigger(res, payload);
                 }
         }
	};
	
	/**
	 * Size of each control button in dp; createCloseButton converts it with dpToPx.
	 */
	private int buttonSize = 35;
	
	
	public ViewDravibexOld(Context context, AttributeSet attrs) {
		super(context, attrs);
		DravibexLog.trace("{");
		this.context = context;
		DravibexLog.trace("}");
	}
	
	/**
	 * OnPause Event
	 */
	public void onPause() {
		DravibexLog.trace("{");
		
		if(contentsView != null){
			contentsView.onPause();
		}
		
		DravibexLog.trace("}");
	}
	
	/**
	 * OnResume Event
	 */
	public void onResume() {
		DravibexLog.trace("{");
		
		if(contentsView != null){
			// refreshSoundIcon also re-sends the sound on/off state to the contents, and focus is
			// requested back after the pause before a frame is requested.
			contentsView.onResume();
			refreshSoundIcon();
			if(!contentsView.isFocused()) {
				contentsView.requestFocus();
			}
			contentsView.requestRender();
		}
		
		DravibexLog.trace("}");
	}
	
	/**
     * OnDestroy Event
     */
    public void onDestroy() {
            DravibexLog.trace("{");
            
            // "8" is reported only when both contentsView and listener are set; the contents are
            // released whenever contentsView is set. The listener is cleared afterwards, so later
            // callbacks are skipped.
            if(contentsView != null) {
	            if(listener != null) {
	            	listener.onTrigger(100, "8");
	            }
	            
	            contentsView.release();
            }
            
            this.listener = null;
            
            DravibexLog.trace("}");
    }
    

    
    /**
	 * @param act
	 * @param callback
	 * @param opt
	 * start method
	 * result values
	 * "0" = successful
	 * "1" = a required path is missing
	 * "2" = exception during setup
	 * "4" = not supported
	 */
	public final String start(Activity act, ViewOnDravibexListener callback, Map<String, String> opt) {
		DravibexLog.trace("{");
		// act is still unset on a first call unless setActivity ran earlier; setDim swallows the
		// resulting exception.
		setDim();
		String result = "0";
		
		// opt must not be null. The options are checked in the order ENGINE_VERSION, ENGINE_PATH,
		// CONTENTS_PATH, and the first empty one returns "1" before act or listener are touched.
		this.engineVersion = OptionalText.getInstance().orDefault(opt.get("ENGINE_VERSION"), "");
		this.enginePath = OptionalText.getInstance().orDefault(opt.get("ENGINE_PATH"), "");
		this.contentsPath = OptionalText.getInstance().orDefault(opt.get("CONTENTS_PATH"), "");
		
		if (this.engineVersion.equals("")) {
			result = "1";
			DravibexLog.error("path does not exist");
		} else if (this.enginePath.equals("")) {
			result = "1";
			DravibexLog.error("path does not exist");
		} else if (this.contentsPath.equals("")) {
			result = "1";
			DravibexLog.error("path does not exist");
		} else {
			try {
				this.act = act;
				this.listener = callback;
				
				if(this.listener != null) {
					// "1" goes out before any view work, so a caller can receive it even when
					// start later returns "2" or "4".
					this.listener.onTrigger(100, "1");
				}
				
				this.root = new RelativeLayout(this.act);
				this.root.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// runOnUiThread runs at once when start is called on the UI thread and otherwise
				// posts, so root may not be attached yet when start returns.
				act.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						try {
							ViewDravibexOld.this.addView(ViewDravibexOld.this.root);
						} catch (Exception e) {
							if(ViewDravibexOld.this.listener != null) {
								ViewDravibexOld.this.listener.onTrigger(100, "7");
							}
							DravibexLog.error("Exception : " + e.toString());
						}
					}
				});
				
				// Bound to the main looper, so gotoApp and the button creation in case 100 run on
				// the UI thread whichever thread sends the message.
				this.messageHandler = new Handler(Looper.getMainLooper()){
					public void handleMessage(Message msg){
						DravibexLog.trace("{");
						DravibexLog.debug("msg.what : " + msg.what);
						switch(msg.what) {
						case 0 :
							gotoApp(contentsPath);
							break;
						// Sent by the notify callback on "ready". It plays, applies the current
						// sound state, reports "3", and for non-banner contents rebuilds the
						// control row.
						case 100 : //ready
							if(contentsView == null) {
								if(ViewDravibexOld.this.listener != null) {
									ViewDravibexOld.this.listener.onTrigger(100, "7");
									DravibexLog.error("triDContentsView is null");
								}
							} else {
								contentsView.notify("action", "play");
								contentsView.notify("sound", soundOff?"off":"on");
								if(ViewDravibexOld.this.listener != null) {
									ViewDravibexOld.this.listener.onTrigger(100, "3");
								}
								DravibexLog.info("try play...");
								
								if(!contentsPath.contains("banner")) {
									createCloseButton();
								}
								
								ViewDravibexOld.this.setDim();
							}
							break;
						}
						DravibexLog.trace("}");
					}
				};
				
				// The loader state is read fresh on every message. Only STATE_ERROR is reported, as
				// "9".
				stateHandler = new Handler(Looper.getMainLooper()) {
			        public void handleMessage(Message msg) {
			                DravibexLog.trace("{");
			                DravibexLog.debug("msg.what : " + msg.what);

			                int state = loader.getState();
			                
			                switch(state){
			                case TriDLoader.STATE_NONE :
			                        break;
			                case TriDLoader.STATE_READY :
			                	
			                	break;
			                case TriDLoader.STATE_ERROR :
			                	if(listener != null) {
			                		listener.onTrigger(100, "9");
			                	}
			                	break;
			                }
			                DravibexLog.debug("triDLoader state : " + String.valueOf(state));
			                DravibexLog.trace("}");
			        };
				};

				this.root.setVisibility(View.VISIBLE);
				
				// isSupported builds the loader with both handlers, so it must run after they are
				// assigned. For non-banner contents the ringer mode then sets the initial sound
				// state.
				if(!isSupported()) {
					result = "4";
				} else {	
					if(!contentsPath.contains("banner")) {
						checkRingerMode();
					}
				}
				
			} catch(Exception e) {
				result = "2";
				DravibexLog.error("Exception : " + e.toString());
			}
		}
		DravibexLog.debug("result : " + result);
		DravibexLog.trace("}");
		return result;
	}
	
	/**
	 * Vibrate mode takes priority over the sound flag when choosing the icon, but the contents
	 * only ever get "on" or "off". Any exception is logged and swallowed.
	 */
	final void refreshSoundIcon() {
		DravibexLog.trace("{");
		try {
			if(vibrateMode) {
				AdPlatform.getInstance().displayImage("assets://adlib/dravibex_vib_mode.png", soundIcon);
			} else if(soundOff) {
				AdPlatform.getInstance().displayImage("assets://adlib/dravibex_sound_off.png", soundIcon);
			} else {
				AdPlatform.getInstance().displayImage("assets://adlib/dravibex_sound_on.png", soundIcon);
			}
			if(contentsView != null) {
				contentsView.notify("sound", soundOff?"off":"on");
			}
		} catch(Exception e) {
			 DravibexLog.error("Exception : " + e.toString());
		}
		DravibexLog.trace("}");
	}
	
	/**
	 * Returns false without GLES 2.0 or without a loader. With a null context no new loader is
	 * made, and any loader left from an earlier call is used.
	 */
	private boolean isSupported() {
		DravibexLog.trace("{");
		boolean supported = false;
		if(supportsOpenGLES20()) {
			if(this.context == null) {
				DravibexLog.error("context is null");
			} else {
				this.loader = new TriDLoader(this.context, this.messageHandler, this.engineVersion, this.enginePath, this.stateHandler, TriDEngineManager.getInstance().supports64Bit());
			}
			if(this.loader != null) {
				supported = this.loader.ready();
				if(!supported) {
					try {
						int state = this.loader.getState();
						DravibexLog.trace("state ::: " + state);
						// STATE_NONE and STATE_READY still count as supported even when ready()
						// returned false.
						if(state == TriDLoader.STATE_NONE || state == TriDLoader.STATE_READY) {
							supported = true;
						}
						DravibexLog.debug("state : " + String.valueOf(state));
					} catch(Exception e) {
					}
				}
			}
		} else
			DravibexLog.error("Check the GLES version used by an application");
		
		DravibexLog.debug("resut : " + String.valueOf(supported));
		DravibexLog.trace("}");
		return supported;
	}
	
	private boolean supportsOpenGLES20() {
		DravibexLog.trace("{");
		ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = manager.getDeviceConfigurationInfo();
		DravibexLog.trace("}");
		// reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower,
		// so 0x20000 is 2.0; a 3.0 device (0x30000) passes and 1.1 (0x10001) fails.
		return (info.reqGlEsVersion >= 0x20000);
	}
	
	private void createCloseButton() {
			//Replay, sound and close buttons
			DravibexLog.trace("{");
			
			// 35 dp at density 2.0 gives 70 px; all three buttons share the one LayoutParams
			// below, so they are the same size.
			int button_size = dpToPx(this.buttonSize);
			
			ImageView replayBtn = new ImageView(this.context);
			FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(button_size,button_size);
			replayBtn.setLayoutParams(btnLp);
			AdPlatform.getInstance().displayImage("assets://adlib/dravibex_btn_replay.png", replayBtn);
			replayBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Replay restarts the contents through gotoApp, which releases and replaces
					// the current contents view and arms a new timer.
					gotoApp(contentsPath);
				}
			});
			
			this.soundIcon = new ImageView(this.context);
			this.soundIcon.setLayoutParams(btnLp);
			refreshSoundIcon();
			this.soundIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping sound leaves vibrate mode and flips the sound flag; refreshSoundIcon
					// then updates the icon and tells the contents.
					vibrateMode = false;
					soundOff = !soundOff;	
					refreshSoundIcon();
				}
			});
			
			ImageView closeBtn = new ImageView(this.context);
			closeBtn.setLayoutParams(btnLp);

			AdPlatform.getInstance().displayImage("assets://adlib/dravibex_btn_close.png", closeBtn);
			
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports "5" only when a listener is set, but removes the button row from its
					// parent in every case; the contents view stays in root.
					if(listener != null) {
						listener.onTrigger(100, "5");
						DravibexLog.info(">>close");
					}
					((ViewGroup)buttonGroup.getParent()).removeView(buttonGroup);
				}
			});
			
			// A replay brings a new ready notification, so the previous row is dropped first.
			if(this.buttonGroup != null && this.buttonGroup.getParent() != null) {
				((ViewGroup)this.buttonGroup.getParent()).removeView(this.buttonGroup);
			}
			this.buttonGroup = new LinearLayout(this.context);
			LinearLayout.LayoutParams blp =  new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			// A full-width, right-gravity row puts replay, sound and close at the right edge in
			// that order, at the top of root since no position rules are given.
			this.buttonGroup.setOrientation(HORIZONTAL);
			this.buttonGroup.setGravity(Gravity.RIGHT);
			this.buttonGroup.addView(replayBtn);
			this.buttonGroup.addView(this.soundIcon);
			this.buttonGroup.addView(closeBtn);
			
			this.root.addView(this.buttonGroup, blp);
			
			DravibexLog.trace("}");
	}
	
	public final int dpToPx(int dp) {
		float density = this.context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 35 dp at density 1.5 is 52.5, plus 0.5 gives 53
		// after the cast.
		return (int)((float)dp * density + 0.5f);
	}
	
	public void setDim(){
		DravibexLog.trace("{");
	    try {
	    	// Any exception, including one from an unset act, is ignored, so callers never fail
	    	// here.
	    	this.act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    } catch(Exception e){
	    }
	    DravibexLog.trace("}");
	}
	
	protected void gotoApp(String value) {
		DravibexLog.trace("{");
		DravibexLog.debug("path : " + value);
		// Cleared so the timer below waits for a fresh "tap" or "ready" notification.
		readyReceived = false;
		
		// reports a failure if the contents did not become ready within 4 seconds
		new Timer().schedule( 
		        new java.util.TimerTask() {
		            @Override
		            public void run() {
		            	// Runs on the Timer's own thread after 4000 ms; each gotoApp call starts
		            	// its own timer, and all of them read the same shared flag.
		            	if(listener != null ){
		            		if(!readyReceived && listener != null ){
				        		listener.onTrigger(100, "7");
				        	}
		            		DravibexLog.info("readyState : "+readyReceived);
		            	}
		            }
		        }, 
		        4000 
		);
		

		// Banner contents get full width and a fixed 50 dp height; other contents wrap their own
		// size.
		if(value.contains("banner")) {
			this.contentLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(50));
		} else {
			this.contentLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		
		OnNotifyListener notifyListener = new OnNotifyListener() {
			@Override
			public int onNotify(String key, String value) {
				// A null key or value becomes empty so the equals checks below cannot throw; every
				// key returns 0.
				if(key == null) key = "";
				if(value == null) value = "";
					
				DravibexLog.debug("key : " + key);
				DravibexLog.debug("value : " + value);
					
				if(key.equals("play")) {
					// "tap" marks readiness and re-sends the sound state. "ready" marks readiness,
					// reports "2" and posts message 100 to start playback on the UI thread. "end"
					// reports "4".
					if(value.equals("tap")) {
						readyReceived = true;
						if(contentsView != null) {
							contentsView.notify("sound", soundOff?"off":"on");
						}
					} else if(value.equals("ready")) {
						readyReceived = true;
						if(ViewDravibexOld.this.listener != null ){
							ViewDravibexOld.this.listener.onTrigger(100, "2");
						}
						ViewDravibexOld.this.messageHandler.sendEmptyMessage(100);
						DravibexLog.info("ready");
					} else if(value.equals("end")) {
						if(ViewDravibexOld.this.listener != null ){
							ViewDravibexOld.this.listener.onTrigger(100, "4");
						}
						DravibexLog.info("end");
					}
				} else if(key.equals("actn")) {
					// Content actions go out as code 200 with the action text; an empty value is
					// only logged, and "close" is not forwarded.
					if(value.equals("")) {
						DravibexLog.error("value does not exist");
					} else if(!value.equals("close") && ViewDravibexOld.this.listener != null) {
						ViewDravibexOld.this.listener.onTrigger(200, value);
					}
				} else if(key.equals("point")) {
						//nothing to do.
				} else {
					DravibexLog.error("Unknown key : " + key + " (value : " + value + ")");
				}
				return 0;
			}
		};
		

		// The loader is still null here when isSupported did not build one. One more attempt is
		// made, and a failure leaves it null.
		if(loader == null) {
			DravibexLog.warn("tridloader is null");
			
			try {
				this.loader = new TriDLoader(this.context, this.messageHandler, this.engineVersion, this.enginePath, this.stateHandler, TriDEngineManager.getInstance().supports64Bit());
			} catch (Exception e) {
				DravibexLog.warn("Exception : " + e.toString());
			}
			
		}
		
		if(loader == null) {
			DravibexLog.error("tridloader is null");
		} else {
			// The loader's engine path replaces the ENGINE_PATH option value.
			this.enginePath = this.loader.getEnginePath();
			localEngine = this.loader.isLocalEngine();
		}
		
		if(this.enginePath.equals("")) {
			DravibexLog.debug("tridloader is none : try set value...");
			// With version "12" the path becomes the app files directory plus "/tridadrra12", and
			// the engine is treated as not local.
			this.enginePath = this.context.getFilesDir().getPath() + "/" + "tridadrra" + this.engineVersion;
			localEngine = false;
		}
		DravibexLog.info("engine_path : " + this.enginePath);
		DravibexLog.info("is_local_engine : " + String.valueOf(localEngine));
		
		try {
			File engineFile = new File(this.enginePath);
			// A missing engine file reports "6" and leaves any existing contents view in place;
			// the block after this try then restarts that view with value.
			if(!engineFile.exists()) {
				if(this.listener != null ){
					this.listener.onTrigger(100, "6");
				}
				DravibexLog.error("internal-engine does not exist");
			} else {
				// A replay replaces the shown contents, so the previous view is released and
				// removed first.
				if(this.contentsView != null) {
					this.contentsView.release();
					this.root.removeView(this.contentsView);
				}
				// The view is built here and added to root on the UI thread; contentsView points
				// to it at once, before it is attached.
				this.contentsView = new TriDContentsView(this.context, null, null, null, notifyListener, this.enginePath, false, localEngine);
				this.contentsView.setZOrderOnTop(false);
				this.contentsView.setFocusable(true);
				this.contentsView.setFocusableInTouchMode(true);
				this.act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// contentLayoutParams is set earlier in this method, before the Runnable is
							// posted, so it is ready when the addView runs.
							ViewDravibexOld.this.root.addView(ViewDravibexOld.this.contentsView, ViewDravibexOld.this.contentLayoutParams);
						} catch(Exception e) {
							if(ViewDravibexOld.this.listener != null) {
								ViewDravibexOld.this.listener.onTrigger(100, "7");
								DravibexLog.error("Exception : " + e.toString());
							}
						}
					}
				});
			}
		} catch(Exception e) {
			// Any exception while checking the file or building the view reports "7".
			if(this.listener != null) {
				this.listener.onTrigger(100, "7");
			}
			DravibexLog.error("Exception : " + e.toString());
		}

		// Also runs when the engine file is missing, if a contents view from an earlier call
		// exists; the view is shown and told to load value.
		if(this.contentsView != null) {
			this.contentsView.setVisibility(View.VISIBLE);
			this.contentsView.goToApp(value, null);
			DravibexLog.info("gotoapp [" + value + "]");
		}
		DravibexLog.trace("}");
	}


	
	/**
	 * sets the vibrate and sound flags from the ringer mode and music playback
	 */
	private void checkRingerMode() {
		DravibexLog.trace("{");
		int ringerMode = ((AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		// Silent turns sound off; vibrate sets vibrate mode with sound off; normal clears both
		// flags. Any other mode leaves both as they were.
		if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
			DravibexLog.debug("AudioManager.RINGER_MODE_SILENT");
			this.vibrateMode = false;
			this.soundOff = true;
		} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			DravibexLog.debug("AudioManager.RINGER_MODE_VIBRATE");
			this.vibrateMode = true;
			this.soundOff = true;
		} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			DravibexLog.debug("AudioManager.RINGER_MODE_NORMAL");
			this.vibrateMode = false;
			this.soundOff = false;
		} else {
			DravibexLog.debug("AudioManager.unknown");
			DravibexLog.debug("AudioManager.getRingerMode() : " + String.valueOf(ringerMode));
		}
		// Music already playing forces sound off whatever the ringer mode, so the contents start
		// muted.
		if (((AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) {
			DravibexLog.info("music active");
			this.soundOff = true;
		}
		DravibexLog.trace("}");
	}

	/**
	 * Lets the host set act before start, which gives the first setDim call a window to work on.
	 */
	public void setActivity(Activity a) {
		this.act = a;
	}
	
	
}
