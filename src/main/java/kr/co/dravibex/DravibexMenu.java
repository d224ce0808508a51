/*
 * Draws up to three menu icons (close, replay and sound) from app assets onto a translucent
 * SurfaceView, in a row anchored at the right edge. Callers first enable icons with the set*Path
 * methods, then call layoutButtons once the view has a size; clearMenu removes everything. A touch
 * on an icon is drawn dimmed while pressed, and lifting the finger inside it reports the icon key
 * (0 close, 1 replay, 2 sound) to the listener.
 */
package kr.co.dravibex;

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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class DravibexMenu extends SurfaceView {
    private SurfaceHolder holder;
    private OnIconClickListener listener;
    /**
     * Alpha out of 255 used to draw an icon while it is pressed.
     */
    private final int alpha = 100;

    /**
     * Icon key to on-screen touch and draw area; filled only by layoutButtons and emptied only by
     * clearMenu.
     */
    private HashMap<Integer, Rect> hitRects = new HashMap<>();
    private Context context;
    /**
     * Given in dp, then converted to pixels once in the constructor.
     */
    private int iconSize = 35, iconMargin = 5;

    private boolean hasClose = false;
    private boolean hasReplay = false;
    private boolean hasSound = false;

    private String closePath = "";
    private String replayPath = "";
    private String soundPath = "";
    private String customClosePath = "";

    public DravibexMenu(Context context, OnIconClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // At density 3.0 the icon becomes 105px and the margin 15px.
        this.iconSize = (int) (this.iconSize * metrics.density);
        this.iconMargin = (int) (this.iconMargin * metrics.density);

        this.holder = getHolder();
        // A translucent format lets content behind the surface show through wherever the canvas is
        // cleared.
        this.holder.setFormat(PixelFormat.TRANSLUCENT);
    }

    /*
    메뉴 버튼 들을 겹치지 않게 오른쪽부터 배치
     */
    public final void layoutButtons(float percent) {
        // Example with width 1080, icon 105 and margin 15: close spans 960–1065, sound 855–960 and
        // replay 750–855, with no gap between icons. Their top edge sits at percent times the
        // height, for example 0.05 × 1920 = 96.
        int rightEdge = getWidth() - iconSize - iconMargin;

        int bottomEdge = (int) (getHeight() * percent);

        if (hasClose) {
            hitRects.put(0, new Rect(rightEdge, bottomEdge, rightEdge + iconSize, bottomEdge + iconSize));
            rightEdge -= iconSize;
        }

        if (hasSound) {
            hitRects.put(2, new Rect(rightEdge, bottomEdge, rightEdge + iconSize, bottomEdge + iconSize));
            rightEdge -= iconSize;
        }

        if (hasReplay) {
            hitRects.put(1, new Rect(rightEdge, bottomEdge, rightEdge + iconSize, bottomEdge + iconSize));
        }

        redraw();
    }

    public final void redraw() {
        // Locking on the holder keeps redraw, clearMenu and setMenuAlpha from interleaving their
        // lock and unlock of the canvas.
        synchronized (holder) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    // This early return still posts the cleared canvas, through the finally block.
                    if (hitRects.size() == 0) return;
                    for (Integer key : hitRects.keySet()) {
                        Rect rect = hitRects.get(key);
                        // Each draw reopens, decodes and rescales the asset.
                        drawIcon(canvas, getIconPath(key), rect, null);
                    }
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    public final void clearMenu() {
        synchronized (holder) {
            this.hitRects.clear();
            this.hasClose = false;
            this.hasReplay = false;
            this.hasSound = false;

            Canvas canvas = this.holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * On ACTION_DOWN the icon under the finger is drawn at alpha 100 and the others opaque; any
     * other action except MOVE redraws every icon opaque. onTouchEvent never passes MOVE here.
     */
    public void setMenuAlpha(int x, int y, int action) {
        Paint mPaint = new Paint();
        mPaint.setAlpha(alpha);

        synchronized (holder) {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    if (hitRects.size() == 0) return;
                    for (Integer key : hitRects.keySet()) {
                        Rect rect = hitRects.get(key);
                        if (rect.contains(x, y) && action == MotionEvent.ACTION_DOWN) {
                            drawIcon(canvas, getIconPath(key), rect, mPaint);
                        } else if (action != MotionEvent.ACTION_MOVE) {
                            drawIcon(canvas, getIconPath(key), rect, null);
                        }
                    }
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * A missing asset only prints a stack trace and nothing is drawn; the finally block closes the
     * stream in every case.
     */
    private void drawIcon(Canvas canvas, String iconPath, Rect rect, Paint paint) {
        InputStream stream = null;
        AssetManager assetManager = this.context.getAssets();
        if (assetManager != null) {
            try {
                stream = assetManager.open(iconPath);
                Bitmap original = BitmapFactory.decodeStream(stream);
                // Scaled to the pixel icon size, then stretched into the rectangle, which has the
                // same size.
                Bitmap iconBitmap = Bitmap.createScaledBitmap(original, this.iconSize, this.iconSize, true);
                canvas.drawBitmap(iconBitmap, null, rect, paint);
                iconBitmap.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        if (action != MotionEvent.ACTION_MOVE) {
            setMenuAlpha(x, y, action);
        }

        if (handleTouch(x, y, action)) {
            return true;
        }

        return false;
    }

    /*
    터치 이벤트 핸들링
     */
    private boolean handleTouch(int x, int y, int action) {

        synchronized (hitRects) {
            if (hitRects.size() == 0) return false;
            for (Integer key : hitRects.keySet()) {
                Rect rect = this.hitRects.get(key);
                if (rect.contains(x, y)) {
                    if (action == MotionEvent.ACTION_UP) {
                        this.listener.onIconClick(key);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Setting a path enables the icon, but it appears only after the next layoutButtons.
     */
    public void setClosePath(String closePath) {
        this.hasClose = true;
        this.closePath = closePath;
    }

    public void setReplayPath(String replayPath) {
        this.hasReplay = true;
        this.replayPath = replayPath;
    }

    public void setSoundPath(String soundPath) {
        this.hasSound = true;
        this.soundPath = soundPath;
    }

    /**
     * Does not enable the close icon; when close is enabled and this path is non-empty, it
     * replaces the close image.
     */
    public void setCustomClosePath(String path) {
    	this.customClosePath = path;
	}
    /**
     * Keys other than 0, 1 and 2 return an empty path.
     */
    private String getIconPath(int key) {
        String path = "";
        switch(key) {
            case 0: path = (!TextUtils.isEmpty(customClosePath))?customClosePath: closePath; break;
            case 1: path = replayPath; break;
            case 2: path = soundPath; break;
        }
        return path;

    }
}
