/*
 * Stand-in for the OpenGL video renderer (a renderer is not rebuilt here): it keeps the frames and
 * rects it is given and clears the surface on each draw.
 */
package viewer;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {
    private final Bitmap[] frames = new Bitmap[16];
    private final Rect[] rects = new Rect[16];

    public synchronized void setFrame(int channel, Bitmap frame, Rect rect) {
        frames[channel] = frame;
        rects[channel] = rect;
    }

    public synchronized void clearFrames() {
        for (int i = 0; i < 16; i++) {
            frames[i] = null;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
