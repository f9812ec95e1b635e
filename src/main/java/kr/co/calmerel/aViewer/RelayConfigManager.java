/*
 * Reads a DVR's configuration to get the relay keep time and writes a changed keep time back, over
 * either the CGI URL or the P2P service depending on the DVR's mode. fetchKeepTime blocks its
 * caller until the reply is parsed or the wait ends. It stores the parsed DvrConf in a field that
 * updateKeepTime later starts from, so a successful fetch must come before any update. Updates are
 * sent from background threads and report no result.
 */
package kr.co.calmerel.aViewer;

import cgi.CgiRequest;

import com.google.protobuf.InvalidProtocolBufferException;

import common.CommonRequestUtil;
import common.ProtoBufDVRInfo;
import common.TcpConfigSender;

import config.DvrConfOuterClass;
import config.EventOuterClass;

import viewer.CgiFetchThread;
import viewer.DataCallback;
import viewer.p2pManager;
import viewer.parser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RelayConfigManager {
    /**
     * Written from the P2P callback thread and read by the caller, hence volatile; it stays null
     * until a reply parses.
     */
    private volatile DvrConfOuterClass.DvrConf dvrConf = null;
    private TcpConfigSender tcpSender;
    private p2pManager p2pManager;

    /**
     * This call blocks, and the dialog runs it on its own worker thread. It returns the KeepTime
     * enum number, or -1 if no configuration has ever been parsed.
     */
    public int fetchKeepTime(final ProtoBufDVRInfo.DVRInfo dvrInfo) {

        CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
        user.setName(dvrInfo.getId());
        user.setPassword(dvrInfo.getPassword());

        // Both transports send the same GET_CONF2 query with the DVR's credentials and an empty
        // body.
        final String query = CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_GET_CONF2, user.build(), CgiRequest.Empty.newBuilder().build());

        if (dvrInfo.getMode() == ProtoBufDVRInfo.DVRInfo.Mode.MODE_TCP) {
            final String url = CommonRequestUtil.getCgiUrl(dvrInfo);
            CgiFetchThread fetchThread = new CgiFetchThread(url+"?"+query);
            fetchThread.start();

            try {
                fetchThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            byte[] buffer = fetchThread.getData();

            try {
                // On a failed fetch or a parse failure dvrConf keeps whatever an earlier call
                // stored.
                if (buffer != null) {
                    dvrConf = DvrConfOuterClass.DvrConf.parseFrom(buffer);
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
            fetchThread.release();
            fetchThread.interrupt();
        }else {
            // The P2P reply arrives on the P2P service's thread: wait for it, as the TCP path joins
            // its fetch. A fetch with no reply in time leaves dvrConf as it was.
            final CountDownLatch replied = new CountDownLatch(1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    p2pManager = new p2pManager(new DataCallback() {
                        @Override
                        public void onDataReceived(int code, int code2, final byte[] bytes) {
                            parser dataParser = new parser();
                            // Each reply gets a fresh parser handle, and the parsed result bytes
                            // are read as a serialized DvrConf.
                            long handle = dataParser.ParserInit();

                            if (dataParser.ParserSetReceivedData(handle, bytes, bytes.length)) {
                                byte[] result = dataParser.ParserGetResultData(handle);
                                try {
                                    dvrConf = DvrConfOuterClass.DvrConf.parseFrom(result);
                                } catch (InvalidProtocolBufferException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The latch is released even when parsing fails, so the caller stops
                            // waiting at once instead of running out the timeout.
                            replied.countDown();
                        }
                    }, null);
                    p2pManager.ReadDVRData(dvrInfo.getP2Pguid(), query, "onReceivedData");
                }
            }).start();
            try {
                replied.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(dvrConf == null) {
            return -1;
        }
        // The enum number is what the dialog uses as the spinner index.
        return dvrConf.getEvent().getRelay().getKeepTime().getNumber();
    }

    public void updateKeepTime(final ProtoBufDVRInfo.DVRInfo dvrInfo, EventOuterClass.Event.Relay.KeepTime keepTime) {
        CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
        user.setName(dvrInfo.getId());
        user.setPassword(dvrInfo.getPassword());

        // Without a fetched configuration nothing is sent and no error is reported.
        if(dvrConf == null) {
            return;
        }

        // The new keep time goes into a copy of the relay inside a copy of the event section; the
        // stored dvrConf is left unchanged and still holds the fetched keep time.
        DvrConfOuterClass.DvrConf.Builder confBuilder = dvrConf.toBuilder();
        EventOuterClass.Event.Relay relay = dvrConf.getEvent().getRelay();
        EventOuterClass.Event.Relay.Builder relayBuilder = relay.toBuilder().setKeepTime(keepTime);
        confBuilder.setEvent(dvrConf.getEvent().toBuilder().setRelay(relayBuilder));

        // These sections are removed from the outgoing message, so the SET_CONF request carries
        // the event section with the new keep time plus any fields not cleared here.
        confBuilder.clearAccount();
        confBuilder.clearCamera();
        confBuilder.clearHdd();
        confBuilder.clearNetwork();
        confBuilder.clearRecord();
        confBuilder.clearSystem();

        final String query = CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_SET_CONF, user.build(), CgiRequest.Empty.newBuilder().build());
        if (dvrInfo.getMode() == ProtoBufDVRInfo.DVRInfo.Mode.MODE_TCP) {
            // The TCP path hands the query and message to a TcpConfigSender thread, while the P2P
            // path uploads only the serialized message by GUID, without the query.
            tcpSender = new TcpConfigSender(dvrInfo, query, confBuilder.build());
            tcpSender.start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    p2pManager = new p2pManager();
                    p2pManager.uploadData(dvrInfo.getP2Pguid(), confBuilder.build().toByteArray());
                }
            }).start();
        }
    }

}
