/*
 * OpenGL surface that shows up to 16 channels. For each channel it keeps a screen rect and the
 * latest DisplayInfo, and it forwards the bitmap and the rect to the GLRenderer whenever either
 * changes. Touch events from the activity update the zoom and pan values, kept within fixed
 * limits. captureImage draws the stored frames into one bitmap with a Canvas instead of reading
 * back from GL. Frame updates, clearing and capture are synchronized with one another.
 */
package viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The video surface: each channel has a display rect and its latest frame, which go to the
 * renderer. A single view can be pinch-zoomed (1x to 4x) and panned while zoomed.
 */
public class GLDisplayView extends GLSurfaceView {
    private static final float MAX_ZOOM = 4f;
    /**
     * Indexed by channel number 0 to 15. Each slot always holds a Rect, which starts out empty.
     */
    private final Rect[] rects = new Rect[16];
    /**
     * Holds the latest frame per channel, or null once cleared.
     */
    private final DisplayInfo[] frames = new DisplayInfo[16];
    private GLRenderer renderer;
    private float zoom = 1f;
    private float panX;
    private float panY;
    /**
     * Holds the finger spacing at the previous pinch step; zoom scales by the ratio of the new
     * spacing to this one.
     */
    private float lastDistance;
    private float lastX;
    private float lastY;

    public GLDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < 16; i++) {
            rects[i] = new Rect();
        }
    }

    public void setupRenderer(GLRenderer renderer) {
        this.renderer = renderer;
    }

    public void setDisplayRect(int channel, Rect rect) {
        // Stores a copy so that later changes to the caller's Rect do not move the view. Sending
        // the frame along at once keeps the renderer in step even before a new frame arrives.
        rects[channel] = new Rect(rect);
        if (renderer != null) {
            renderer.setFrame(channel, frames[channel] == null ? null : frames[channel].bitmap, rects[channel]);
        }
    }

    public Rect getDisplayRect(int channel) {
        // Returns a copy, so callers cannot change the stored rect.
        return new Rect(rects[channel]);
    }

    public synchronized void setDisplayInfo(DisplayInfo info) {
        frames[info.channel] = info;
        if (renderer != null) {
            renderer.setFrame(info.channel, info.bitmap, rects[info.channel]);
        }
    }

    public synchronized void displayClear() {
        for (int i = 0; i < 16; i++) {
            frames[i] = null;
        }
        if (renderer != null) {
            renderer.clearFrames();
        }
        requestRender();
    }

    public synchronized void clear() {
        displayClear();
        // After this, frames are stored but no longer forwarded until setupRenderer is called
        // again.
        renderer = null;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Only resets the fields; nothing is redrawn here.
     */
    public void resetScale() {
        zoom = 1f;
        panX = 0;
        panY = 0;
    }

    /** Pinch zooms, one finger pans while zoomed; the pan stays inside the zoomed picture. */
    public void onTouchEventfn(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Remembers where a one-finger pan starts.
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The baseline spacing is taken when the second finger lands.
                lastDistance = distance(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float distance = distance(event);
                    if (lastDistance > 0) {
                        // Scales by the change in spacing, clamped to 1 to 4. For example, zoom 2
                        // with the spacing growing from 200 to 300 px gives 3; a further pinch
                        // that would give 5 stops at 4.
                        zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * distance / lastDistance));
                    }
                    // Each step compares against the last step rather than the start of the
                    // gesture, so the small ratios multiply up.
                    lastDistance = distance;
                } else if (zoom > 1f) {
                    panX += event.getX() - lastX;
                    panY += event.getY() - lastY;
                }
                lastX = event.getX();
                lastY = event.getY();
                // Half of the extra width from zooming. For a 1000 px wide view at zoom 2 that is
                // 500, so panX stays within -500 to 500. At zoom 1 both limits are 0 and the pan
                // is pulled back to centre.
                float maxPanX = getWidth() * (zoom - 1) / 2;
                float maxPanY = getHeight() * (zoom - 1) / 2;
                panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
                panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
                break;
        }
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Draws the current frames into their rects on one bitmap and hands it to the callback. */
    public synchronized void captureImage(CaptureCallback callback) {
        Rect bounds = new Rect();
        // Rect.union skips empty rects, so unused channels do not grow the bounds.
        for (Rect rect : rects) {
            bounds.union(rect);
        }
        // When every rect is empty the size is 0, and createBitmap rejects 0, so both sides are at
        // least 1 px.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, bounds.width()), Math.max(1, bounds.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        for (int i = 0; i < 16; i++) {
            if (frames[i] != null && frames[i].bitmap != null && !rects[i].isEmpty()) {
                // Each frame is scaled to fill its rect; the rect coordinates are used as they
                // are, without offsetting by the bounds.
                canvas.drawBitmap(frames[i].bitmap, null, rects[i], null);
            }
        }
        callback.onCaptured(screen);
    }
}
