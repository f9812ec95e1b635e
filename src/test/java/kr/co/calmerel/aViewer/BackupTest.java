/*
 * Runs a one-minute backup from the live viewer over a direct and a P2P connection and follows it
 * to the end. Each run enters start and end times in the backup dialog, checks the server's BACKUP
 * command, and waits for progress and the completion toast. It then starts by hand the conversion
 * service the app requested and checks its output file, the broadcast naming that file and the
 * saved notification. The server is started inside each run and stopped after each test.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DvrFixture.dvr;
import static testsupport.DvrFixture.logged;
import static testsupport.DvrFixture.open;
import static testsupport.DvrFixture.openLive;
import static testsupport.DvrFixture.until;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dam.cctvguard.viewer.R;

import dvr.DvrServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.DvrFixture;
import viewer.BackupFileConvertService;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private DvrServer server;

    @After
    public void stopDvr() {
        server.stop();
    }

    @Test
    public void backupIsSavedConvertedAndNotified() throws Exception {
        backUp(false);
    }

    @Test
    public void backupOverP2pIsSavedAndConverted() throws Exception {
        backUp(true);
    }

    /**
     * Shared body of both tests; p2p only changes the DVR entry, and every step and check is the
     * same.
     */
    private void backUp(boolean p2p) throws Exception {
        server = DvrFixture.start(4);
        DisplayActivity activity = openLive(server, dvr(server, "admin", "1234", p2p));
        activity.findViewById(R.id.menu3).performClick();
        BackupDialog dialog = (BackupDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_start)).setText("2026-12-17 08:00:00");
        ((EditText) dialog.findViewById(R.id.edit_end)).setText("2026-12-17 08:01:00");
        dialog.findViewById(R.id.btn_ok).performClick();
        // The command ending in ch=0x1 shows that only the first channel is backed up.
        assertTrue(logged(server, "BACKUP start=").endsWith("ch=0x1"));
        ProgressBar progress = activity.findViewById(R.id.BackupProgress);
        // Progress above zero shows data arriving before completion is awaited.
        assertTrue(until(() -> progress.getProgress() > 0));
        assertTrue(until(() -> activity.getString(R.string.str_backup_completed).equals(ShadowToast.getTextOfLatestToast())));

        // Robolectric records started services without running them, so the service is built and
        // started here from the same intent.
        Intent convert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackupFileConvertService.class.getName(), convert.getComponent().getClassName());
        ServiceController<BackupFileConvertService> service = Robolectric.buildService(BackupFileConvertService.class, convert).create().startCommand(0, 1);
        // The output path is read from the intent extra handed to the service.
        File output = new File(convert.getStringExtra("Backup_output_file_name"));
        // The file is read only after the service stops itself, which marks the end of conversion.
        assertTrue(until(() -> shadowOf(service.get()).isStoppedBySelf()));
        byte[] mjpeg = Files.readAllBytes(output.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the output begins with a JPEG frame.
        assertEquals((byte) 0xFF, mjpeg[0]);
        assertEquals((byte) 0xD8, mjpeg[1]);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("file://" + output.getPath(), broadcasts.get(broadcasts.size() - 1).getDataString());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // At least one notification must carry the saved title and the output file name as its
        // text.
        assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(n -> activity.getString(R.string.str_saved).equals(n.extras.getString(Notification.EXTRA_TITLE))
                && output.getName().equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }
}
