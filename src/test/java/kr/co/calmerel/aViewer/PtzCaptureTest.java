/*
 * Exercises PTZ control and snapshot capture on a live viewer that @Before opens against a
 * four-channel DvrServer. The setup waits until the fourth tile reads CAM 4, so the tests start on
 * a drawn grid. PTZ commands are checked by their text and by counts in the server log, because a
 * held button sends its command repeatedly.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.DvrFixture.count;
import static testsupport.DvrFixture.dvr;
import static testsupport.DvrFixture.logged;
import static testsupport.DvrFixture.open;
import static testsupport.DvrFixture.openLive;
import static testsupport.DvrFixture.press;
import static testsupport.DvrFixture.until;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dam.cctvguard.viewer.R;

import dvr.DvrServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.DvrFixture;
import viewer.GLDisplayView;

@RunWith(RobolectricTestRunner.class)
public class PtzCaptureTest {
    private DvrServer server;
    private DisplayActivity activity;

    @Before
    public void openViewer() throws Exception {
        server = DvrFixture.start(4);
        activity = openLive(server, dvr(server, "admin", "1234", false));
        // The result of until is not asserted here, so a slow start only shows up in the checks of
        // the test itself.
        until(() -> "CAM 4".equals(String.valueOf(((TextView) activity.findViewById(39033)).getText())));
    }

    @After
    public void stopDvr() {
        server.stop();
    }

    @Test
    public void ptzNeedsSingleViewThenMovesPresetsAndQuits() throws Exception {
        activity.findViewById(R.id.btn_ptz).performClick();
        // In the multi-channel grid PTZ is refused with a toast; the double tap on the third tile
        // switches to a single view, after which every command carries ch=2.
        assertEquals(activity.getString(R.string.str_err_ptzmode), ShadowToast.getTextOfLatestToast());
        GLDisplayView glView = activity.findViewById(R.id.surfaceView);
        DvrFixture.doubleTap(glView, glView.getDisplayRect(2).centerX(), glView.getDisplayRect(2).centerY());
        activity.findViewById(R.id.btn_ptz).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ptzMenuLayout).getVisibility());
        press(activity.findViewById(R.id.ptzleft), MotionEvent.ACTION_DOWN);
        // Holding left repeats the command, and at least two entries show the repeat, each at the
        // default speed 1.
        assertTrue(until(() -> count(server, "PTZF CMD_LEFT ch=2 speed=1") >= 2));
        press(activity.findViewById(R.id.ptzleft), MotionEvent.ACTION_UP);
        logged(server, "PTZF CMD_STOP ch=2");
        // Samples the left count after release and again 700 ms later; equal counts show the
        // repetition stopped on ACTION_UP.
        long lefts = count(server, "PTZF CMD_LEFT");
        Thread.sleep(700);
        assertEquals(lefts, count(server, "PTZF CMD_LEFT"));

        activity.findViewById(R.id.btn_speed).performClick();
        // Speed list position 2 and preset list position 3 yield speed=2 and preset=4 in the next
        // command, so presets are numbered from one.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        activity.findViewById(R.id.btn_preset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        assertEquals("PTZF CMD_PRESET_GO ch=2 speed=2 preset=4", logged(server, "PTZF CMD_PRESET_GO"));
        activity.findViewById(R.id.btn_zoom).performClick();
        AlertDialog zoom = ShadowAlertDialog.getLatestAlertDialog();
        // The zoom-in control is the second child of the first child of the dialog's custom view,
        // so a change to that layout moves it.
        View zoomIn = ((ViewGroup) ((ViewGroup) zoom.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(1);
        press(zoomIn, MotionEvent.ACTION_DOWN);
        assertEquals("PTZF CMD_ZOOM_IN ch=2 speed=2 preset=0", logged(server, "PTZF CMD_ZOOM_IN"));
        press(zoomIn, MotionEvent.ACTION_UP);
        // Two stops in all: one from releasing left and one from releasing zoom in.
        assertTrue(until(() -> count(server, "PTZF CMD_STOP") == 2));
        // In PTZ mode this button leaves PTZ, hiding its controls and restoring the live menu,
        // instead of finishing the activity.
        activity.findViewById(R.id.btn_disconnect_port).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ptzleft).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liveMenuLayout).getVisibility());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void captureButtonAndMenuSaveJpegs() throws Exception {
        activity.findViewById(R.id.btn_capture_port).performClick();
        assertEquals(activity.getString(R.string.str_captured), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.menu7).performClick();
        File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // One file comes from the capture button and one from menu7; only the name and size of the
        // first listed file are checked.
        assertEquals(2, saved.length);
        assertTrue(saved[0].getName().startsWith("Front door_") && saved[0].getName().endsWith(".jpg"));
        assertTrue(saved[0].length() > 0);
    }
}
