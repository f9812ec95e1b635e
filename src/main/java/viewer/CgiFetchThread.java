/*
 * Runs one HTTP GET on its own thread and keeps the whole reply body in memory. Callers start the
 * thread, read getData() once it has finished, and call release() to drop the connection and the
 * buffer. A failed request leaves the data null.
 */
package viewer;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET to the DVR. getData() is the whole reply, or null when the request failed.
 */
public class CgiFetchThread extends Thread {
    private final String url;
    private HttpURLConnection connection;
    /**
     * Stays null until the body has been read completely, so any IOException leaves it null.
     */
    private byte[] data;

    public CgiFetchThread(String url) {
        this.url = url;
    }

    @Override
    public void run() {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Waits up to 5 s to connect and up to 10 s between reads before the request fails.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop; a 4096-byte
                // buffer never returns 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            }
        } catch (IOException e) {
            Log.e("CgiFetchThread", "fetch failed: " + e);
        }
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Safe to call more than once: the connection is nulled after disconnecting.
     */
    public void release() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        data = null;
    }
}
