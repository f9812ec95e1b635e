/*
 * Streams DVR packets on its own thread and posts them to the viewer's Handler as messages. The
 * TCP constructor reads length-delimited packets from an HTTP response. The P2P constructor has
 * p2pManager deliver chunks to a callback, then waits on this object's monitor until the stream
 * ends. handlePacket turns each packet into a message and, in backup mode, also appends it to a
 * file. finish, kill and notifyAll share that monitor to wake the waiting thread. After the stream
 * ends on its own, message 2 with code 255 is posted. A kill, or an end already reported by the
 * DVR, suppresses that message. setDVRName, setDisplaySize and setNetworkBuffer are meant to be
 * called before start.
 */
package viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cgi.CgiRequest;
import cgi.CgiResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The stream connection (live, playback, backup): over TCP an HTTP GET to the DVR, in P2P mode the
 * same query through p2pManager. It reads length-delimited CgiResponse.Packets and posts them to the
 * viewer's handler: 0 DisplayInfo, 1 audio, 2 stopped (arg1 = error code, 255 when the connection
 * fails), 3 channel count, 4 time, 5 play state, 6 DvrInfo, 8 backup completed, 9 LiveStatus.
 * In backup mode the received frames are also written to a file named after the DVR.
 */
public class HttpConnect extends Thread {
    private final Context context;
    private final Handler handler;
    private final URL url;
    private final String guid;
    private final String query;
    private final CgiRequest.Mode mode;
    /**
     * Set by kill() from another thread and checked in the read loops.
     */
    private volatile boolean killed;
    private volatile boolean connected;
    /**
     * finished marks an end reported by the DVR (backup done or error); linkLost marks a dropped
     * P2P link. Both are read and written under this object's lock.
     */
    private boolean finished;
    private boolean linkLost;
    private HttpURLConnection httpConnection;
    private p2pManager p2p;
    private int clientId;
    private int model;
    private int displayWidth;
    private int displayHeight;
    /**
     * The read buffer size for the TCP stream, 128 KiB by default. It only takes effect if set
     * before start().
     */
    private int networkBuffer = 128 * 1024;
    private File backupFile;
    private FileOutputStream backupOut;

    public HttpConnect(Context context, Handler handler, String url, CgiRequest.Mode mode) throws IOException {
        this.context = context;
        this.handler = handler;
        this.url = new URL(url);
        this.guid = null;
        this.query = null;
        this.mode = mode;
    }

    public HttpConnect(Context context, Handler handler, String guid, String query, CgiRequest.Mode mode) throws IOException {
        this.context = context;
        this.handler = handler;
        this.url = null;
        this.guid = guid;
        this.query = query;
        this.mode = mode;
    }

