package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import kr.co.calmerel.aViewer.DisplayActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import common.DvrStore;
import common.ProtoBufDVRInfo;

import dvr.DvrServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the DVR stand-in on a free loopback port and points the P2P service at it. */
public final class DvrFixture {
    public static DvrServer start(int channels) throws Exception {
        System.setProperty("java.awt.headless", "true");
        DvrServer server = new DvrServer(0, channels);
        server.start();
        System.setProperty("p2p.server", "http://localhost:" + server.getPort());
        return server;
    }

    public static ProtoBufDVRInfo.DVRInfo dvr(DvrServer server, String user, String password, boolean p2p) {
        return ProtoBufDVRInfo.DVRInfo.newBuilder().setName("Front door").setId(user).setPassword(password)
                .setMode(p2p ? ProtoBufDVRInfo.DVRInfo.Mode.MODE_P2P : ProtoBufDVRInfo.DVRInfo.Mode.MODE_TCP)
                .setAddress("localhost").setPort(server.getPort()).setP2Pguid(DvrServer.GUID).build();
    }

    /** Opens the viewer on a DVR the way the launcher does, the DVR first in the saved list. */
    public static ActivityController<DisplayActivity> open(ProtoBufDVRInfo.DVRInfo dvrInfo) {
        DvrStore store = new DvrStore(RuntimeEnvironment.getApplication());
        store.dvrList.addDvrinfo(dvrInfo);
        store.save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class);
        intent.putExtra("dvrInfo", dvrInfo.toByteArray());
        intent.putExtra("selectedItemIndex", 0);
        return Robolectric.buildActivity(DisplayActivity.class, intent).setup();
    }

    /** Opens the viewer and waits until its grid is sent to the DVR. */
    public static DisplayActivity openLive(DvrServer server, ProtoBufDVRInfo.DVRInfo dvrInfo) throws InterruptedException {
        DisplayActivity activity = open(dvrInfo).get();
        logged(server, "CHANGE_STREAM_CHANNEL");
        return activity;
    }

    /** Presses and releases a view the way a finger does. */
    public static void press(android.view.View view, int action) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** Two quick taps at one point of a view. */
    public static void doubleTap(android.view.View view, float x, float y) {
        long base = android.os.SystemClock.uptimeMillis();
        long[] times = {0, 50, 150, 200};
        for (int i = 0; i < 4; i++) {
            int action = i % 2 == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(base, base + times[i], action, x, y, 0));
        }
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The first logged command that starts with the prefix, waiting for it; null when none came. */
    public static String logged(DvrServer server, String prefix) throws InterruptedException {
        until(() -> find(server, prefix) != null);
        return find(server, prefix);
    }

    /** How many logged commands start with the prefix, counted over a copy of the growing log. */
    public static long count(DvrServer server, String prefix) {
        return new ArrayList<>(server.log).stream().filter(line -> line.startsWith(prefix)).count();
    }

    private static String find(DvrServer server, String prefix) {
        for (String line : new ArrayList<>(server.log)) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }
}
