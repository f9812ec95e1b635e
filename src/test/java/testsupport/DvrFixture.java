package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import kr.co.calmerel.aViewer.DisplayActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /** Opens the viewer on a DVR the way the launcher does. */
    public static ActivityController<DisplayActivity> open(ProtoBufDVRInfo.DVRInfo dvrInfo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class);
        intent.putExtra("dvrInfo", dvrInfo.toByteArray());
        intent.putExtra("selectedItemIndex", 0);
        return Robolectric.buildActivity(DisplayActivity.class, intent).setup();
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

    private static String find(DvrServer server, String prefix) {
        for (String line : new ArrayList<>(server.log)) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }
}
