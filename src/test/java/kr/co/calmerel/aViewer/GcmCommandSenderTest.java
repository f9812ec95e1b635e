/*
 * Robolectric tests of sending a push-registration command to a DVR server. A registration token
 * is stored in the default preferences under keys built from the app name; with it, REGISTER
 * reaches the server with the DVR's name, masks and user, and a client limit of zero shows the
 * limit message as a toast. Without a token nothing reaches the server.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static testsupport.DvrFixture.dvr;
import static testsupport.DvrFixture.logged;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import cgi.CgiRequest;

import com.dam.cctvguard.viewer.R;

import common.ProtoBufDVRInfo;

import dvr.DvrServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.DvrFixture;

@RunWith(RobolectricTestRunner.class)
public class GcmCommandSenderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DvrServer server;
    private ProtoBufDVRInfo.DVRInfo dvrInfo;

    @Before
    public void startDvr() throws Exception {
        server = DvrFixture.start(4);
        // Motion and sensor masks are set so the logged command can be checked for both.
        dvrInfo = dvr(server, "admin", "1234", false).toBuilder()
                .setPushmsg(ProtoBufDVRInfo.PushMsg.newBuilder().setMotionMask(0x5).setSensorMask(0x2)).build();
    }

    @After
    public void stopDvr() {
        server.stop();
    }

    private void saveToken() {
        String app = context.getString(R.string.app_name);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(app + "_registration_save", true).putString(app + "_registration_id", "token-1").commit();
    }

    @Test
    public void registerReachesTheDvr() throws Exception {
        saveToken();
        GcmCommandSender.sendGcmCommand(context, dvrInfo, CgiRequest.GCMClient.Cmd.REGISTER);
        assertEquals("GCM REGISTER name=Front door motion=0x5 sensor=0x2 user=admin", logged(server, "GCM"));
        assertEquals("Front door", server.pushRegistrations.get("token-1"));
    }

    @Test
    public void clientLimitShowsItsMessage() throws Exception {
        saveToken();
        // A limit of 0 leaves the server room for no registration.
        server.pushLimit = 0;
        GcmCommandSender.sendGcmCommand(context, dvrInfo, CgiRequest.GCMClient.Cmd.REGISTER);
        // The toast appears asynchronously, so the test waits for it before reading its text.
        DvrFixture.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.str_err_client_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTokenNothingIsSent() throws Exception {
        GcmCommandSender.sendGcmCommand(context, dvrInfo, CgiRequest.GCMClient.Cmd.REGISTER);
        // A fixed wait gives any send time to arrive; there is no event to wait for when nothing
        // should happen.
        Thread.sleep(300);
        // Yields null for an empty log; otherwise the failure shows the first command that
        // arrived.
        assertNull(server.log.isEmpty() ? null : server.log.get(0));
    }
}
