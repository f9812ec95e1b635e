/*
 * Robolectric tests of the viewer's split layout on a 16-channel DVR server: double taps between
 * split and single views, swipe paging, the split chooser, rotation and the tap that shows the
 * menu. Before each test the viewer opens in its 16-way view, confirmed by a channel change for
 * all 16 channels (mask 0xffff), and the log is cleared. Tile rectangles from getDisplayRect give
 * the points to tap.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DvrFixture.dvr;
import static testsupport.DvrFixture.logged;
import static testsupport.DvrFixture.open;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;

import com.dam.cctvguard.viewer.R;

import dvr.DvrServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.DvrFixture;
import viewer.GLDisplayView;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    private DvrServer server;
    private ActivityController<DisplayActivity> controller;
    private DisplayActivity activity;
    private GLDisplayView glView;

    @Before
    public void openViewer() throws Exception {
        server = DvrFixture.start(16);
        controller = open(dvr(server, "admin", "1234", false));
        activity = controller.get();
        glView = activity.findViewById(R.id.surfaceView);
        logged(server, "CHANGE_STREAM_CHANNEL 1 vch=0xffff");
        server.log.clear();
    }

    @After
    public void stopDvr() {
        server.stop();
    }

    /**
     * time offsets the event from the current uptime; the swipe below spans 0, 30 and 60 ms.
     */
    private void touch(int action, long time, float x, float y) {
        long base = SystemClock.uptimeMillis();
        glView.dispatchTouchEvent(MotionEvent.obtain(base, base + time, action, x, y, 0));
    }

    private void doubleTap(Rect rect) {
        DvrFixture.doubleTap(glView, rect.centerX(), rect.centerY());
    }

    /**
     * Rows of the grid: the tests expect 4 in the 16-way view, 2 in the four-way view and 1 in a
     * single view.
     */
    private int rows() {
        return ((TableLayout) activity.findViewById(R.id.tableLayout)).getChildCount();
    }

    @Test
    public void doubleTapSwipeAndSplit() throws Exception {
        // Tile 5 becomes the single view, the other tiles get empty rectangles, and the stream
        // switches to channel 5 alone (mask 0x20).
        doubleTap(glView.getDisplayRect(5));
        assertEquals(1, rows());
        assertTrue(glView.getDisplayRect(4).isEmpty());
        assertTrue(logged(server, "CHANGE_STREAM_CHANNEL").contains("vch=0x20 "));
        // a swipe to the left pages to the next channel
        touch(MotionEvent.ACTION_DOWN, 0, 300, 100);
        touch(MotionEvent.ACTION_MOVE, 30, 200, 100);
        touch(MotionEvent.ACTION_UP, 60, 100, 100);
        // The next channel is 6, mask 0x40.
        assertTrue(logged(server, "CHANGE_STREAM_CHANNEL 1 vch=0x40 ") != null);
        // Double-tapping the single view returns to the 16-way grid of four rows.
        doubleTap(glView.getDisplayRect(6));
        assertEquals(4, rows());
        activity.findViewById(R.id.btn_display).performClick();
        // Choosing the four-way split gives two rows and a stream of channels 0 to 3 (mask 0xf).
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_split4).performClick();
        assertEquals(2, rows());
        assertTrue(logged(server, "CHANGE_STREAM_CHANNEL 1 vch=0xf ") != null);
    }

    @Test
    public void rotationLaysOutAgainAndTapTogglesTheMenu() {
        Rect portrait = glView.getDisplayRect(0);
        // Switching the qualifiers to landscape and sending a configuration change makes the view
        // lay out again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Rect landscape = glView.getDisplayRect(0);
        assertTrue(landscape.width() > portrait.width());
        // In landscape the menu starts hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.menuLayout).getVisibility());
        touch(MotionEvent.ACTION_DOWN, 0, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50, 50);
        // The tap's effect is checked only after running the main looper 400 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topLayout_land).getVisibility());
    }
}
