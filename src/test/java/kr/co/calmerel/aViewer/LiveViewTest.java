/*
 * Drives the live viewer against a local DvrServer started through DvrFixture, and checks the
 * commands the app sends, the channel grid it lays out and how it leaves. Each test starts its own
 * server and stores it in server, which the @After method stops, so every test must assign it
 * before anything can fail. Server commands are read back through logged, and screen changes that
 * depend on time are checked through until.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.DvrFixture.dvr;
import static testsupport.DvrFixture.logged;
import static testsupport.DvrFixture.open;
import static testsupport.DvrFixture.until;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dam.cctvguard.viewer.R;

import dvr.DvrServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.DvrFixture;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private DvrServer server;

    @After
    public void stopDvr() {
        server.stop();
    }

    /**
     * Returns the empty string when no view has that id, so a condition polled before the tile
     * exists reads false instead of throwing.
     */
    private static String text(DisplayActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void liveOverTcpFollowsTheDvr() throws Exception {
        server = DvrFixture.start(4);
        server.lostChannels = 0x2;
        DisplayActivity activity = open(dvr(server, "admin", "1234", false)).get();
        assertEquals("CHANGE_STREAM_CHANNEL 1 vch=0xf ach=0x0 auto=AUTO_STREAM_SUB", logged(server, "CHANGE_STREAM_CHANNEL"));
        TableLayout grid = activity.findViewById(R.id.tableLayout);
        // Four channels give a two-by-two grid: two rows, with the second row holding two cells.
        assertEquals(2, grid.getChildCount());
        assertEquals(2, ((TableRow) grid.getChildAt(1)).getChildCount());
        assertEquals("Front door", text(activity, R.id.display_title_port));
        // The tile at offset 3 from the base id is the fourth one, titled CAM 4, and the clock
        // must have text before the test reads it below.
        assertTrue(until(() -> text(activity, 39030 + 3).equals("CAM 4") && !text(activity, R.id.text_time).isEmpty()));
        assertEquals(View.VISIBLE, activity.findViewById(34661 + 1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(34661).getVisibility());
        String first = text(activity, R.id.text_time);
        // A changed clock text shows that the time display keeps updating rather than being set
        // once.
        assertTrue(until(() -> !text(activity, R.id.text_time).equals(first)));
        // Disconnect must both finish the activity and send STREAM_STOP for the stream opened
        // above.
        activity.findViewById(R.id.btn_disconnect_port).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("STREAM_STOP 1", logged(server, "STREAM_STOP"));
    }

    @Test
    public void liveOverP2pOnEightChannels() throws Exception {
        server = DvrFixture.start(8);
        DisplayActivity activity = open(dvr(server, "user", "1111", true)).get();
        // Over P2P the same command is sent with a wider channel mask, and eight channels grow the
        // grid to three rows.
        assertEquals("CHANGE_STREAM_CHANNEL 1 vch=0x1ff ach=0x0 auto=AUTO_STREAM_SUB", logged(server, "CHANGE_STREAM_CHANNEL"));
        assertEquals(3, ((TableLayout) activity.findViewById(R.id.tableLayout)).getChildCount());
        assertTrue(until(() -> text(activity, 39030 + 7).equals("CAM 8")));
        // Back is a second way out; only the presence of a STREAM_STOP entry is checked, not its
        // argument.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNotEquals(null, logged(server, "STREAM_STOP"));
    }

    @Test
    public void refusedLoginsShowTheirMessageAndLeave() throws Exception {
        server = DvrFixture.start(16);
        // A wrong password for a known user over TCP and an unknown user over P2P each end in
        // their own toast and a finishing activity, both against one server.
        DisplayActivity wrongPassword = open(dvr(server, "admin", "0000", false)).get();
        assertTrue(until(wrongPassword::isFinishing));
        assertEquals(wrongPassword.getString(R.string.str_err_password_miss), ShadowToast.getTextOfLatestToast());
        DisplayActivity unknownUser = open(dvr(server, "guest", "1234", true)).get();
        assertTrue(until(unknownUser::isFinishing));
        assertEquals(unknownUser.getString(R.string.str_err_user_unknown), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostConnectionShowsConnectionFailed() throws Exception {
        server = DvrFixture.start(4);
        // Stopping the server before opening leaves nothing to connect to, which the app must
        // report as a failed connection.
        server.stop();
        DisplayActivity activity = open(dvr(server, "admin", "1234", false)).get();
        assertTrue(until(activity::isFinishing));
        assertEquals(activity.getString(R.string.str_connection_failed), ShadowToast.getTextOfLatestToast());
    }
}
