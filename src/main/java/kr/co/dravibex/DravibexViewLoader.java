/*
 * Drives one ad session. start reads three required settings, attaches an empty layout on the UI
 * thread, creates the main and state handlers, checks that the engine can be prepared, and derives
 * the sound state from the ringer and any playing music. mainHandler is handed to each TriDLoader;
 * message 0 on it builds the engine views. The engine's notifications, handled by
 * TriDNotifyListener, then queue the play and menu messages. Menu presses return through
 * onMenuButton, and lifecycle calls reach the views only through onPause, onResume and onDestroy.
 * The flags soundOff, readyState and menuConfigured are shared with the helper classes in this
 * package, and readyState is also read from the ready-timeout timer thread.
 */
package kr.co.dravibex;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.dravibex.util.DravibexLog;
import com.rentanix.adlib.dravibex.util.OptionalText;
import com.rentanix.adlib.dravibex.util.TriDEngineManager;
import com.rentanix.adlib.dravibex.view.DravibexMenuCallback;
import com.rentanix.adlib.dravibex.view.ViewDravibexMenu;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.dravibex.view.ViewTriDContentsView;
import kr.co.dravibex.sensor.SensorAngleListener;
import kr.co.dravibex.sensor.SensorDataCallback;

import java.io.File;
import java.util.Map;
import java.util.Timer;

/**
 * Hosts the TriD engine content view and a menu overlay in a RelativeLayout, and reports progress
 * to a ViewOnDravibexListener as (code, message) pairs. Message 0 on mainHandler starts playback of
 * the contents path, 100 starts play, and 200 sets up the menu buttons.
 */
public class DravibexViewLoader extends LinearLayout implements DravibexMenuCallback {
	Context context;
    TriDLoader tridLoader ;
    /**
     * Both come from start's settings; startPlayback later overwrites enginePath with the path the
     * TriDLoader reports, or with a fallback under the app files dir.
     */
    String engineVersion = "";
    String enginePath = "";
    /**
     * Passed to startPlayback by message 0, which checks it for the word "banner" to choose the
     * layout params.
     */
    private String contentsPath = "";
    /**
     * When choosing the menu sound icon, vibrationMode outranks soundOff; the sound button always
     * clears it.
     */
    private boolean vibrationMode = false;
    /**
     * When true, the engine is told "sound off" on play, replay, tap and every updateSoundState
     * call.
     */
    boolean soundOff = false;	
    /**
     * Static, so every loader instance shares it; it is set from the TriDLoader, or reset to false
     * when the files-dir fallback path is used.
     */
    static boolean localEngine = false;
    Activity activity;
    RelativeLayout layout;
    /**
     * Chosen per contents path in startPlayback and applied to both views by ContentsViewAttacher.
     */
    RelativeLayout.LayoutParams layoutParams;
    ViewTriDContentsView contentsView;
    ViewDravibexMenu menu;
    /**
     * Both run on the main looper and are created in start before isReady passes them to the
     * TriDLoader. mainHandler carries the playback steps; stateHandler reacts to loader state
     * changes.
     */
    Handler mainHandler, stateHandler;

	/**
	 * Stays null until start passes validation, and onDestroy clears it; every report site in this
	 * package checks it for null first.
	 */
	ViewOnDravibexListener listener; 
    /**
     * TriDNotifyListener hands it each raw engine notification before interpreting the
     * notification.
     */
    OnNotifyListener notifyListener;
	
	public DravibexViewLoader(Context context) {
		super(context);
		this.context = context;
	}

    public DravibexViewLoader(Context context, AttributeSet attrs) { 
    	super(context, attrs);
    	DravibexLog.trace("{");
        this.context = context;
    	DravibexLog.trace("}");
    }

	public void onPause() {
	    DravibexLog.trace("{");
	    if (contentsView != null) {
	        contentsView.onPause();
	    }
	    DravibexLog.trace("}");
	}
	
	public void onResume() {
	    DravibexLog.trace("{");
	    if (contentsView != null) {
	        contentsView.onResume();
	        // Re-sends the stored sound state and icon; the ringer mode is not read again here, so
	        // soundOff keeps its last value.
	        updateSoundState();
	        
	        if (!contentsView.isFocused()) {
	            contentsView.requestFocus();
	        }
	        contentsView.requestRender();
	    }
	    DravibexLog.trace("}");
	}
	
