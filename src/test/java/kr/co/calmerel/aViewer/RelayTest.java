/*
 * Drives the relay control dialog of a live viewer: switching a chosen relay, auto off, all off
 * and the keep time spinner. openRelays starts a four-channel server, opens the viewer and clicks
 * the relay button; reopen clicks the button again and returns the newest dialog, so it also
 * serves after OK has closed the old one. The keep time spinner's position is compared directly
 * with server.keepTime.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.DvrFixture.count;
import static testsupport.DvrFixture.dvr;
import static testsupport.DvrFixture.logged;
import static testsupport.DvrFixture.open;
import static testsupport.DvrFixture.openLive;
import static testsupport.DvrFixture.until;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import com.dam.cctvguard.viewer.R;

import dvr.DvrServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.DvrFixture;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private DvrServer server;

    @After
    public void stopDvr() {
        server.stop();
    }

    private DisplayActivity activity;

    private Dialog openRelays(String user, String password, boolean p2p) throws Exception {
        server = DvrFixture.start(4);
        activity = openLive(server, dvr(server, user, password, p2p));
        return reopen();
    }

    private Dialog reopen() {
        activity.findViewById(R.id.btn_relay_control).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void onOffAutoOffAllOffAndKeepTime() throws Exception {
        Dialog dialog = openRelays("admin", "1234", false);
        Spinner relays = dialog.findViewById(R.id.spinner_relay);
        assertEquals(4, relays.getCount());
        // Spinner position 1 is named Relay 2 and maps to server.relays[1].
        assertEquals("Relay 2", relays.getItemAtPosition(1));
        relays.setSelection(1);
        dialog.findViewById(R.id.btn_on_rc1).performClick();
        assertTrue(until(() -> server.relays[1]));
        dialog.findViewById(R.id.btn_off_rc1).performClick();
        assertTrue(until(() -> !server.relays[1]));
        // auto off after one minute: still on a few seconds later
        dialog.findViewById(R.id.btn_off_1).performClick();
        dialog.findViewById(R.id.btn_auto_rc1).performClick();
        assertTrue(until(() -> server.relays[1]));
        Thread.sleep(1500);
        assertTrue(server.relays[1]);
        // The fourth relay is switched on at the server only; all off must still clear it and is
        // logged once, with relay 0.
        server.relays[3] = true;
        dialog.findViewById(R.id.btn_all_off).performClick();
        assertTrue(until(() -> !server.relays[3] && count(server, "RELAY 0 CMD_OFF") == 1));

        Spinner keepTime = dialog.findViewById(R.id.spinner_relayTime);
        assertEquals(View.VISIBLE, keepTime.getVisibility());
        // The spinner first shows the keep time stored on the DVR, with its position equal to the
        // stored value.
        assertTrue(until(() -> keepTime.getSelectedItemPosition() == server.keepTime));
        keepTime.setSelection(5);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(until(() -> server.keepTime == 5));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void aSlowDvrDoesNotHoldTheDialog() throws Exception {
        server = DvrFixture.start(4);
        activity = openLive(server, dvr(server, "admin", "1234", false));
        // With configuration replies delayed three seconds, the dialog must still open in under
        // one second and fill the spinner once the reply arrives.
        server.confDelayMs = 3000;
        long start = System.currentTimeMillis();
        Spinner keepTime = reopen().findViewById(R.id.spinner_relayTime);
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertTrue(until(() -> keepTime.getSelectedItemPosition() == server.keepTime));
    }

    @Test
    public void nonAdminSeesNoKeepTime() throws Exception {
        Dialog dialog = openRelays("user", "1111", false);
        assertEquals(View.GONE, dialog.findViewById(R.id.spinner_relayTime).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.textView_relayTime).getVisibility());
    }

    @Test
    public void keepTimeOverP2pIsShownKeptAndChanged() throws Exception {
        Dialog dialog = openRelays("admin", "1234", true);
        assertTrue(until(() -> ((Spinner) dialog.findViewById(R.id.spinner_relayTime)).getSelectedItemPosition() == server.keepTime));
        // OK without a change comes first, then a change to position 1; the single P2P upload at
        // the end shows that only the changed keep time was sent.
        dialog.findViewById(R.id.btn_ok).performClick();
        Spinner keepTime = reopen().findViewById(R.id.spinner_relayTime);
        assertTrue(until(() -> keepTime.getSelectedItemPosition() == server.keepTime));
        keepTime.setSelection(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(until(() -> server.keepTime == 1));
        Spinner reopened = reopen().findViewById(R.id.spinner_relayTime);
        // Reopening reads position 1 back from the server, so the change was stored there.
        assertTrue(until(() -> reopened.getSelectedItemPosition() == 1));
        assertEquals(1, count(server, "P2P upload"));
    }
}
