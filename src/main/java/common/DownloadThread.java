/*
 * Runs one DVR request on its own thread and keeps the returned bytes in result. In TCP mode it
 * fetches the CGI URL built from dvrInfo and the query. In any other mode it asks p2pManager for
 * the data and waits up to ten seconds for the callback to parse the first chunk. In either mode,
 * a one-byte non-zero reply is logged as the DVR's answer.
 */
package common;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import viewer.CgiFetchThread;
import viewer.DataCallback;
import viewer.p2pManager;
import viewer.parser;

/**
 * Sends one command to the DVR (over TCP, or through the P2P service) and reads its result byte.
 */
public class DownloadThread extends Thread {
    private final ProtoBufDVRInfo.DVRInfo dvrInfo;
    private final String query;
    private byte[] result;

    public DownloadThread(ProtoBufDVRInfo.DVRInfo dvrInfo, String query) {
        this.dvrInfo = dvrInfo;
        this.query = query;
    }

    @Override
    public void run() {
        if (dvrInfo.getMode() == ProtoBufDVRInfo.DVRInfo.Mode.MODE_TCP) {
            CgiFetchThread fetchThread = new CgiFetchThread(CommonRequestUtil.getCgiUrl(dvrInfo) + "?" + query);
            // run() is called directly, so the fetch completes on this thread before getData is
            // read.
            fetchThread.run();
            result = fetchThread.getData();
            fetchThread.release();
        } else {
            // The callback runs on another thread; countDown and await give the handoff of result
            // a happens-before edge, so this thread sees the value set there.
            final CountDownLatch received = new CountDownLatch(1);
            p2pManager p2p = new p2pManager(new DataCallback() {
                @Override
                public void onDataReceived(int receiveSize, int chunkNumber, byte[] chunkData) {
                    parser dataParser = new parser();
                    long handle = dataParser.ParserInit();
                    if (dataParser.ParserSetReceivedData(handle, chunkData, chunkData.length)) {
                        result = dataParser.ParserGetResultData(handle);
                    }
                    // Counts down even when parsing fails, so the wait ends early and result stays
                    // null.
                    received.countDown();
                }
            }, null);
            p2p.ReadDVRData(dvrInfo.getP2Pguid(), query, "onReceivedData");
            try {
                // If the wait times out, run carries on with result still null.
                received.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.w("DownloadThread", "interrupted");
            }
            // Stops the P2P session whether data came, the wait timed out or it was interrupted.
            p2p.stop();
        }
        if (result != null && result.length == 1 && result[0] != 0) {
            Log.w("DownloadThread", "DVR answered " + result[0]);
        }
    }
}
