/*
 * Writes a bitmap as a JPEG into the app's pictures folder and asks the media scanner to index it.
 * It returns the file, or null when the write fails.
 */
package viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Saves a captured screen as a JPEG in the pictures folder, named after the DVR and the time. */
public class ImageSaver {
    public File save(Context context, String name, Bitmap bitmap) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Milliseconds in the name keep quick captures of the same DVR from overwriting each
        // other.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, name + "_" + time + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 on the JPEG 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("ImageSaver", "save failed", e);
            return null;
        }
        // The broadcast is sent only after the stream is closed, so the scanner sees the complete
        // file.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file;
    }
}
