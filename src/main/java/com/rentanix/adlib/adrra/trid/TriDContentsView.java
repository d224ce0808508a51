/*
 * Embeds a native 3D engine, reached through a TriDBrowser instance, in a GLSurfaceView and routes
 * input to it. The constructor creates the engine first, then sets up a translucent OpenGL ES 2.0
 * surface, a Renderer and an accelerometer listener. Touch events arrive on the UI thread and
 * become numeric message types with coordinates packed into one int. They are queued in the
 * Renderer under a lock, and the GL thread delivers them to the engine before and after each
 * browser.draw(). onResume and onPause switch the renderer's paused flag, the engine's pause
 * state, the render mode and the sensor registration together. Accelerometer changes reach the
 * engine through notify as a text message.
 */
package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Tri-D contents view Application Programming Interface(API)
 * for integrate into view with native android application
 */
public class TriDContentsView extends GLSurfaceView {

	/**
	 * Shared by the static ContextFactory and checkEglError, which have no instance to take a tag
	 * from.
	 */
	private static String TAG = "TriDContentsView";
	private static final boolean DEBUG = false;
	/**
	 * Set only by showLog(); it gates the debug log lines in goToApp, onResume and onPause.
	 */
	private boolean showLog = false;
	private TriDBrowser engineAPI;
	private Renderer myRenderer;

	private SensorManager sensorManager;
	private AccelerationListener accelerationListener;
	private Sensor accelerationSensor;
	/**
	 * Starts at -1 so the first sensor reading always passes the SENSOR_CHECK_TIME gap check.
	 */
	private long lastUpdateForAccelerationSensor = -1;

	/**
	 * Per-axis change, in the sensor's units, below which a new reading is not forwarded; all
	 * three axes must stay under it for the reading to be dropped.
	 */
	private static final float SENSOR_THRESHOLD = 0.1f;
	/**
	 * Dividing by this negative value turns a reading into units of gravity with its sign flipped,
	 * e.g. 9.81 on an axis becomes -1.0.
	 */
	private static final float GRAVITY = -9.81f;
	private float accelerationX = 0.0f;
	private float accelerationY = 0.0f;
	private float accelerationZ = 0.0f;

	private static final int INVALID_POINTER_ID = -1;

	/**
	 * Message type codes given to Renderer.enqueue; of these only WM_MOUSEMOVE and
	 * WM_USER_TOUCHES_MOVED may be merged in the queue.
	 */
	private static final int WM_MOUSEMOVE = 0x200;
    private static final int WM_LBUTTONDOWN = 0x201;
    private static final int WM_LBUTTONUP = 0x202;
	private static final int WM_MOUSEWHEEL = 0x20A;
    private static final int WM_USER_TOUCHES_BEGAN = 0x401;
    private static final int WM_USER_TOUCHES_MOVED = 0x402;
    private static final int WM_USER_TOUCHES_ENDED = 0x403;

    /**
     * wParam flags for WM_MOUSEMOVE: MK_LBUTTON marks a one-pointer drag, MK_MBUTTON a two-pointer
     * pan.
     */
    private static final long MK_LBUTTON = 0x0001;
	private static final long MK_MBUTTON = 0x0010;
    /**
     * Used only in the wheel formula, where multiplying by WHEEL_DELTA and dividing by
     * WHEEL_DELTA/12 amounts to 12 times the change in pointer distance.
     */
    private static final float WHEEL_DELTA = 120f;
	/**
	 * Minimum gap in milliseconds between two sensor readings that are examined at all.
	 */
	private static final long SENSOR_CHECK_TIME = 100L;

	/**
	 * Pointer id of the gesture's ACTION_DOWN; reset after that pointer lifts, so WM_LBUTTONUP is
	 * sent at most once per gesture.
	 */
	private int mActivePointerId;
	/**
	 * Distance between the first two pointers when the second one went down; -1 when no pinch is
	 * being tracked.
	 */
	private float initialDistance;
	/**
	 * Distance at the previous two-pointer move, the base for each wheel delta.
	 */
	private float prevDistance;
	/**
	 * Last packed coordinate for each pointer id, used to drop move events whose position has not
	 * changed; emptied on every ACTION_DOWN.
	 */
	private HashMap<Integer, Integer> touchMap;
	/**
	 * Set by a two-pointer move; the next pointer lift then sends one plain WM_MOUSEMOVE at the
	 * pinch centre and clears it.
	 */
	private boolean multipleTouched;
    
    private Context context;