	/**
	 * Code "8" is sent only when both the view and the listener exist. Clearing the listener
	 * silences later engine callbacks and the ready timeout. Only pending message 0 is removed;
	 * queued 100 or 200 messages can still run. An angle sensor still registered is unregistered.
	 */
	public void onDestroy() {
		DravibexLog.trace("{");
        if (contentsView != null) {
            if (listener != null) {
                listener.onTrigger(100, "8");
                
            }
            contentsView.release();
        }
        listener = null;
        unregisterSensor();
        if (mainHandler != null) {
	        if (mainHandler.hasMessages(0))
	        	 mainHandler.removeMessages(0);
	    }

		DravibexLog.trace("}");

	}

	/**
	 * Logs each (result, message) pair, then forwards it to whichever listener is set at the time
	 * of the call.
	 */
	protected ViewOnDravibexListener triggerListener = new ViewOnDravibexListener() {
	    @Override
	    public final void onTrigger(final int result, final String message) {
	        DravibexLog.debug("result : " + String.valueOf(result));
	        DravibexLog.debug("message : " + message);
	        if (listener != null)
	            listener.onTrigger(result, message);
	    }
	};
	  
    /**
     * Returns "1" when any of the three settings resolves to an empty string; the listener is then
     * never stored. Returns "4" when isReady fails, "2" on an exception during setup, and "0"
     * otherwise. In the "4" and "2" cases the listener has already received (100, "1") and the
     * layout may already be posted. settings itself must not be null, because the lookups run
     * outside the try block.
     */
    public final String start(Activity activity, ViewOnDravibexListener listener, final Map<String, String> settings) {
	    DravibexLog.trace("{");

	    String result;
	    this.activity = activity;

    	engineVersion = OptionalText.getInstance().orDefault(settings.get("ENGINE_VERSION"), "");
    	enginePath = OptionalText.getInstance().orDefault(settings.get("ENGINE_PATH"), ""); 
        contentsPath = OptionalText.getInstance().orDefault(settings.get("CONTENTS_PATH"), "");

        if (engineVersion.equals("")) {
            result = "1";
            DravibexLog.error("path does not exist");
        } else if (enginePath.equals("")) {
            result = "1";
            DravibexLog.error("path does not exist");
        } else if (contentsPath.equals("")) {
            result = "1";
            DravibexLog.error("path does not exist");
        } else {
    	    try {
    	    	result = "0";
	            // Stored before any other setup, so both the "1" report and later failures reach
	            // the listener.
	            this.listener = listener;
	            if (this.listener != null)
	            	this.listener.onTrigger(100, "1");

	            // runOnUiThread runs the add at once when called on the UI thread, and posts it
	            // otherwise.
	            layout = new RelativeLayout(activity);
	            layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

	            activity.runOnUiThread(new Runnable() {
	                @Override
	                public final void run() {
	                    try {
	                        addView(layout);
	                    } catch (Exception e) {
	                        if (DravibexViewLoader.this.listener != null) {
	                        	DravibexViewLoader.this.listener.onTrigger(100, "7");
	                        }
	                        DravibexLog.error("Exception : " + e.toString());

	                    }
	                }
	            });

	            // Must exist before isReady below, which builds the TriDLoader with this handler
	            // and stateHandler.
	            mainHandler = new Handler(Looper.getMainLooper()) {

	                @Override
	                public final void handleMessage(Message msg) {
	    				DravibexLog.trace("{");
	    				DravibexLog.debug("msg.what : " + msg.what);
	    				switch (msg.what) {
	    					case 0 : {
	    						// Builds the engine views for contentsPath and starts that
	    						// attempt's 4000 ms ready timeout.
	    						startPlayback(DravibexViewLoader.this, contentsPath);
	    						break;
	    					}
	    					case 100 : {
	    						  if (contentsView == null) {
	    				                if (DravibexViewLoader.this.listener != null) {
	    				                    DravibexViewLoader.this.listener.onTrigger(100, "7");
	    				                    DravibexLog.error("triDContentsView is null");
	    				                }
	    				                break;
	    				            }
	    				            
	    				            contentsView.notify("action", "play");

	    				            // Sound and screen layout are re-sent on each play, so the
	    				            // engine applies the current soundOff and the stored screen
	    				            // settings; screenType starts as "FULL".
	    				            contentsView.notify("sound", soundOff ? "off" : "on");
	    				            setScreenLayout(screenType, screenOption);


	    				            if (DravibexViewLoader.this.listener != null)
	    				                DravibexViewLoader.this.listener.onTrigger(100, "3"); // play start
	    				            DravibexLog.info("try play...");
	    				            break;
	    					}
	    					case 200 : {
	    						updateMenuButtons(DravibexViewLoader.this);
	    						break;
	    					}
	    				}
	    				DravibexLog.trace("}");	        			
	                }
	            };

	            stateHandler = new Handler(Looper.getMainLooper()) {

	                @Override
	                public final void handleMessage(Message msg) {
	                    DravibexLog.trace("{");
	    				DravibexLog.debug("msg.what : " + msg.what);
	                    // Any message is treated as a state change regardless of msg.what. Only
	                    // STATE_ERROR is reported, as "9". This relies on tridLoader having been set.
	                    int tridState = tridLoader.getState();
	                    switch (tridState) {
	                        case TriDLoader.STATE_NONE:
	                            break;
	                        case TriDLoader.STATE_READY:

	                            break;
	                        case TriDLoader.STATE_ERROR:

	                            if (DravibexViewLoader.this.listener != null)
	                            	DravibexViewLoader.this.listener.onTrigger(100, "9");

	                            break;
	                    }
	                    
	                    DravibexLog.debug("triDLoader state : " + String.valueOf(tridState));

	                    DravibexLog.trace("}");
	                }
	            };

	            layout.setVisibility(View.VISIBLE);


	            // Sound flags are derived only when the engine can be prepared; otherwise start
	            // returns "4".
	            if (isReady()) {
	            	DravibexLog.trace("{");
                    // Silent mode gives no sound and no vibration. Vibrate mode gives vibration
                    // with sound off. Normal mode turns sound on. Any other mode leaves both flags
                    // as they were.
                    int audioMode = ((AudioManager) context
                            .getSystemService(Context.AUDIO_SERVICE))
                            .getRingerMode();

                    if (audioMode == AudioManager.RINGER_MODE_SILENT) {
	                    DravibexLog.debug("AudioManager.RINGER_MODE_SILENT");
                        vibrationMode = false;
                        soundOff = true;
                    } else if (audioMode == AudioManager.RINGER_MODE_VIBRATE) {
	                    DravibexLog.debug("AudioManager.RINGER_MODE_VIBRATE");
                        vibrationMode = true;
                        soundOff = true;
                    } else if (audioMode == AudioManager.RINGER_MODE_NORMAL) {
	                    DravibexLog.debug("AudioManager.RINGER_MODE_NORMAL");
                        vibrationMode = false;
                        soundOff = false;
                    } else {
	                    DravibexLog.debug("AudioManager.unknown");
	                    DravibexLog.debug("AudioManager.getRingerMode() : " + String.valueOf(audioMode));
                    }

		            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					
					// Audio already playing forces sound off, even when the ringer is normal.
					if (audioManager.isMusicActive())
					{
						DravibexLog.info("music active");
                        soundOff = true;
					}
                
	                DravibexLog.trace("}");

	            } else {
	                result = "4";
	            }
    	    } catch (Exception e) {
    	        result = "2";
    	        DravibexLog.error("Exception : " + e.toString());
    	    }
        }

	    DravibexLog.debug("result : " + result);
	    DravibexLog.trace("}");
	    return result;
	}
	/**
	 * The icon is chosen as vibration first, then sound off, then sound on. For example, with
	 * vibrationMode true and soundOff true the vibration icon shows while the engine is told
	 * "off". A missing menu or contents view is simply skipped.
	 */
	final void updateSoundState() {
        String path = vibrationMode ?
                "adlib/dravibex_vib_mode.png" :
                soundOff ?
                        "adlib/dravibex_sound_off.png" :
                        "adlib/dravibex_sound_on.png";
        if (menu != null)
            menu.setSoundPath(path);
        if (contentsView != null)
            contentsView.notify("sound", soundOff ? "off" : "on");
    }
    /**
     * Builds a new TriDLoader on every call. If ready() returns false, STATE_NONE and STATE_READY
     * still count as ready. An exception from getState is swallowed, leaving false.
     */
    private boolean isReady() {
        DravibexLog.trace("{");

        boolean result = false;
        DravibexLog.trace("{");

        // reqGlEsVersion holds the major version in its upper 16 bits and the minor version in its
        // lower 16, so the 0x20000 check below means 2.0; a 3.1 device reports 0x30001.
        ConfigurationInfo cfgInfo = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
        DravibexLog.trace("}");

        // requires OpenGL ES 2.0 or later
        if (cfgInfo.reqGlEsVersion >= 0x20000) {
            if(context == null){
            	DravibexLog.error("context is null");
            }else{
                tridLoader = new TriDLoader(context, mainHandler, this.engineVersion, this.enginePath, this.stateHandler, TriDEngineManager.getInstance().supports64Bit());
            }
            if (tridLoader != null) {
                result = tridLoader.ready();
                if (!result) {
                    try {
                        int state = tridLoader.getState();
                        DravibexLog.trace("state ::: " + state);
                        if (state == TriDLoader.STATE_NONE || state == TriDLoader.STATE_READY) {
                            result = true;
                        }
                        DravibexLog.debug("state : " + String.valueOf(state)); 
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            DravibexLog.error("Check the GLES version used by an application");
        }
        DravibexLog.debug("resut : " + String.valueOf(result));
        DravibexLog.trace("}");

        return result;
    }

	public void setActivity(Activity activity) {
        this.activity = activity;
	}
	public void setNotifyListener(OnNotifyListener listener){
        notifyListener = listener;

	}

    DravibexConfig.DravibexType dravibexType = DravibexConfig.DravibexType.INTERSTITIAL;

	/**
	 * @param dravibexType the dravibexType to set
	 */
	public void setDravibexType(DravibexConfig.DravibexType dravibexType) {
		this.dravibexType = dravibexType;
	}
	
	
	
	public void setDravibexMenuState(DravibexConfig.MenuState menuState) {
		this.menuState = menuState;
	}
	
	/**
	 * Stores the type and option for later replays, then sends a comma-separated layout string
	 * built from the current size. For example, BANNER with option "top" on a 1080x300 view sends
	 * "BANNER,top,1080,300". ICON appends the fixed fields 1,1,0.3,0.3. Any other type sends
	 * "FULL,1080,300" and drops the option. Before the view has been laid out, the width and
	 * height are 0.
	 */
	final void setScreenLayout(String screenType, String screenOption) {
	    this.screenType = screenType;
	    this.screenOption = screenOption;

	    int mW = getWidth() ;
	    int mH = getHeight() ;
	    String data;
	    if (screenType.equals("ICON")) {
	        data = String.format("%s,%s,%s,%s,1,1,0.3,0.3", screenType, screenOption, String.valueOf(mW), String.valueOf(mH));
	    } else if (screenType.equals("BANNER")) {
	        data = String.format("%s,%s,%s,%s", screenType, screenOption, String.valueOf(mW), String.valueOf(mH));
	    } else if (screenType.equals("VIRTUAL"))
	        data = String.format("%s,%s,%s,%s", screenType, screenOption, String.valueOf(mW), String.valueOf(mH));
	    else {
	        data = String.format("FULL,%s,%s", String.valueOf(mW), String.valueOf(mH));
	    }

	    if (contentsView != null) {
	        contentsView.notify("screenLayout", data);
	    }
	} 

    /**
     * Set from the second field of the engine's layout notification and passed to the menu when
     * its buttons are laid out; it stays 0 until then.
     */
    float menuScale = 0;
    SensorAngleListener sensor;
    SensorDataCallback sensorListener;
    String screenType = "FULL";
    String screenOption = "";
    /**
     * The engine's "ready" or "tap" notification sets readyState, and the 4000 ms timeout reads
     * it. Once set, menuConfigured stops updateMenuButtons from doing its setup again.
     */
    boolean readyState = false,
            menuConfigured = false;
	/**
	 * Sent back to the engine when it asks for getDataPath.
	 */
	String dataPath = "";
	/**
	 * ALL by default; DISABLE, CLOSE_EXCEPT and CLOSE_ONLY limit which buttons updateMenuButtons
	 * adds.
	 */
	DravibexConfig.MenuState menuState = DravibexConfig.MenuState.ALL;


    {
        // Built in an instance initializer, so both constructors get it. Readings are routed by
        // sensor name to engine keys, and unknown names are ignored. contentsView must exist while
        // a sensor is registered.
        sensorListener = new SensorDataCallback() {
            @Override
            public final void onSensorData(String name, String value) {
                if (name.equals("ORIENTATION"))
                    contentsView.notify("gyro", value);
                else if (name.equals("ROTATION_VECTOR"))
                    contentsView.notify("setSensorRotation", value);
                else if (name.equals("MIC"))
                    contentsView.notify("decibel", value);
            }
        };
    }

	/**
	 * Does nothing when no sensor is held, and clearing the field keeps a second call from
	 * unregistering again.
	 */
	final void unregisterSensor() {
        if (sensor != null) {
            sensor.sensorManager.unregisterListener(sensor);
            sensor = null;
        }
    }

    @Override
    public final void onMenuButton(int button) {
        switch (button) {
            case 0: // close
                if (listener != null)
                    listener.onTrigger(300, "0");
                break;
            case 1: // replay
                // Restarts the content inside the engine, then re-applies sound and the stored
                // screen layout as the first play does; contentsView must be non-null here.
                contentsView.notify("Replay", "");
                contentsView.notify("sound", soundOff ? "off" : "on");

                setScreenLayout(screenType, screenOption);
                if (listener != null)
                    listener.onTrigger(100, "5"); // replay
                break;
            case 2: // sound on/off
                // Toggling always leaves vibration mode. For example, after a vibrate ringer
                // (vibrationMode true, soundOff true), one press gives sound on.
                vibrationMode = false;
                soundOff = !soundOff;
                updateSoundState();
                if (menu != null)
                    menu.redraw();
                break;
            default:
                break;
        }
    }

	/**
	 * Adds the buttons according to menuState and dravibexType, then lays them out at menuScale,
	 * and does nothing without a menu. DISABLE marks the menu configured without adding anything.
	 * Close is added for INTERSTITIAL and HOME_SECTION unless CLOSE_EXCEPT. Replay and the sound
	 * icon are added only for INTERSTITIAL unless CLOSE_ONLY. When no button applies,
	 * menuConfigured stays false, so a later call runs the setup again.
	 */
	static void updateMenuButtons(DravibexViewLoader loader) {
	    if (!loader.menuConfigured && loader.menu != null) {
	        if (loader.menuState == DravibexConfig.MenuState.DISABLE) {
	            loader.menuConfigured = true;
	            return;
	        }
	        
	        if (loader.menuState!=DravibexConfig.MenuState.CLOSE_EXCEPT && (loader.dravibexType == DravibexConfig.DravibexType.INTERSTITIAL
	    	       	    	|| loader.dravibexType == DravibexConfig.DravibexType.HOME_SECTION)) {
	            loader.menu.setClosePath("adlib/dravibex_btn_close.png");
	            loader.menuConfigured = true;
	        }
	        if(loader.menuState != DravibexConfig.MenuState.CLOSE_ONLY){
	        	if (loader.dravibexType == DravibexConfig.DravibexType.INTERSTITIAL) {
	        		loader.menu.setReplayPath("adlib/dravibex_btn_replay.png");
	        		loader.updateSoundState();
	        		loader.menuConfigured = true;
	        	}
	        }
	        if (loader.menu != null) {
	            loader.menu.layoutButtons(loader.menuScale);
	        }
	    } else {
	        return;
	    }
	}

	static void markReady(DravibexViewLoader loader) {
	    loader.readyState = true;
	}
	/**
	 * Replaces any held sensor with a new SensorAngleListener of the given type. It is registered
	 * at the fastest rate only when both its manager and sensor exist; otherwise it is kept in
	 * sensor but never registered.
	 */
	static void startAngleSensor(DravibexViewLoader loader, String type) {
        loader.unregisterSensor();
        loader.sensor = new SensorAngleListener(loader.context, type, loader.sensorListener);
        SensorAngleListener angleListener = loader.sensor;
        if (angleListener.sensorManager != null && angleListener.sensor != null) {
        	angleListener.sensorManager.registerListener(angleListener, angleListener.sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        
    }

    /**
     * path is the contents path. Each call starts a one-shot Timer that checks readiness 4000 ms
     * later on a background thread.
     */
    private void startPlayback(DravibexViewLoader loader, String path) {
        DravibexLog.trace("{");
        DravibexLog.debug("path : " + path);

        // Each call gets its own timer, and the timer fires even if the setup below fails.
        Timer task = new Timer();
        task.schedule(new ReadyTimeoutTask(loader), 4000);

		// For example, a path ending in "banner_a" fills the parent, and any path without "banner"
		// wraps its content.
		if (path.contains("banner")) {
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
	    	     
		TriDNotifyListener engineNotifyListener = new TriDNotifyListener(loader);

		// isReady creates tridLoader only on devices with OpenGL ES 2.0 or later; otherwise it is
		// created here, and a constructor failure is only logged.
		if (tridLoader == null) {
			DravibexLog.warn("tridloader is null");
			try {
				tridLoader = new TriDLoader(context, mainHandler, engineVersion, enginePath, stateHandler, TriDEngineManager.getInstance().supports64Bit());
			} catch (Exception e) {
				DravibexLog.warn("Exception : " + e.toString());
			}
		} 
            
		if (tridLoader == null) {
			DravibexLog.error("tridloader is null");
		} else {
			// The loader's own engine path replaces the ENGINE_PATH setting.
			enginePath = tridLoader.getEnginePath();
			localEngine  = tridLoader.isLocalEngine();
		}

        // With no known engine path, the app files dir is used; for example, version "12" gives
        // filesDir/tridadrra12.
        if (enginePath.equals("")) {
	        DravibexLog.debug("tridloader is none : try set value...");
            enginePath = context.getFilesDir().getPath() + "/tridadrra" + engineVersion;
            localEngine = false;
        }

        DravibexLog.info("engine_path : " + enginePath);
        DravibexLog.info("is_local_engine : " + String.valueOf(localEngine));

        try {
            // New views are built only when that engine path exists; otherwise the listener gets
            // "6".
            if ((new File(enginePath)).exists()) {
                // Releases the contents view from any earlier call before replacing it.
                if (contentsView != null) { 
                	contentsView.release();
                }
                
                // The menu receives this loader, which implements DravibexMenuCallback.
                menu = new ViewDravibexMenu(context, loader);
	    	    menu.setZOrderOnTop(true);

                // Engine notifications for this view go to a TriDNotifyListener bound to this
                // loader.
                contentsView = new ViewTriDContentsView(context, engineNotifyListener, enginePath, localEngine);	

				contentsView.setFocusable(true);
				contentsView.setFocusableInTouchMode(true);
				contentsView.setZOrderOnTop(true);
		        
				contentsView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));		        
				// mainHandler runs on the main looper, so runOnUiThread adds both views at once,
				// before goToApp below.
				activity.runOnUiThread(new ContentsViewAttacher(loader));
				               

            } else {
	            if (listener != null) {
		            listener.onTrigger(100, "6");
	            }
	            DravibexLog.error("internal-engine does not exist");
            }
        } catch (Exception e) {
            if (listener != null) {
	            listener.onTrigger(100, "7");
            }
            DravibexLog.error("Exception : " + e.toString());
        }
           
        // Reached even after an engine-path or view failure, as long as a contents view exists
        // from this call or an earlier one.
        if (contentsView != null) {
	        contentsView.setVisibility(View.VISIBLE);
	        contentsView.goToApp(path, null);

	        DravibexLog.info("gotoapp [" + path +  "]");
        }
        DravibexLog.trace("}");
    }
	
}
