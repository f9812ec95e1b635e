/*
 * Stand-in for the P2P vendor SDK's connection manager. A DVR's P2P guid is resolved by a setting:
 * the system property "p2p.server" (or the environment variable P2P_SERVER) is the base URL of the
 * relay that reaches it, here the DVR stand-in (dvr.DvrServer), which answers on /p2p in framed
 * chunks (see parser). ReadDVRData runs in its own thread and hands each chunk to the DataCallback;
 * when nothing arrives in time, or the DVR cannot be reached, message 2 goes to the handler.
 */
package viewer;

import android.os.Handler;
import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class p2pManager {
    private static final int TIMEOUT_MS = 10000;
    private final DataCallback callback;
    private final Handler handler;
    private volatile HttpURLConnection connection;
    private volatile boolean stopped;

    public p2pManager() {
        this(null, null);
    }

    public p2pManager(DataCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    private static String relayUrl(String guid) {
        String server = System.getProperty("p2p.server", System.getenv("P2P_SERVER"));
        return server + "/p2p?guid=" + guid;
    }

    public void ReadDVRData(final String guid, final String query, String callbackName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int chunkNumber = 0;
                try {
                    connection = (HttpURLConnection) new URL(relayUrl(guid) + "&" + query).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    DataInputStream in = new DataInputStream(connection.getInputStream());
                    while (!stopped) {
                        byte[] header = new byte[6];
                        try {
                            in.readFully(header);
                        } catch (EOFException e) {
                            break;
                        }
                        int size = ((header[2] & 0xff) << 24) | ((header[3] & 0xff) << 16) | ((header[4] & 0xff) << 8) | (header[5] & 0xff);
                        byte[] chunk = new byte[size + 7];
                        System.arraycopy(header, 0, chunk, 0, 6);
                        in.readFully(chunk, 6, size + 1);
                        callback.onDataReceived(size, chunkNumber++, chunk);
                    }
                    in.close();
                } catch (SocketTimeoutException e) {
                    timeout();
                } catch (IOException e) {
                    Log.e("p2pManager", "relay failed: " + e);
                    if (chunkNumber == 0) {
                        timeout();
                    }
                }
            }
        }).start();
    }

    private void timeout() {
        if (!stopped && handler != null) {
            handler.sendEmptyMessage(2);
        }
    }

    public void uploadData(String guid, byte[] data) {
        try {
            HttpURLConnection upload = (HttpURLConnection) new URL(relayUrl(guid) + "&upload=conf").openConnection();
            upload.setDoOutput(true);
            upload.setRequestMethod("POST");
            try (OutputStream out = upload.getOutputStream()) {
                out.write(data);
            }
            upload.getInputStream().close();
            upload.disconnect();
        } catch (IOException e) {
            Log.e("p2pManager", "upload failed: " + e);
        }
    }

    public void stop() {
        stopped = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }
}