    /**
     * Order matters: engineAPI must exist before init(), because the ContextFactory and Renderer
     * built there keep a reference to it.
     */
    public TriDContentsView(Context context, String encryptID, String encryptSecret, String sdPath, OnNotifyListener notifyListener, String assetPath, boolean transparent, boolean forceLegacy) {
        super(context);
		this.context = context;
		try {
            // With forceLegacy the caller's assetPath is ignored and replaced with the app's
            // private files directory.
            if (forceLegacy) {
                assetPath = context.getFilesDir().getAbsolutePath();
            }
	    	engineAPI = new TriDBrowser(getContext(), encryptID, encryptSecret, sdPath, notifyListener, assetPath, transparent, forceLegacy);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	Log.e("error", "TriDContentsView - error on TriDContentsView [1].");
	        // On any failure the constructor throws here, before init(), so no view without an
	        // engine and renderer is handed to the caller.
	        throw new RuntimeException(e);
	    } catch (StackOverflowError e) {
	    	Log.e("error", "TriDContentsView - error on TriDContentsView [2]." + e);
	        throw new RuntimeException(e);
	    } catch (Error e) {
	    	Log.e("error", "TriDContentsView - error on TriDContentsView [3]." + e);
	    	throw new RuntimeException(e);
	    } catch (Throwable e) {
	    	Log.e("error", "TriDContentsView - error on TriDContentsView [4].");
	    	throw new RuntimeException(e);
	    }

		sensorManager = null;
		accelerationListener = null;
		accelerationSensor = null;

		// Touch tracking starts with no active pointer and no pinch.
		mActivePointerId = INVALID_POINTER_ID;
		initialDistance = -1;
		prevDistance = -1;
		multipleTouched = false;
		touchMap = new HashMap<Integer, Integer>();

        // Minimums passed to ConfigChooser: any config with at least 16 depth bits and any stencil
        // size is accepted.
        int depth = 16, stencil = 0;

		// Always the translucent path, so the surface is TRANSLUCENT and the chooser requires
		// exactly 8 bits each of red, green, blue and alpha.
		init(true, depth, stencil);

	    // First registration; onPause unregisters the listener and onResume registers it again.
	    sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
	    accelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    accelerationListener = new AccelerationListener();
	    sensorManager.registerListener(accelerationListener, accelerationSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * The engine is told through notify before its own logging is switched on; after this the
     * view's debug lines are written too.
     */
    public void showLog() {
    	notify("setContentsOption", "showLog");
    	engineAPI.enableLog(true);
    	showLog = true;
    }
    
	/**
	 * Packs two 16-bit values into one int, l in the low half and h in the high half; e.g. l=100,
	 * h=200 gives 100 | (200 << 16) = 13107300. Callers cut coordinates to int and then to short
	 * before packing.
	 */
	private static int makeLong(short l, short h) {
		return (l & 0xffff) | ((h & 0xffff) << 16); 
	}
    
    /**
     * navigate window
     * @param url url
     * @param title title
     */
	public void goToApp(String url, String title) {
		// A null url is ignored without a message, and every Throwable from the engine is logged
		// and swallowed, so the caller never sees a failure.
		try {
	        if ( url != null ) {
	            if ( showLog ) {
	                Log.d("log", "goToApp - " + url + ", " + title);
	            }
	            engineAPI.goToApp(url, title);
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	Log.e("error", "TriDContentsView - error on goToApp [1].");
	        return;
	    } catch (StackOverflowError e) {
	    	Log.e("error", "TriDContentsView - error on goToApp [2]." + e);
	        return;
	    } catch (Error e) {
	    	Log.e("error", "TriDContentsView - error on goToApp [3]." + e);
	    	return;
	    } catch (Throwable e) {
	    	Log.e("error", "TriDContentsView - error on goToApp [4].");
	    	return;
	    }
	}

    /**
     * notify message
     * @param id event id
     * @param param parameters
     */
	public void notify(String id, String param) {
		// Used by showLog and by the accelerometer listener; like goToApp, every Throwable is
		// logged and swallowed.
		try {
			engineAPI.notifyMessage(id, param);
		} catch (Exception e) {
	    	e.printStackTrace();
	    	Log.e("error", "TriDContentsView - error on notify [1].");
	        return;
	    } catch (StackOverflowError e) {
	    	Log.e("error", "TriDContentsView - error on notify [2]." + e);
	        return;
	    } catch (Error e) {
	    	Log.e("error", "TriDContentsView - error on notify [3]." + e);
	    	return;
	    } catch (Throwable e) {
	    	Log.e("error", "TriDContentsView - error on notify [4].");
	    	return;
	    }
	}
	
	/**
	 * Passes straight to the engine with no error handling, unlike goToApp and notify.
	 */
	public String getPath() {
    	return engineAPI.getPath();
    }

	/**
	 * The base GLSurfaceView resume runs first, then the frame loop is unpaused and switched back
	 * to continuous rendering. The sensor is re-registered only when all three sensor objects
	 * exist.
	 */
	public void onResume() {
		super.onResume();
		myRenderer.paused = false;
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		engineAPI.pause(false);

		if ( sensorManager != null && accelerationListener != null && accelerationSensor != null ) {
			sensorManager.registerListener(accelerationListener, accelerationSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if ( showLog ) {
			Log.d("log", "onResume");
		}
	}
	
	/**
	 * Only releases the engine's sounds; rendering and the sensor listener are untouched.
	 */
	public void release() {
		engineAPI.releaseAllSounds();
	}
	
	/**
	 * paused is set before the base pause, so any frame drawn meanwhile returns at once.
	 * WHEN_DIRTY stops the continuous loop, and unregisterListener with no sensor removes the
	 * listener from every sensor.
	 */
	public void onPause() {
		myRenderer.paused = true;
		engineAPI.pause(true);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		if ( sensorManager != null && accelerationListener != null ) {
			sensorManager.unregisterListener(accelerationListener);
		}
		super.onPause();
		if ( showLog ) {
			Log.d("log", "onPause");
		}
	}

	/**
	 * Limits readings to one every SENSOR_CHECK_TIME ms and forwards one only when some axis moved
	 * by at least SENSOR_THRESHOLD from the last forwarded values. E.g. stored (0, 0, 9.81) and
	 * new (0.05, 0, 9.9) are dropped, because no axis differs by 0.1 or more.
	 */
	final class AccelerationListener implements SensorEventListener {
		public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public final void onSensorChanged(SensorEvent event) {
			// Wall-clock time, so a change to the system clock can shift the throttle.
			long CurTime = System.currentTimeMillis();
			if ( (CurTime - lastUpdateForAccelerationSensor) > SENSOR_CHECK_TIME ) {
				lastUpdateForAccelerationSensor = CurTime;

				float fx = event.values[0];
				float fy = event.values[1];
				float fz = event.values[2];
				if ( !(Math.abs(accelerationX - fx) < SENSOR_THRESHOLD) ||
						!(Math.abs(accelerationY - fy) < SENSOR_THRESHOLD) ||
						!(Math.abs(accelerationZ - fz) < SENSOR_THRESHOLD) ) {
					// The stored values are the raw readings, not the scaled ones, and change only
					// when a reading is forwarded, so a slow drift is measured from the last
					// forwarded reading.
					accelerationX = fx;
					accelerationY = fy;
					accelerationZ = fz;
					fx = fx / GRAVITY;
					fy = fy / GRAVITY;
					fz = fz / GRAVITY;
					// Three numbers separated by single spaces, e.g. a raw (0, 0, 9.81) becomes
					// "-0.0 -0.0 -1.0".
					String data = Float.toString(fx) + " " + Float.toString(fy) + " " + Float.toString(fz);
					TriDContentsView.this.notify("_SENSOR_ACCELERATION", data);
				}
			}
		}
	};

    /**
     * When true, coordinates are view-local; when false they are screen coordinates: raw for the
     * first pointer and view-local plus the view's offset for the others.
     */
    public boolean useRelativeCoord = true;
	/**
	 * Asks the engine whether the first pointer's position, in the chosen coordinate space, hits
	 * its content; a miss makes onTouchEvent return false so the event is not consumed.
	 */
	public boolean canProcessTouchEvent(MotionEvent event) {
		// check if event can be processed or not.
		int x = useRelativeCoord ? (int)event.getX() : (int)event.getRawX();
		int y = useRelativeCoord ? (int)event.getY() : (int)event.getRawY();
    	if (engineAPI.checkHitTest(x, y)==false) {
    		return false;
    	}
		return true;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// A touch that ends outside the hit area still ends in the engine.
		int endCode = event.getAction() & MotionEvent.ACTION_MASK;
		if ( endCode != MotionEvent.ACTION_UP && endCode != MotionEvent.ACTION_POINTER_UP
				&& endCode != MotionEvent.ACTION_CANCEL && !canProcessTouchEvent(event) ) return false;

		// Offset from view to screen coordinates, taken from the first pointer.
		// getRawX()/getRawY() give only that pointer, so other pointers add this offset when
		// useRelativeCoord is false.
		float dX = event.getRawX() - event.getX();
		float dY = event.getRawY() - event.getY();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        float x, y;
        int xy;
        int pointer, iid;
        int cnt, i;
        Integer storedValue;
        float px, py, pd;
        float secondX, secondY, wheelDelta;

		switch (actionCode) {
        // A new gesture sends WM_LBUTTONDOWN with wParam 0 and then WM_USER_TOUCHES_BEGAN with the
        // pointer id.
        case MotionEvent.ACTION_DOWN:
        	x = useRelativeCoord ? event.getX() : event.getRawX();
        	y = useRelativeCoord ? event.getY() : event.getRawY();
        	mActivePointerId = event.getPointerId(0);
        	multipleTouched = false;
        	xy = makeLong((short)(int)x, (short)(int)y);

        	// Clearing drops ids left from an earlier gesture, whose stored positions could
        	// otherwise suppress real moves.
        	touchMap.clear();
        	touchMap.put( Integer.valueOf(mActivePointerId), Integer.valueOf(xy) );

        	myRenderer.enqueue(WM_LBUTTONDOWN, 0, xy);
    		myRenderer.enqueue(WM_USER_TOUCHES_BEGAN, mActivePointerId, xy);

            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
        	// Index of the pointer that changed, read from the action bits; for ACTION_UP and
        	// ACTION_CANCEL it is 0.
        	pointer = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        	iid = event.getPointerId(pointer);

        	x = useRelativeCoord ? event.getX(pointer) : (event.getX(pointer) + dX);
        	y = useRelativeCoord ? event.getY(pointer) : (event.getY(pointer) + dY);
        	cnt = event.getPointerCount();

        		// Only the pointer that began the gesture produces WM_LBUTTONUP; any other pointer
        		// produces just WM_USER_TOUCHES_ENDED below.
        		if ( mActivePointerId == iid ) {
        			// 활성 포인터가 up되면...
            		xy = makeLong((short)(int)x, (short)(int)y);
            		myRenderer.enqueue(WM_LBUTTONUP, 0, xy);
            		mActivePointerId = INVALID_POINTER_ID;
        		}

        	// After a pinch, one plain WM_MOUSEMOVE with wParam 0 is sent. getPointerCount still
        	// counts the lifting pointer, so cnt == 2 means the pinch is ending and the midpoint
        	// of pointers 0 and 1 is its last centre.
        	if ( multipleTouched ) {
        		initialDistance = -1;

        		px = useRelativeCoord ? event.getX(0) : (event.getX(0) + dX);
        		py = useRelativeCoord ? event.getY(0) : (event.getY(0) + dY);
        		if ( cnt == 2 ) {
            		secondX = useRelativeCoord ? event.getX(1) : (event.getX(1) + dX);
            		secondY = useRelativeCoord ? event.getY(1) : (event.getY(1) + dY);

            		px = (px+secondX) * 0.5f;
            		py = (py+secondY) * 0.5f;
        		}
        		xy = makeLong((short)(int)px, (short)(int)py);

        		myRenderer.enqueue(WM_MOUSEMOVE, 0, xy);
        		multipleTouched = false;
        	}
    		// Sent for every up or cancel, whatever pointer it is and whether or not a pinch was
    		// active.
    		myRenderer.enqueue(WM_USER_TOUCHES_ENDED, iid, makeLong((short)(int)x, (short)(int)y));
        	break;
        case MotionEvent.ACTION_MOVE:
        	// Single-pointer dragging follows pointer index 0 only.
        	iid = event.getPointerId(0);
        	x = useRelativeCoord ? event.getX(0) : (event.getX(0) + dX);
        	y = useRelativeCoord ? event.getY(0) : (event.getY(0) + dY);
        	xy = makeLong((short)(int)x, (short)(int)y);

        	cnt = event.getPointerCount();
        	// Collects the pointers whose position changed in this event; only they get
        	// WM_USER_TOUCHES_MOVED at the end.
        	HashMap<Integer, Integer> tmp = new HashMap<Integer, Integer>();
        	// A one-pointer drag counts only when that pointer started the gesture; an unchanged
        	// packed position returns early and sends nothing.
        	if ( cnt == 1 && mActivePointerId == iid ) {
        		// 커서가 움직였으며, 멀티터치 포인터가 1개이고 버튼이 down된 상태일때...
        		if ( touchMap.get(Integer.valueOf(iid)) == xy ) {
        			// x와 y의 값이 저장된 값과 동일하면...
	            	return true;
        		} else {
            		touchMap.put( iid, xy );
            		myRenderer.enqueue(WM_MOUSEMOVE, MK_LBUTTON, xy);
            		tmp.put( Integer.valueOf(iid), Integer.valueOf(xy) );
        		}
        	}

        	// With two or more pointers each one is compared to its stored position, and the event
        	// is dropped only when every pointer is unchanged.
        	if ( cnt >= 2 ) {
        		int sameTouchCount = 0;
        		for ( i=0; i<cnt; ++i ) {
        			iid = event.getPointerId(i);
        			xy = makeLong((short)(int)(useRelativeCoord ? event.getX(i) : (event.getX(i) + dX)), (short)(int)(useRelativeCoord ? event.getY(i) : (event.getY(i) + dY)));

        			// 커서가 움직였으며, 멀티터치 포인터가 2개 이상일때...
        			storedValue = touchMap.get(Integer.valueOf(iid));
	    			if ( storedValue != null && storedValue.intValue() == xy ) {
	    				++sameTouchCount;
	    			} else {
	    				touchMap.put( Integer.valueOf(iid), Integer.valueOf(xy) );
	    				tmp.put( Integer.valueOf(iid), Integer.valueOf(xy) );
	    			}
        		}

        		if ( sameTouchCount == cnt ) {
        			// 멀티터치 포인터가 2개 이상인데, 모든 커서의 값이 저장된 값과 동일하면...
        			return true;
        		}
        	}

        	// Two pointers choose between a pan and a zoom. Within 20 px of initialDistance it is
        	// a pan: WM_MOUSEMOVE with MK_MBUTTON at the midpoint. Otherwise it is a wheel step,
        	// with delta = (pd - prevDistance) * 12 in the high half of wParam. E.g. prevDistance
        	// 100 and pd 110 give 120, and wParam = 120 << 16 = 7864320. initialDistance is not
        	// updated here, so zoom mode lasts until the distance comes back within 20 px of the
        	// start.
        	if ( cnt == 2 ) {
        		// 멀티터치 포인터가 2개일때...
        		px = useRelativeCoord ? event.getX(0) : (event.getX(0) + dX);
        		py = useRelativeCoord ? event.getY(0) : (event.getY(0) + dY);
        		x = useRelativeCoord ? event.getX(1) : (event.getX(1) + dX);
        		y = useRelativeCoord ? event.getY(1) : (event.getY(1) + dY);

            	pd = android.util.FloatMath.sqrt((px - x) * (px - x) + (py - y) * (py - y));
            	px = (px+x) * 0.5f;
            	py = (py+y) * 0.5f;

            	if ( Math.abs(pd - initialDistance) < 20 ) {
            		// 두 커서간 초기값과 현재값의 차이가 미비하면 MouseMove명령을 날린다.
            		myRenderer.enqueue(WM_MOUSEMOVE, MK_MBUTTON, makeLong((short)(int)px, (short)(int)py));
            	} else {
            		// 두 커서간 초기값과 현재값의 차이가 존재하면 MouseWheel명령을 날린다.
                	wheelDelta = (pd - prevDistance) * WHEEL_DELTA / (WHEEL_DELTA/12);
                	myRenderer.enqueue(WM_MOUSEWHEEL, makeLong((short)0, (short)(int)wheelDelta), makeLong((short)(int)px, (short)(int)py));
            	}
            	// Updated on every two-pointer move, so each wheel delta measures only the change
            	// since the previous event.
            	prevDistance = pd;
            	multipleTouched = true;
        	}

        	// HashMap iteration order is unspecified, so the order of these messages among several
        	// pointers is not fixed.
        	for ( Integer key : tmp.keySet() ) {
        		storedValue = tmp.get(key);
        		myRenderer.enqueue(WM_USER_TOUCHES_MOVED, key.intValue(), storedValue.intValue());
        	}
        	break;
        // initialDistance is set only when the second pointer lands, so a third pointer does not
        // reset it.
        case MotionEvent.ACTION_POINTER_DOWN:
        	if ( event.getPointerCount() == 2 ) {
        		// 멀티터치 포인터가 2개일때 초기 거리를 계산한다.
        		px = useRelativeCoord ? event.getX(0) : (event.getX(0) + dX);
        		py = useRelativeCoord ? event.getY(0) : (event.getY(0) + dY);
        		x = useRelativeCoord ? event.getX(1) : (event.getX(1) + dX);
        		y = useRelativeCoord ? event.getY(1) : (event.getY(1) + dY);

        		initialDistance = android.util.FloatMath.sqrt((px - x) * (px - x) + (py - y) * (py - y));
        		prevDistance = initialDistance;
        	}

        	// The new pointer is not added to touchMap, so its first move always counts as a
        	// change.
        	pointer = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        	iid = event.getPointerId(pointer);
        	// 터치포인터 관련 이벤트를 전송한다.
        	px = useRelativeCoord ? event.getX(pointer) : (event.getX(pointer) + dX);
        	py = useRelativeCoord ? event.getY(pointer) : (event.getY(pointer) + dY);
        	myRenderer.enqueue(WM_USER_TOUCHES_BEGAN, iid, makeLong((short)(int)px, (short)(int)py));
        	break;
        }

        // 이벤트 소비; MotionEvent를 뷰에서 처리하지 않고 여기서 처리하기때문에 뷰에서 처리하면 터치값을 받지 않는다.
        return true;
	}
	
	/**
	 * GLSurfaceView requires the EGL context factory and config chooser to be set before
	 * setRenderer, which also starts the GL thread; the Renderer is therefore created and set
	 * last.
	 */
	private void init(boolean translucent, int depth, int stencil) {
		/* By default, GLSurfaceView() creates a RGB_565 opaque surface.
		 * If we want a translucent one, we should change the surface's
		 * format here, using PixelFormat.TRANSLUCENT for GL Surfaces
		 * is interpreted as any 32-bit surface with alpha by SurfaceFlinger.
		 */
		if (translucent) {
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		/* Setup the context factory for 2.0 rendering.
		 * See ContextFactory class definition below
		 */
		setEGLContextFactory(new ContextFactory(engineAPI));

		/* We need to choose an EGLConfig that matches the format of
		 * our surface exactly. This is going to be done in our
		 * custom config chooser. See ConfigChooser class definition
		 * below.
		 */
		setEGLConfigChooser( translucent ?
				new ConfigChooser(8, 8, 8, 8, depth, stencil) :
					new ConfigChooser(5, 6, 5, 0, depth, stencil) );
		// Set the renderer responsible for frame rendering
		myRenderer = new Renderer(engineAPI);
		setRenderer(myRenderer);
	}

	/**
	 * One queued engine message: a type code from the WM_ constants, plus wParam and lParam as
	 * enqueue received them.
	 */
	final class TouchMessage {
		int type;
		long wParam;
		long lParam;
		
		public TouchMessage(int t, long w, long l) {
			type = t;
			wParam = w;
			lParam = l;
		}
		
		/**
		 * Used by dispatchPending to move queued messages into sendingMessages before the queue is
		 * cleared.
		 */
		public TouchMessage(TouchMessage msg) {
			type = msg.type;
			wParam = msg.wParam;
			lParam = msg.lParam;
		}
	}

	/**
	 * enqueue runs on the UI thread and dispatchPending on the GL thread; pendingMessages is
	 * guarded by its own monitor, while sendingMessages is used only inside dispatchPending.
	 */
	final class Renderer implements GLSurfaceView.Renderer {

		private TriDBrowser browser;
		private Vector<TouchMessage> pendingMessages;
		/**
		 * Read without the lock as a quick check in dispatchPending; written only while holding
		 * the pendingMessages lock.
		 */
		private boolean messagesPending = false;
		/**
		 * Written by the view's onResume and onPause, read at the start of each frame.
		 */
		boolean paused = false;
		
		public Renderer(TriDBrowser pBrowser) {
			browser = pBrowser;
			pendingMessages = new Vector<TouchMessage>();
		}
		
		/**
		 * Copies and clears the queue under the lock, then calls the engine outside it, so enqueue
		 * does not wait while the engine handles messages.
		 */
		private void dispatchPending() {
			if ( !messagesPending ) return;
			synchronized( pendingMessages ) {
				for ( TouchMessage msg : pendingMessages ) {
					sendingMessages.add(new TouchMessage(msg));
				}
				pendingMessages.clear();
				messagesPending = false;
			}
			for ( TouchMessage msg : sendingMessages ) {
				browser.sendTouchMessage(msg.type, msg.wParam, msg.lParam);
			}
			sendingMessages.clear();
		}

	    /**
	     * While paused, nothing is drawn or dispatched; touch messages keep queuing, with moves
	     * merged, and are delivered on the first frame after resume.
	     */
	    public final void onDrawFrame(GL10 gl) {
			if ( paused ) {
				return;
			}
	        
	        try {
	        	// do all the pending stuff
	        	dispatchPending();

	        	if ( browser != null ) {
	        		browser.draw();
	        	}

	        	// we do it again to take into account commands that were queued as reaction to Draw
	        	// (input commands etc.)
	        	dispatchPending();
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        	Log.e("error", "TridRenderer - error on onDrawFrame [1].");
	            return;
	        } catch (StackOverflowError e) {
	        	Log.e("error", "TridRenderer - error on onDrawFrame [2]." + e);
	            return;
	        } catch (Error e) {
	        	Log.e("error", "TridRenderer - error on onDrawFrame [3]." + e);
	        	return;
	        } catch (Throwable e) {
	        	Log.e("error", "TridRenderer - error on onDrawFrame [4].");
	        	return;
	        }
	    }

	    /**
	     * Forwards every surface size change to the engine; failures are logged and dropped.
	     */
	    public final void onSurfaceChanged(GL10 gl, int width, int height) {
	        try {
	        	browser.setViewSize(width, height);
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        	Log.e("error", "TridRenderer - error on onSurfaceChanged [1].");
	            return;
	        } catch (StackOverflowError e) {
	        	Log.e("error", "TridRenderer - error on onSurfaceChanged [2]." + e);
	            return;
	        } catch (Error e) {
	        	Log.e("error", "TridRenderer - error on onSurfaceChanged [3]." + e);
	        	return;
	        } catch (Throwable e) {
	        	Log.e("error", "TridRenderer - error on onSurfaceChanged [4].");
	        	return;
	        }
	    }

	    /**
	     * Engine setup for a new context happens in ContextFactory.createContext, not here.
	     */
	    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    	// do nothing.
	    }

	    Vector<TouchMessage> sendingMessages = new Vector<TouchMessage>();
	    
		/**
		 * Only mergeable types can replace an earlier queued message; every other type is always
		 * kept.
		 */
		private static boolean isMergeable(int type) {
			if ((type == TriDContentsView.WM_MOUSEMOVE ||
			     type == TriDContentsView.WM_USER_TOUCHES_MOVED)) {
				return true;
			}
			return false;
		}
		
		/**
		 * For a mergeable type, the scan walks back over the trailing run of mergeable messages.
		 * It removes the nearest one that is any WM_MOUSEMOVE, or a WM_USER_TOUCHES_MOVED with the
		 * same pointer id, then appends the new message at the end. A non-mergeable message stops
		 * the scan, so moves never cross button or begin/end messages. E.g. [DOWN, MOVE a,
		 * TMOVED(1) a] plus MOVE b gives [DOWN, TMOVED(1) a, MOVE b].
		 */
		public final void enqueue(int type, long w, long l) {
			synchronized( pendingMessages ) {
				TouchMessage msg = new TouchMessage(type, w, l);
				
				if ( isMergeable(msg.type) ) {
					// check if we can do the merge
					for ( int i=pendingMessages.size()-1; i>=0 ; --i ) {
						TouchMessage cur = pendingMessages.get(i);
						if ( !isMergeable(cur.type) ) {
							break;
						}
						boolean doMerge = false;
						if ( msg.type == cur.type ) {
							if (cur.type == TriDContentsView.WM_MOUSEMOVE ) {
								// we can always merge mouse moves
								doMerge = true;
							}
							else if (cur.type == TriDContentsView.WM_USER_TOUCHES_MOVED) {
								if (cur.wParam == msg.wParam) {
									// if vertex id is same, this is just part of dragging
									doMerge = true;
								}
							}
						}
						if ( doMerge ) {
							pendingMessages.remove(i);
							break;
						}
					}
				}
				
				pendingMessages.add(msg);
				messagesPending = true;
			}
		}
	}

    /**
     * Context factory for EGL v2.0
     */
    static final class ContextFactory implements GLSurfaceView.EGLContextFactory {

        /**
         * The attribute key paired with the value 2 in createContext's attribute list.
         */
        private static int contextClientVersion = 0x3098;
        
        public ContextFactory(TriDBrowser pBrowser) {
        	browser = pBrowser;
        }
        
        /**
         * Pending EGL errors are drained before the create call so the later check reports only
         * errors from eglCreateContext. Both checks only log, and the context is returned after
         * the engine's initFordeviceLost has run on the GL thread.
         */
        public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            Log.w(TAG, "creating OpenGL ES 2.0 context");
            checkEglError("Before eglCreateContext", egl);
            int[] attrib_list = {contextClientVersion, 2, EGL10.EGL_NONE};
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);

            // pass the engine to object so that it can do device-specific init
            browser.initFordeviceLost();

            return context;
        }

        /**
         * The engine's deviceLost runs before eglDestroyContext, while the context still exists.
         */
        public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        	Log.w(TAG, "destroyContext");
        	
        	// Here we have detect that the device is to be lost
        	
        	// pass engine to do device-lost specific actions
        	browser.deviceLost();
        	
            egl.eglDestroyContext(display, context);
        }
        
        
        TriDBrowser browser;
    }

    /**
     * Loops until eglGetError returns EGL_SUCCESS and logs each code in hex, which also leaves the
     * EGL error state cleared.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }
    
    
    /**
     * Choose a configuration with exactly the specified r,g,b,a sizes,
     * and at least the specified depth and stencil sizes.
     */
    static final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

        /**
         * Red, green, blue and alpha must match exactly; depth and stencil are minimums.
         */
        public ConfigChooser(int r, int g, int b, int a,
                int depth, int stencil) {
            mRedSize = r;
            mGreenSize = g;
            mBlueSize = b;
            mAlphaSize = a;
            mDepthSize = depth;
            mStencilSize = stencil;
        }

        /* This EGL config specification is used to specify 2.0 rendering.
         * We use a minimum size of 4 bits for red/green/blue, but will
         * perform actual matching in chooseConfig() below.
         */
        private final static int EGL_OPENGL_ES2_BIT = 4;
        private final static int[] s_configAttribs2 =
        {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };

        /**
         * Queries EGL twice, first for the number of matching configs and then for the configs
         * themselves; returns null when none match the base spec.
         */
        public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

            /* Get the number of minimally matching EGL configurations
             */
            int[] num_config = new int[1];
            egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

            int numConfigs = num_config[0];

            if (numConfigs <= 0) {
            	Log.d("error", "chooseConfig - No configs match configSpec");
            	return null;
            }

            /* Allocate then read the array of minimally matching EGL configs
             */
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

            /* Now return the "best" one
             */
            return chooseConfig(egl, display, configs);
        }

        /**
         * Filters for exact RGBA and at least the required depth and stencil. The first
         * multisampled config with 24 or more depth bits is returned at once; otherwise the one
         * with the most depth bits wins, ties keeping the earlier one. E.g. depth 16 then depth
         * 24, neither sampled, gives the 24-bit config.
         */
        private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
                EGLConfig[] configs) {
            int selectedDepthSize = 0;
            EGLConfig foundConfig = null;
            for (EGLConfig config : configs) {
                int d = getConfigAttrib(egl, display, config,
                        EGL10.EGL_DEPTH_SIZE);
                int s = getConfigAttrib(egl, display, config,
                        EGL10.EGL_STENCIL_SIZE);

                if ((d >= mDepthSize) && (s >= mStencilSize)) {
                    int r = getConfigAttrib(egl, display, config,
                            EGL10.EGL_RED_SIZE);
                    int g = getConfigAttrib(egl, display, config,
                            EGL10.EGL_GREEN_SIZE);
                    int b = getConfigAttrib(egl, display, config,
                            EGL10.EGL_BLUE_SIZE);
                    int a = getConfigAttrib(egl, display, config,
                            EGL10.EGL_ALPHA_SIZE);
                    int ss = getConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES);

                    if ((r == mRedSize) && (g == mGreenSize)
                            && (b == mBlueSize) && (a == mAlphaSize)) {
                    	// a multisampled config with a 24-bit depth buffer is taken at once
                    	if ( d >= 24 && ss > 0 ) {
                    		Log.d("log", "chooseConfig - selected sampling size = " + ss + ", d=" + d);
                    		return config;
                    	}
                    	if (selectedDepthSize < d ) {
                            selectedDepthSize = d;
                            foundConfig = config;
                            Log.d("log", "chooseConfig - selected depth size = " + selectedDepthSize);
                        }
                    }
                }
            }
            if ( foundConfig == null ) {
            	Log.d("error", "chooseConfig - nothing.");
            }
            return foundConfig;
        }

        /**
         * A failed query yields 0, so that attribute counts as zero bits; the result is read
         * through the reused one-element mValue buffer.
         */
        private int getConfigAttrib(EGL10 egl, EGLDisplay display,
                EGLConfig config, int attribute) {
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return 0;
        }

        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        private int[] mValue = new int[1];
    }

}
