/*
 * Receives the bitmap that GLDisplayView.captureImage draws.
 */
package viewer;

import android.graphics.Bitmap;

public interface CaptureCallback {
    void onCaptured(Bitmap screenBitmap);
}
