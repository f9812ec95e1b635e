/*
 * POSTs a serialised DvrConf to the DVR's CGI URL with the given query and reads the one-byte
 * reply. Any reply other than 0 is logged, and so is an IOException. The connection is always
 * closed afterwards.
 */
package common;

import android.util.Log;

import config.DvrConfOuterClass;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a configuration to the DVR's CGI endpoint with the given query, and reads the result byte.
 */
public class TcpConfigSender extends Thread {
    private final ProtoBufDVRInfo.DVRInfo dvrInfo;
    private final String query;
    private final DvrConfOuterClass.DvrConf conf;

    public TcpConfigSender(ProtoBufDVRInfo.DVRInfo dvrInfo, String query, DvrConfOuterClass.DvrConf conf) {
        this.dvrInfo = dvrInfo;
        this.query = query;
        this.conf = conf;
    }

    @Override
    public void run() {
        // Declared outside the try so the finally block can disconnect even if a later step
        // throws.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(CommonRequestUtil.getCgiUrl(dvrInfo) + "?" + query).openConnection();
            // Needed for HttpURLConnection to send a request body.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is the raw protobuf bytes of the configuration; closing the stream
                // completes the request before the reply is read.
                conf.writeTo(out);
            }
            try (InputStream in = connection.getInputStream()) {
                // read() returns -1 on an empty reply, which is also non-zero and so is logged.
                int result = in.read();
                if (result != 0) {
                    Log.w("TcpConfigSender", "DVR answered " + result);
                }
            }
        } catch (IOException e) {
            Log.e("TcpConfigSender", "send failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
