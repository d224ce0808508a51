/*
 * Draws icons from app assets on a transparent SurfaceView layered above its window, and reports
 * taps on them. The setters record each icon's asset path and mark it present. layoutButtons turns
 * the present icons into a right-aligned row of rects, and redraw paints them. A touch dims the
 * pressed icon on down and restores it on up, and a release inside a rect passes that button's key
 * to the OnMenuActionListener.
 */
package com.rentanix.adlib.dravibex.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.rentanix.adlib.dravibex.util.DravibexLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ViewDravibexMenu extends SurfaceView {
	
	/**
	 * Paint alpha for a pressed icon, on the 0 to 255 scale, so about 39% opacity.
	 */
	private final int defaultAlpha = 100;
	
	private Context context;
	private SurfaceHolder holder;
	// key: 0 = close, 1 = replay, 2 = sound
	private HashMap<Integer, Rect> buttonRects = new HashMap<Integer, Rect>();
	private int buttonSize = 35;
	private boolean hasClose = false;
	private boolean hasReplay = false;
	private boolean hasSound = false;
	private OnMenuActionListener listener;
	
	private String closePath = "";
	private String replayPath = "";
	private String soundPath = "";
	
	public ViewDravibexMenu(Context context, OnMenuActionListener listener) {
		super(context);
		
		this.context = context;
		this.listener = listener;
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		
		// Converts dp to px; the compound assignment truncates, so 35 at density 1.5 gives 52 and
		// at 2.0 gives 70.
		this.buttonSize*= dm.density;
		
		this.holder = this.getHolder();
		this.holder.setFormat(PixelFormat.TRANSLUCENT);
		this.setZOrderOnTop(true);
	}
	
	/**
	 * 버튼 배치
	 */
	public final void layoutButtons(float bannerPercent) {
		// Needs a measured view, and the set*Path calls must come first. Close sits 10 px from the
		// right edge, with sound and then replay to its left. With width 720 and size 70 they span
		// x 640-710, 570-640 and 500-570, each with its top at height times bannerPercent.
		int x = this.getWidth() - this.buttonSize - 10;
		int y = (int) (this.getHeight() * bannerPercent);
		
		if(this.hasClose) {
			this.buttonRects.put(0, new Rect(x, y, x + this.buttonSize, y + this.buttonSize));
			x = x - this.buttonSize;
		}
		if(this.hasSound) {
			this.buttonRects.put(2, new Rect(x, y, x + this.buttonSize, y + this.buttonSize));
			x = x - this.buttonSize;
		}
		if(this.hasReplay) {
			this.buttonRects.put(1, new Rect(x, y, x + this.buttonSize, y + this.buttonSize));
		}
		
		this.redraw();
	}
	
	/**
	 * 버튼들을 다시 그려준다.
	 */
	public final void redraw() {
		// A null canvas, before the surface exists, skips drawing; the finally posts the canvas
		// even on the early return with no buttons.
		synchronized (holder) {
			Canvas canvas = holder.lockCanvas();
			if(canvas == null) return;

			try {
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				
				if(this.buttonRects.size() == 0) return;
				
				for(int key:this.buttonRects.keySet()) {
					Rect rect = this.buttonRects.get(key);
					drawIcon(canvas, getPath(key), rect, null);
				}
			} finally {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
	
	/**
	 * 버튼의 투명도 조정
	 */
	public void setMenuAlpha(int x, int y, int action) {
		Paint alphaPaint = new Paint();
		alphaPaint.setAlpha(this.defaultAlpha);
		synchronized (holder) {
			Canvas canvas = holder.lockCanvas();
			if(canvas == null) return;

			try {
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				
				if(this.buttonRects.size() == 0) return;
				
				for(int key:this.buttonRects.keySet()) {
					Rect rect = this.buttonRects.get(key);
					// Only ACTION_DOWN inside a rect draws dimmed; an UP repaints every icon
					// opaque, which undoes the press.
					if(rect.contains(x, y) && action == MotionEvent.ACTION_DOWN) {
						drawIcon(canvas, getPath(key), rect, alphaPaint);
					} else {
						if(action == MotionEvent.ACTION_MOVE) {
							continue;
						}
						drawIcon(canvas, getPath(key), rect, null);
					}
				}
			} finally {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
	
	/**
	 * Opens and decodes the asset on every draw, scales it to a buttonSize square and fits it into
	 * rect; an asset that cannot be opened is skipped and its trace printed.
	 */
	private void drawIcon(Canvas canvas, String asset, Rect rect, Paint paint) {
		AssetManager am = context.getAssets();
		if(am==null) {
			DravibexLog.debug("ASSETMANAGER IS NULL");
			return;
		}
		InputStream is = null;
		try {
			is = am.open(asset);
			Bitmap orgBitmap = BitmapFactory.decodeStream(is);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(orgBitmap, buttonSize, buttonSize, true);
			canvas.drawBitmap(scaledBitmap, null, rect, paint);
			scaledBitmap.recycle();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(is != null) {
				try { is.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		int action = event.getAction();
		if(action != MotionEvent.ACTION_MOVE) {
			setMenuAlpha(x, y, action);
		}

		return dispatchTouch(x, y, action);
	}
	
	/**
	 * Returning true for a DOWN inside a button makes Android deliver the rest of that gesture
	 * here; the listener fires only on an UP inside a rect.
	 */
	private boolean dispatchTouch(final int x, final int y, final int action) {
		synchronized (this.buttonRects) {
			if(this.buttonRects.size() == 0) return false;
			for(int key:this.buttonRects.keySet()) {
				Rect rect = this.buttonRects.get(key);
				if(rect.contains(x, y)) {
					if(action == MotionEvent.ACTION_UP) {
						this.listener.onMenuAction(key);									
					} 
					return true;
				}
			}
		}
		return false;
	}
	
	public void setClosePath(String asset) {
		this.hasClose = true;
		this.closePath = asset;
	}
	
	public void setReplayPath(String asset) {
		this.hasReplay = true;
		this.replayPath = asset;
	}
	
	public void setSoundPath(String asset) {
		this.hasSound = true;
		this.soundPath = asset;
	}

	/**
	 * Any key other than 0, 1 or 2 gives an empty path.
	 */
	private String getPath(int key) {
		String path = "";
		switch(key) {
			case 0 :
				path = this.closePath;
				break;
			case 1 :
				path = this.replayPath;
				break;
			case 2 :
				path = this.soundPath;
				break;
		}
		return path;
	}
}
