/*
 * Stand-in for the FFmpeg converter. It reads a backup file (the DVR's length-delimited stream
 * packets) and writes its JPEG frames, one after the other, as a Motion-JPEG file under the output
 * name, off the UI thread. Then it reports through the handler: 1 with the output path, then 0.
 */
package viewer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cgi.CgiResponse;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConvertFFMpeg {
    private static final ConvertFFMpeg instance = new ConvertFFMpeg();
    private volatile Handler handler;

    public static ConvertFFMpeg getInstance() {
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void convert(Bundle bundle) {
        final String input = bundle.getString("Backup_input_file_name");
        final String output = bundle.getString("Backup_output_file_name");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean converted = convert(input, output);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (converted) {
                            handler.obtainMessage(1, output).sendToTarget();
                        }
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        }).start();
    }

    private static boolean convert(String input, String output) {
        try (InputStream in = new FileInputStream(input); OutputStream out = new FileOutputStream(output)) {
            CgiResponse.Packet packet;
            while ((packet = CgiResponse.Packet.parseDelimitedFrom(in)) != null) {
                if (packet.hasFrame()) {
                    packet.getFrame().getJpeg().writeTo(out);
                }
            }
            return true;
        } catch (IOException e) {
            Log.e("ConvertFFMpeg", "convert failed", e);
            return false;
        }
    }
}
