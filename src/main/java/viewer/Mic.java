/*
 * Streams the phone microphone to the DVR as two-way talk audio. connect() starts a thread that
 * records 16-bit mono PCM at 8 kHz and writes it into a chunked HTTP POST until disconnect()
 * clears the running flag. The thread then reads the DVR's first reply byte. Message 255 goes to
 * the handler if recording fails to start, the request fails while running, or that byte is not 0.
 */
package viewer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import cgi.CgiRequest;

import common.CommonRequestUtil;
import common.ProtoBufDVRInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the DVR: records PCM 16-bit mono at 8 kHz and streams it in a POST until disconnect().
 * When recording or the connection fails, message 255 goes to the handler.
 */
public class Mic {
    private static final int SAMPLE_RATE = 8000;
    private final ProtoBufDVRInfo.DVRInfo dvrInfo;
    /**
     * disconnect() only clears this flag; the talk thread sees it after its current read and then
     * closes the request.
     */
    private volatile boolean running;
    private Thread thread;

    public Mic(ProtoBufDVRInfo.DVRInfo dvrInfo) {
        this.dvrInfo = dvrInfo;
    }

    public void connect(final Handler handler) {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!talk()) {
                    // The result is reported only on failure; a normal stop posts nothing.
                    handler.sendEmptyMessage(255);
                }
            }
        });
        thread.start();
    }

    private boolean talk() {
        // The buffer is at least 1600 bytes: 800 16-bit samples, or 100 ms at 8 kHz.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1600);
        AudioRecord recorder = null;
        HttpURLConnection connection = null;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A recorder that fails to initialise, for example because the microphone is
            // unavailable, counts as a failure before any connection is made.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            CgiRequest.User user = CgiRequest.User.newBuilder().setName(dvrInfo.getId()).setPassword(dvrInfo.getPassword()).build();
            String query = CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_MIC, user, CgiRequest.Empty.getDefaultInstance());
            connection = (HttpURLConnection) new URL(CommonRequestUtil.getCgiUrl(dvrInfo) + "?" + query).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Chunked mode lets the body stream without a known length, one chunk per buffer.
            connection.setChunkedStreamingMode(bufferSize);
            recorder.startRecording();
            byte[] buffer = new byte[bufferSize];
            try (OutputStream out = connection.getOutputStream()) {
                while (running) {
                    int read = recorder.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                        // Flushing after each buffer sends the audio as it is recorded instead of
                        // letting it pile up.
                        out.flush();
                    }
                }
            }
            // Closing the output ends the body; the DVR's first reply byte must be 0 for success.
            return connection.getInputStream().read() == 0;
        } catch (IOException | RuntimeException e) {
            Log.e("Mic", "talk failed: " + e);
            // An error that occurs after disconnect() has cleared running counts as a normal stop,
            // so no failure message is sent.
            return !running;
        } finally {
            if (recorder != null) {
                recorder.release();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void disconnect() {
        running = false;
    }
}
