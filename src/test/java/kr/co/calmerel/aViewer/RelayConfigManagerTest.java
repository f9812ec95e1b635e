/*
 * Checks RelayConfigManager against a DvrServer whose keep time starts at the 10-second value: an
 * admin can read and change it over TCP, while a user whose fetch yields -1 causes no write at
 * all.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static testsupport.DvrFixture.dvr;
import static testsupport.DvrFixture.logged;

import common.ProtoBufDVRInfo;

import config.EventOuterClass.Event.Relay.KeepTime;

import dvr.DvrServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.DvrFixture;

@RunWith(RobolectricTestRunner.class)
public class RelayConfigManagerTest {
    private DvrServer server;

    @Before
    public void startDvr() throws Exception {
        server = DvrFixture.start(4);
        server.keepTime = KeepTime.KEEP_TIME_10_SEC_VALUE;
    }

    @After
    public void stopDvr() {
        server.stop();
    }

    @Test
    public void keepTimeOverTcp() throws Exception {
        RelayConfigManager manager = new RelayConfigManager();
        ProtoBufDVRInfo.DVRInfo dvrInfo = dvr(server, "admin", "1234", false);
        assertEquals(KeepTime.KEEP_TIME_10_SEC_VALUE, manager.fetchKeepTime(dvrInfo));
        manager.updateKeepTime(dvrInfo, KeepTime.KEEP_TIME_30_SEC);
        // The write is logged with the numeric value of the new keep time, and the server's keep
        // time then equals the 30-second value.
        assertEquals("SET_CONF keepTime=4 account=false system=false", logged(server, "SET_CONF"));
        assertEquals(KeepTime.KEEP_TIME_30_SEC_VALUE, server.keepTime);
    }

    @Test
    public void nothingFetchedSendsNothing() throws Exception {
        RelayConfigManager manager = new RelayConfigManager();
        ProtoBufDVRInfo.DVRInfo dvrInfo = dvr(server, "user", "1111", false);
        assertEquals(-1, manager.fetchKeepTime(dvrInfo));
        manager.updateKeepTime(dvrInfo, KeepTime.KEEP_TIME_1_SEC);
        // Gives any write sent in the background 300 ms to reach the server before the log is
        // searched for SET_CONF.
        Thread.sleep(300);
        assertEquals(false, server.log.toString().contains("SET_CONF"));
    }
}
