package viewer;

import android.graphics.Bitmap;

/** One decoded frame of a channel, with its OSD text. */
public class DisplayInfo {
    public int channel;
    public boolean videoLoss;
    public String bottomOSD;
    public Bitmap bitmap;
}