    /** Backup mode: the received frames go to a file named after the DVR. */
    public void setDVRName(Context context, String name) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // The name has second precision, so two backups of one DVR started in the same second open
        // the same file.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        backupFile = new File(dir, name + "_" + time + ".bak");
        backupOut = new FileOutputStream(backupFile);
    }

    @Override
    public void run() {
        connected = true;
        try {
            if (url != null) {
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setConnectTimeout(5000);
                httpConnection.setReadTimeout(10000);
                InputStream in = new BufferedInputStream(httpConnection.getInputStream(), networkBuffer);
                CgiResponse.Packet packet;
                // parseDelimitedFrom returns null at a clean end of stream, which ends the loop
                // without an exception.
                while (!killed && !isFinished() && (packet = CgiResponse.Packet.parseDelimitedFrom(in)) != null) {
                    handlePacket(packet);
                }
            } else {
                readP2p();
            }
        } catch (IOException e) {
            Log.e("HttpConnect", "stream failed: " + e);
        } finally {
            connected = false;
        }
        // A stream that stops by itself (end, timeout or failure) is reported as error 255. After
        // kill() or a DVR-sent end, no message goes out because the viewer already knows.
        if (!killed && !isFinished()) {
            post(2, 255, null);
        }
    }

    private void readP2p() {
        p2p = new p2pManager(new DataCallback() {
            @Override
            public void onDataReceived(int receiveSize, int chunkNumber, byte[] chunkData) {
                // Each chunk gets a new parser and is turned into exactly one delimited packet.
                parser dataParser = new parser();
                long handle = dataParser.ParserInit();
                if (!killed && dataParser.ParserSetReceivedData(handle, chunkData, chunkData.length)) {
                    try {
                        handlePacket(CgiResponse.Packet.parseDelimitedFrom(new ByteArrayInputStream(dataParser.ParserGetResultData(handle))));
                    } catch (IOException e) {
                        Log.e("HttpConnect", "bad packet: " + e);
                    }
                }
            }
        }, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // What 2 from p2pManager marks the link as lost, which releases the wait below.
                if (msg.what == 2) {
                    finish(false);
                }
            }
        });
        p2p.ReadDVRData(guid, query, "onReceivedData");
        synchronized (this) {
            // The loop re-checks the flags so a spurious wakeup keeps waiting. kill() and finish()
            // both call notifyAll to end the wait.
            while (!killed && !finished && !linkLost) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Interruption ends the wait; run() then posts 255, because neither flag was
                    // set.
                    return;
                }
            }
        }
    }

    private synchronized boolean isFinished() {
        return finished;
    }

    /** The stream has ended: by the DVR's own end, or by a lost P2P link. */
    private synchronized void finish(boolean byDvr) {
        if (byDvr) {
            finished = true;
        } else {
            linkLost = true;
        }
        notifyAll();
    }

    private void post(int what, int arg1, Object obj) {
        handler.sendMessage(Message.obtain(handler, what, arg1, 0, obj));
    }

    private void handlePacket(CgiResponse.Packet packet) throws IOException {
        switch (packet.getBodyCase()) {
            case STREAM_INFO:
                clientId = packet.getStreamInfo().getStreamId();
                model = packet.getStreamInfo().getModel();
                // The channel count travels in arg1 of message 3. The stream id and model are kept
                // for getClientId and getModel.
                post(3, packet.getStreamInfo().getChannels(), null);
                break;
            case DVR_INFO:
                post(6, 0, packet.getDvrInfo());
                break;
            case FRAME:
                // The packet is written to the backup before decoding, so the file gets the raw
                // packet even if the JPEG does not decode.
                writeBackup(packet);
                post(0, 0, decode(packet.getFrame()));
                break;
            case AUDIO:
                post(1, 0, packet.getAudio().toByteArray());
                break;
            case TIME:
                Calendar time = Calendar.getInstance();
                // The packet time is in seconds and Calendar needs milliseconds, so 1,000 s
                // becomes 1,000,000 ms.
                time.setTimeInMillis(packet.getTime() * 1000);
                post(4, 0, time);
                break;
            case PLAY_STATE:
                post(5, packet.getPlayState(), null);
                break;
            case LIVE_STATUS:
                post(9, 0, packet.getLiveStatus());
                break;
            case BACKUP_DONE:
                // finish runs before the post so that run() sees finished and skips its own 255
                // message.
                finish(true);
                post(8, 0, null);
                break;
            case ERROR:
                finish(true);
                post(2, packet.getError(), null);
                break;
            default:
                break;
        }
    }

    private DisplayInfo decode(CgiResponse.Frame frame) {
        DisplayInfo info = new DisplayInfo();
        info.channel = frame.getChannel();
        info.videoLoss = frame.getVideoLoss();
        info.bottomOSD = frame.getOsd();
        // A frame without JPEG data, for example a video-loss frame, keeps a null bitmap.
        if (!frame.getJpeg().isEmpty()) {
            byte[] jpeg = frame.getJpeg().toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // Scales to the display size only after setDisplaySize has given two positive sides;
            // otherwise the decoded size is kept.
            if (bitmap != null && displayWidth > 0 && displayHeight > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, displayWidth, displayHeight, true);
            }
            info.bitmap = bitmap;
        }
        return info;
    }

    private synchronized void writeBackup(CgiResponse.Packet packet) throws IOException {
        if (backupOut != null) {
            packet.writeDelimitedTo(backupOut);
        }
    }

    /** Closes the backup file and hands it to BackupFileConvertService. */
    public synchronized void backupStop() {
        // Returns at once outside backup mode, or once the file is already closed.
        if (backupOut == null) {
            return;
        }
        try {
            backupOut.close();
        } catch (IOException e) {
            Log.e("HttpConnect", "backup close failed", e);
        }
        backupOut = null;
        String input = backupFile.getAbsolutePath();
        Intent intent = new Intent(context, BackupFileConvertService.class);
        intent.putExtra("Backup_input_file_name", input);
        // Removes the 4-character ".bak", so name_time.bak becomes name_time.mjpeg next to it.
        intent.putExtra("Backup_output_file_name", input.substring(0, input.length() - 4) + ".mjpeg");
        context.startService(intent);
    }

    public void kill() {
        killed = true;
        // Disconnecting breaks a blocked read on the TCP stream so the loop can notice killed.
        if (httpConnection != null) {
            httpConnection.disconnect();
        }
        if (p2p != null) {
            p2p.stop();
        }
        // Wakes readP2p's wait so the stream thread exits.
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Unlike backupStop, this closes the backup file without starting the conversion service.
     */
    public void disconnect() {
        kill();
        synchronized (this) {
            if (backupOut != null) {
                try {
                    backupOut.close();
                } catch (IOException e) {
                    Log.e("HttpConnect", "backup close failed", e);
                }
                backupOut = null;
            }
        }
    }

    /**
     * True only while run() is executing its connection and read phase.
     */
    public boolean isConnected() {
        return connected;
    }

    public CgiRequest.Mode getConnectedMode() {
        return mode;
    }

    public int getClientId() {
        return clientId;
    }

    public int getModel() {
        return model;
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void setNetworkBuffer(int size) {
        networkBuffer = size;
    }
}
