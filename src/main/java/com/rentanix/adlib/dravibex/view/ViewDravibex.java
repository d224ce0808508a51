/*
 * Hosts a 3D content view and an overlay button menu inside a root RelativeLayout, and reports
 * progress to a ViewOnDravibexListener as (code, message) pairs. start validates the engine and
 * contents parameters, builds two main-looper handlers, and checks GLES 2 support and loader
 * readiness. mainHandler builds the content view on message 0 and starts playback on message 100,
 * which is sent when the content reports play/ready. Content notifications are mapped to listener
 * codes in an OnNotifyListener, and menu buttons come back through onMenuAction. onPause, onResume
 * and onDestroy forward the host lifecycle to the content view, and release tears the views down.
 */
package com.rentanix.adlib.dravibex.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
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

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ViewDravibex extends LinearLayout implements ViewDravibexMenuListener {

    Context context;
    ViewTriDContentsView contentsView;
    ViewOnDravibexListener listener;
    ViewDravibexMenu menu;
    /**
     * mainHandler drives content creation and playback, and stateHandler reacts to loader state;
     * start builds both.
     */
    Handler mainHandler,stateHandler;
    
    /**
     * Replaced on each isReady call, and read by stateHandler to get the loader state.
     */
    TriDLoader loader;
    String engineVersion = "";
    String enginePath = "";
    String contentsPath = "";
    /**
     * Static, so one value is shared by all instances. It is set from the loader, or reset to
     * false when the fallback engine path is used.
     */
    static boolean localEngine = false;
    /**
     * vibrateMode only selects the vibrate icon; soundOff decides whether the content is told on
     * or off.
     */
    private boolean vibrateMode = false;
    private boolean soundOff = false;
    RelativeLayout rootLayout;
    RelativeLayout.LayoutParams contentLayoutParams;
    /**
     * Set by the content's play/tap or play/ready notification, and read by the 4-second watchdog
     * on the timer thread.
     */
    boolean ready = false;
    /**
     * ICON and BANNER get their own screenLayout format; any other value is sent as FULL.
     */
    public String contentType = "FULL";
    public String contentId = "";
    String dataPath = "";
    /**
     * When true, the layout notification adds no close button.
     */
    public boolean closeHidden = false;
    

    public ViewDravibex(Context context) {
        super(context);
        this.context = context;
    }

    public ViewDravibex(Context context, AttributeSet attrs) {
        super(context, attrs);
        DravibexLog.trace("{");
        this.context = context;
        DravibexLog.trace("}");
    }
	
	public void onPause(){
		DravibexLog.trace("{");
		if (contentsView != null){
			contentsView.onPause();
		}
		DravibexLog.trace("}");
	}
	
	public void onResume(){
		DravibexLog.trace("{");
		// Re-sends the sound state and takes focus back, so the content gets input and the current
		// sound setting after resuming.
		if (contentsView != null){
			contentsView.onResume();
			updateSoundIcon();
			if(!contentsView.isFocused()) {
				contentsView.requestFocus();
			}
			contentsView.requestRender();
		}
		DravibexLog.trace("}");
	}
	
	public void onDestroy(){
		DravibexLog.trace("{");
		// (100, "8") is reported only when a content view exists; clearing the listener afterwards
		// keeps later callbacks from reaching the host.
		if (contentsView != null){
			if (listener!=null)	listener.onTrigger(100, "8");
	    	contentsView.release();	
		}
		listener = null;
		DravibexLog.trace("}");
	}
	
	/**
	 * Works like start but marks the content as ICON with the given id; setContentType uses both
	 * when playback begins.
	 */
	public final String startWithIcon(Context context, ViewOnDravibexListener listener, Map<String,String> params, String contentId) {
		contentType = "ICON";
		this.contentId = contentId;
		return start(context, listener, params);
	}
    
	/**
	 * Returns "0" when started, "1" when ENGINE_VERSION, ENGINE_PATH or CONTENTS_PATH is missing
	 * or empty, "2" on an exception during setup and "4" when isReady fails. The root is attached
	 * and the handlers exist even when "4" is returned.
	 */
	public final String start(Context context, ViewOnDravibexListener listener, Map<String,String> params) {

		DravibexLog.trace("{");
		String result = "0";
		// orDefault with an empty default turns a null value into "", so the checks below catch
		// both missing and empty values.
		engineVersion = OptionalText.getInstance().orDefault(params.get("ENGINE_VERSION"),"");
		enginePath = OptionalText.getInstance().orDefault(params.get("ENGINE_PATH"),"");
		contentsPath = OptionalText.getInstance().orDefault(params.get("CONTENTS_PATH"),"");
		if (engineVersion.equals("")) {
			result =  "1";
			DravibexLog.error("path does not exist");
		} else if (enginePath.equals("")) {
			result =  "1";
			DravibexLog.error("path does not exist");
		} else if (contentsPath.equals("")) {
			result =  "1";
			DravibexLog.error("path does not exist");
		} else {
			try{
				this.listener = listener;
				// (100, "1") tells the host that setup has begun.
				if (this.listener!=null)	this.listener.onTrigger(100, "1");
		
				rootLayout = new RelativeLayout(context);
				rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
				
				// Posted to the main looper so the root is attached on the UI thread; a failure is
				// reported as (100, "7").
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					@Override
					public void run() {
						try {
				    		ViewDravibex.this.addView(rootLayout);
				    	} catch(Exception ex) {
					    	if (ViewDravibex.this.listener!=null)	ViewDravibex.this.listener.onTrigger(100, "7");	
					    	DravibexLog.error("Exception : " + ex.toString());
				    	}
					}
				});
				
				mainHandler = new Handler(Looper.getMainLooper()){
		        	public void handleMessage(Message msg){
                        DravibexLog.trace("{");

                        DravibexLog.debug("msg.what : " + msg.what);

                        switch(msg.what){
							// Message 0 creates the content view for contentsPath, arms a watchdog
							// and loads the content.
							case 0:
								final String path = contentsPath;
					 			DravibexLog.trace("{");
					 			 
					 			DravibexLog.debug("path : " + path);
					 			 
							     // The watchdog runs once after 4000 ms. If a listener is set and
							     // the content has not reported ready, it sends (100, "7"); the
							     // timer then cancels itself either way.
							     final Timer timer = new Timer();
							     final ViewDravibex view = ViewDravibex.this;
					             final TimerTask logTask = new TimerTask(){
					                 @Override
					                 public void run() {
					                	 
					                    if (view.listener != null){
					                    	if (!view.ready) {
									    		if (view.listener != null)	{
									    			view.listener.onTrigger(100, "7");
									    		}
						                	}
					                    	DravibexLog.info("readyState : "+String.valueOf(view.ready));
					                    }
					                    timer.cancel();
					                 }
					             };
					             timer.schedule(logTask, 4000); //ms
						
								 // Paths containing "banner" fill the root, and all others wrap
								 // their content. The same params are later used for both the
								 // content view and the menu.
								 if (path.contains("banner")) {
									 contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
								 } else {
									 contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
								 }		 
								 // Maps content notifications to listener codes. A null key or
								 // value becomes "", and the method always returns 0.
								 OnNotifyListener notifyListener = new OnNotifyListener() {
									@Override
									public int onNotify(String key_, String value_) {

										String key = "";
										String value = "";

										if (key_ != null) key = key_; else key = "";
										if (value_ != null) value = value_; else value = "";

										DravibexLog.debug("key : " + key);
										DravibexLog.debug("value : " + value);

										// play/ready also sends message 100, which starts
										// playback; play/tap only marks the content as ready.
										if (key.equals("play")) {
								    		if (value.equals("tap")) {
								    			view.ready = true;
								    		} else if (value.equals("ready")) {
								    			view.ready = true;
								    			if (view.listener != null) view.listener.onTrigger(100, "2");
								    			mainHandler.sendEmptyMessage(100);
								    			DravibexLog.info("ready");
								    		} else if (value.equals("end")) {
								    			if (view.listener != null) view.listener.onTrigger(100, "4");
								    			DravibexLog.info("end");
								    		} else if (value.equals("getDataPath")) {
								    			// Answers the content's request with the current
								    			// dataPath under the getData key.
								    			contentsView.notify("getData", dataPath);
								    		}
								    	} else if (key.equals("actn")) {
								    		if (value.equals("")) {
								    			DravibexLog.error("value does not exist");
								        	}else {
								        		// close maps to (300, "0"), the same code the menu
								        		// close button sends; any other action value is
								        		// forwarded as (200, value).
								        		if (value.equals("close")) {
								        			if (view.listener != null) view.listener.onTrigger(300, "0");
								        		} else {
								        			if (view.listener != null) view.listener.onTrigger(200, value);
								        		}
								        	}
								    	} else if (key.equals("expend")) {
								    		if (value.equals("")) {
								    			DravibexLog.error("value does not exist");
								        	} else {
								        		if (value.equals("start")) {
								        			if (view.listener != null) {
								        				view.listener.onTrigger(100, "10");
								        			}
								        		} else if (value.equals("complete")) {
								        			if (view.listener != null) {
								        				view.listener.onTrigger(100, "11");
								        			}
								        		}
								        	}
								    	} else if (key.equals("layout")) {
								    		// four comma-separated values passed to setTouchAdMode
								    		if (!value.equals("")) {
								    			// For example, "10,20,300,400" splits into four
								    			// parts, and 20 becomes bannerHeight; any other part
								    			// count is ignored.
								    			String[] sArray = value.split(",");
								        		if (sArray.length == 4){
													view.contentsView.setTouchAdMode(true, Float.valueOf(sArray[0]), Float.valueOf(sArray[1]), Float.valueOf(sArray[2]), Float.valueOf(sArray[3]));
													// Only full-screen contents, whose path contains
													// neither "banner" nor "icon", get the close, replay
													// and sound buttons laid out from the second value.
													if (!view.contentsPath.contains("banner") && !view.contentsPath.contains("icon")) {
														final float bannerHeight = Float.valueOf(sArray[1]);
														if (!view.closeHidden) view.menu.setClosePath("adlib/dravibex_btn_close.png");
                                                        view.menu.setReplayPath("adlib/dravibex_btn_replay.png");
													    view.updateSoundIcon();
													    view.menu.layoutButtons(bannerHeight);
													}
								        		}
								        	}
								    	} else if (key.equals("point")) {
								    		// no action for this key
								    	} else if (key.equals("gyro")) {
								    		if (value.equals("")) {
								    			DravibexLog.error("value does not exist");
								        	} else {
								        		// gyro on and off map to (500, "1") and (500, "2");
								        		// any other value is ignored.
								        		if (value.equals("on")) {
								        			if (view.listener != null) view.listener.onTrigger(500, "1");
								        		} else if (value.equals("off")) {
								        			if (view.listener != null) view.listener.onTrigger(500, "2");
								        		}
								        	}
								    	} else if (key.equals("mic")) {
								    		if (value.equals("")){
								    			DravibexLog.error("value does not exist");
								        	} else {
								        		// mic uses (500, "3") and (500, "4") in the same
								        		// way.
								        		if (value.equals("on")){
								        			if (view.listener != null) view.listener.onTrigger(500, "3");
								        		} else if (value.equals("off")) {
								        			if (view.listener != null) view.listener.onTrigger(500, "4");
								        		}
								        	}
								    	} else {
											DravibexLog.error("Unknown key : " + key + " (value : " + value + ")");
								    	}
										return 0;
									}
								 };

                                 // isReady has normally built the loader during start already; one
                                 // is built here only if it is still null.
                                 if(view.loader == null) {
                                     DravibexLog.warn("tridloader is null");
                                     try{
                                         view.loader = new TriDLoader(view.context, view.mainHandler, view.engineVersion, view.enginePath, view.stateHandler, TriDEngineManager.supports64Bit());
                                     } catch (Exception e){
                                         DravibexLog.warn("Exception : " + e.toString());
                                     }
                                 }

                                 if(view.loader == null) {
                                     DravibexLog.error("tridloader is null");
                                 }else {
                                     // The loader's resolved engine path replaces the one taken
                                     // from the parameters.
                                     view.enginePath = view.loader.getEnginePath();
                                     view.localEngine = view.loader.isLocalEngine();
                                 }

                                 // without a path from the loader, fall back to the internal engine folder of this version
                                 if(view.enginePath.equals("")){
                                     DravibexLog.debug("tridloader is none : try set value...");
                                     // For engine version 1125 this gives the files directory path
                                     // followed by /tridadrra1125.
                                     view.enginePath = new StringBuilder(view.context.getFilesDir().getPath()).append("/tridadrra").append(view.engineVersion).toString();
                                     view.localEngine = false;
                                 }

                                 DravibexLog.info("engine_path : "+view.enginePath);
                                 DravibexLog.info("is_local_engine : "+String.valueOf(view.localEngine));

                                 try{
                            		 File file = new File(view.enginePath);
                            		 // The content view is created only when the engine folder
                            		 // exists; otherwise the host gets (100, "6").
                            		 if (file.exists()) {

										 // Releases any view left from an earlier message 0 before
										 // replacing it.
										 if (contentsView != null)
											 contentsView.release();

										 menu = new ViewDravibexMenu(view.context, view);
                                         contentsView = new ViewTriDContentsView(view.context, notifyListener, view.enginePath, view.localEngine);

										 contentsView.setFocusable(true);
										 contentsView.setFocusableInTouchMode(true);
										 contentsView.setZOrderOnTop(true);
										 contentsView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
										 new Handler(Looper.getMainLooper()).post(new Runnable(){
											@Override
											public void run() {
												try {
													rootLayout.addView(contentsView, contentLayoutParams);
													rootLayout.addView(menu, contentLayoutParams);
								        		} catch (Exception ex) {
									    			if (view.listener != null) {
									    				view.listener.onTrigger(100, "7");
									    				DravibexLog.error("Exception : " + ex.toString());
									    			}
								        		}
											}
										});
                            		 } else {
                            			if (view.listener != null) view.listener.onTrigger(100, "6");
                            			DravibexLog.error("internal-engine does not exist");
                            		 }
                            	 } catch (Exception ex) {
                            		 if (view.listener != null) view.listener.onTrigger(100, "7");	
					    			 DravibexLog.error("Exception : " + ex.toString());
                            	 }
                            	 // Makes whichever content view is set at this point visible and
                            	 // loads path into it.
                            	 if (contentsView != null) {
                            		 contentsView.setVisibility(View.VISIBLE);
									 contentsView.goToApp(path, null);
									 DravibexLog.info("gotoapp [" + path + "]");
                            	 }
								 
								 DravibexLog.trace("}");
								 break;
							// Message 100 starts playback by sending the play action, the current
							// sound state and the screen layout, then reports (100, "3"). Without
							// a content view the host gets (100, "7") instead.
							case 100:
								if (contentsView == null) {
					    			if (ViewDravibex.this.listener!=null) {
					    				ViewDravibex.this.listener.onTrigger(100, "7");
					    				DravibexLog.error("triDContentsView is null");
					    			}
					    		} else {
                                    contentsView.notify("action", "play");
                                    contentsView.notify("sound", soundOff?"off":"on");
                                    setContentType(contentType,contentId);
                                    if (ViewDravibex.this.listener != null) ViewDravibex.this.listener.onTrigger(100, "3");
                                    DravibexLog.info("try play...");
					    		}
				    			break;
							default:
								break;
		        		}
				 		
				 		DravibexLog.trace("}");
		        	}
		        };
		        // Reads the loader state on every message. Only STATE_ERROR reaches the listener, as
		        // (100, "9"); STATE_NONE and STATE_READY are ignored.
		        stateHandler = new Handler(Looper.getMainLooper()){
		        	public void handleMessage(Message msg) {
				    	DravibexLog.trace("{");
				    	DravibexLog.debug("msg.what : " + msg.what);
				    	// Reads the loader held in the field set by isReady; the message itself
				    	// only supplies msg.what for the log.
				    	int state = loader.getState();
				    	switch (state) {
				            case TriDLoader.STATE_NONE:
				            case TriDLoader.STATE_READY:
				            	break;
				            case TriDLoader.STATE_ERROR:
				            	if (ViewDravibex.this.listener != null) {
				                	ViewDravibex.this.listener.onTrigger(100, "9");
				                }
				            	break;
				            default :
				            	break;
				    	}
				    	DravibexLog.debug("triDLoader state : " + String.valueOf(state));
				    	DravibexLog.trace("}");
					}
		        };
		        // Readiness decides the result: the ringer-based sound state is read only when
		        // ready, and otherwise start returns "4".
		        rootLayout.setVisibility(View.VISIBLE);
		        if (isReady()) {
		        	setSoundStatus();
	            } else {
					result = "4";
	            }
			} catch (Exception e) {
				result = "2";
				DravibexLog.error("Exception : " + e.toString());
			}
		}
		DravibexLog.debug("result : "+ result);
		DravibexLog.trace("}");
		return result;
    }
	
	/**
	 * The vibrate icon takes precedence over the on and off icons, but the content is only told on
	 * or off. In vibrate mode setSoundStatus has already set soundOff to true.
	 */
	final void updateSoundIcon(){
		DravibexLog.trace("{");
		String soundPath = "";
		if (vibrateMode) {
			soundPath = "adlib/dravibex_vib_mode.png";
		} else {
			soundPath = soundOff?"adlib/dravibex_sound_off.png":"adlib/dravibex_sound_on.png";
		}
		if (menu!=null) {
			menu.setSoundPath(soundPath);
		}
		if (contentsView != null) {
			contentsView.notify("sound", soundOff?"off":"on");
		}
		DravibexLog.trace("}");
	}
	
	/**
	 * Maps the ringer mode to the two flags. Silent gives sound off, vibrate gives the vibrate
	 * icon with sound off, and normal gives sound on. An unknown mode keeps the previous flags.
	 */
	private void setSoundStatus() {
		DravibexLog.trace("{");
		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);      
		int mode = audio.getRingerMode();
	
		if (mode == AudioManager.RINGER_MODE_SILENT) {
            DravibexLog.debug("AudioManager.RINGER_MODE_SILENT");
            vibrateMode = false;
            soundOff = true;
        }else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
		    DravibexLog.debug("AudioManager.RINGER_MODE_VIBRATE");
		    vibrateMode = true;
		    soundOff = true;
		}else if (mode == AudioManager.RINGER_MODE_NORMAL)  {
		    DravibexLog.debug("AudioManager.RINGER_MODE_NORMAL");
		    vibrateMode = false;
		    soundOff = false;
		}else {
		    DravibexLog.debug("AudioManager.unknown");
		    DravibexLog.debug("AudioManager.getRingerMode() : " + String.valueOf(mode));
		}

		// Music that is already playing forces sound off, whatever the ringer mode.
		if (audio.isMusicActive()) {
		    DravibexLog.info("music active");
		    soundOff = true;
		}

		DravibexLog.trace("}");
	}
	
	/**
	 * Returns true only when the device supports OpenGL ES 2.0 or later and the loader is ready,
	 * or is in STATE_NONE or STATE_READY. Any exception while reading the state gives false.
	 */
	private boolean isReady() {

		DravibexLog.trace("{");
		boolean result = false;

		DravibexLog.trace("{");
		final ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = activityMgr.getDeviceConfigurationInfo();
		DravibexLog.trace("}");
		// reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 means ES 2.0, and
		// 0x30000 (ES 3.0) also passes.
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

		if(supportsEs2) {
			if (context==null) {
				DravibexLog.error("context is null");
			} else {
				// A new loader is built on each call and replaces any previous one; it receives
				// both handlers built in start.
				loader = new TriDLoader(context, mainHandler, engineVersion, enginePath, stateHandler, TriDEngineManager.supports64Bit());
			}
			
			if(loader!=null){
				result = loader.ready();
				// when ready() fails, STATE_NONE and STATE_READY still count as ready
				if(!result){
					try {
						int state = loader.getState();
						
						DravibexLog.trace("state ::: " + state);
						
						if((state == TriDLoader.STATE_NONE) || (state == TriDLoader.STATE_READY)){
							result = true;
						}else{
							result = false;
						}
						DravibexLog.debug("state : " + String.valueOf(state));						
												
			    	} catch(Exception e) {  
			    		result = false;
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
	
	/**
	 * Clears the content view, menu and root, so later onPause and onResume do nothing; start must
	 * run again to show content.
	 */
	public final void release(){
		if (contentsView != null) {
			contentsView.release();
			contentsView = null;
		}
		if (menu != null) {
			menu = null;
		}
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		removeAllViews();
	}
	
	/**
	 * Builds the screenLayout string from the type, the id and the current size. ICON with id a1
	 * at 300x200 gives "ICON,a1,300,200,1,1,0.3,0.3", BANNER gives "BANNER,a1,300,200" and any
	 * other type gives "FULL,300,200". Width and height are 0 until the view has been laid out.
	 */
	public void setContentType(String type,String id) {
		contentType = type;
		contentId = id;
		int width = getWidth();
		int height = getHeight();
		String screenLayout = "";
		if(type.equals("ICON")){
			screenLayout = String.format("%s,%s,%s,%s,1,1,0.3,0.3",type,id,String.valueOf(width),String.valueOf(height));
		} else if(type.equals("BANNER")){
			screenLayout = String.format("%s,%s,%s,%s",type,id,String.valueOf(width),String.valueOf(height));
		} else {
			screenLayout = String.format("FULL,%s,%s",String.valueOf(width),String.valueOf(height));
		}
		if(contentsView != null) contentsView.notify("screenLayout", screenLayout);
	}
	
	/**
	 * Expects the content view built on message 0. It sends the same sequence as menu event 1 and
	 * reports (100, "5").
	 */
	public final void replay(){
		contentsView.notify("Replay", "");
		contentsView.notify("sound", soundOff?"off":"on");
		setContentType(contentType,contentId);
    	if (listener != null) listener.onTrigger(100, "5");
    	DravibexLog.info("replay");
    }

	 
	@Override
	public final void onMenuAction(int event) {

		switch(event){
			// close
			case 0:
				if (listener != null) {
                    listener.onTrigger(300, "0");
                }
                break;
			// replay
			case 1:
				contentsView.notify("Replay", "");
				contentsView.notify("sound", soundOff?"off":"on");
				setContentType(contentType,contentId);
				if (listener != null) listener.onTrigger(100, "5");
				break;
			// sound toggle
			case 2:
				// Toggling leaves vibrate mode so the icon shows on or off. Starting with sound
				// on, one toggle sets soundOff to true, shows the sound-off icon and tells the
				// content off.
				vibrateMode = false;
        		soundOff = !soundOff;
        		updateSoundIcon();
        		if (menu != null) menu.redraw();
				break;
			default :
				break;
		}
	}
	
	/**
	 * Logs each result and forwards it to the current listener; results are dropped once onDestroy
	 * has cleared the listener.
	 */
	protected ViewOnDravibexListener triggerListener = new ViewOnDravibexListener() {
		@Override
		public void onTrigger(int resultCode, String resultMessage) {
			DravibexLog.debug("result : "+String.valueOf(resultCode));
			DravibexLog.debug("message : " + resultMessage);
			if (listener != null) {
				listener.onTrigger(resultCode, resultMessage);
			}
		}
	};
}
