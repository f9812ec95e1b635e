/*
 * Robolectric tests that drive the live viewer's audio, microphone, door and watch buttons against
 * a 4-channel DVR server and check the commands the server logs. Before each test the viewer is
 * opened live and the log cleared, so logged() sees only the test's own commands; after each test
 * the server is stopped. Played audio is observed through ShadowAudioTrack, and microphone traffic
 * through the server's byte counter.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DvrFixture.dvr;
import static testsupport.DvrFixture.logged;
import static testsupport.DvrFixture.open;
import static testsupport.DvrFixture.openLive;
import static testsupport.DvrFixture.press;
import static testsupport.DvrFixture.until;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ToggleButton;

import com.dam.cctvguard.viewer.R;

import dvr.DvrServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import testsupport.DvrFixture;
import viewer.GLDisplayView;

@RunWith(RobolectricTestRunner.class)
public class AudioMicDoorWatchTest {
    private DvrServer server;
    private DisplayActivity activity;

    @Before
    public void openViewer() throws Exception {
        server = DvrFixture.start(4);
        activity = openLive(server, dvr(server, "admin", "1234", false));
        // Clearing after connecting drops the commands sent while the viewer opened.
        server.log.clear();
    }

    @After
    public void stopDvr() {
        server.stop();
    }

    @Test
    public void audioPlaysChannelOneAndStops() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        // Collects every block written to any AudioTrack while the test runs.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        activity.findViewById(R.id.menu2).performClick();
        // In the four-way view, turning audio on asks for video on channels 0 to 3 (mask 0xf) and
        // audio on channel 0 only (mask 0x1).
        assertEquals("CHANGE_STREAM_CHANNEL 1 vch=0xf ach=0x1 auto=AUTO_STREAM_SUB", logged(server, "CHANGE_STREAM_CHANNEL"));
        // A 320-byte block is one of the 16 per-channel blocks PlayAudio cuts from each model 4
        // packet; a nonzero byte at index 2 rules out an all-zero block.
        assertTrue(until(() -> played.stream().anyMatch(block -> block.length == 320 && block[2] != 0)));
        server.log.clear();
        activity.findViewById(R.id.menu2).performClick();
        // A second press turns audio off, so the next channel change carries an empty audio mask.
        assertTrue(logged(server, "CHANGE_STREAM_CHANNEL").contains(" ach=0x0 "));
    }

    @Test
    public void audioInASingleViewIsTheShownChannels() throws Exception {
        GLDisplayView glView = activity.findViewById(R.id.surfaceView);
        // Double-tapping tile 2 switches to a single view of that channel.
        DvrFixture.doubleTap(glView, glView.getDisplayRect(2).centerX(), glView.getDisplayRect(2).centerY());
        // The switch's command is looked up before the log is cleared, so the next lookup sees
        // only the audio command.
        logged(server, "CHANGE_STREAM_CHANNEL 1 vch=0x4 ");
        server.log.clear();
        activity.findViewById(R.id.menu2).performClick();
        // With one channel shown, audio follows it (both masks 0x4) and the stream type becomes
        // AUTO_STREAM_MAIN.
        assertEquals("CHANGE_STREAM_CHANNEL 1 vch=0x4 ach=0x4 auto=AUTO_STREAM_MAIN", logged(server, "CHANGE_STREAM_CHANNEL"));
    }

    @Test
    public void micStreamsAfterPermissionUntilTappedAgain() throws Exception {
        Button mic = activity.findViewById(R.id.btn_mic_port);
        // The first press asks for RECORD_AUDIO instead of starting the microphone.
        press(mic, MotionEvent.ACTION_DOWN);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not answer permission requests, so the grant and its result are
        // delivered by hand.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Red text marks the microphone as active.
        assertEquals(Color.RED, mic.getCurrentTextColor());
        assertTrue(until(() -> server.micBytes.get() > 0));
        press(mic, MotionEvent.ACTION_DOWN);
        // Pressing again stops the microphone, which the server logs as a MIC command.
        assertTrue(logged(server, "MIC ") != null);
        assertTrue(mic.getCurrentTextColor() != Color.RED);
        // a DVR that cannot be reached turns the microphone off again
        server.stop();
        activity.findViewById(R.id.menu6).performClick();
        // The microphone shows active right after the press; the next assertion waits for it to
        // turn off.
        assertEquals(Color.RED, mic.getCurrentTextColor());
        assertTrue(until(() -> mic.getCurrentTextColor() != Color.RED));
    }

    @Test
    public void doorAndWatchReachTheDvr() throws Exception {
        activity.findViewById(R.id.menu1).performClick();
        // The door button sends its command without a dialog being answered.
        logged(server, "SS_COMMAND DOOR_OPEN");
        ToggleButton watch = activity.findViewById(R.id.menu0);
        watch.performClick();
        // Turning watch mode on shows a confirmation dialog, and WATCH_ON is checked for after its
        // positive button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        logged(server, "SS_COMMAND WATCH_ON");
        // Both the server's watch flag and the toggle's checked state must follow.
        assertTrue(until(() -> server.watchMode && watch.isChecked()));
        watch.performClick();
        // The second click unchecks the toggle without another dialog being answered.
        assertTrue(until(() -> !watch.isChecked()));
    }
}
