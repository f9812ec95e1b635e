/*
 * Base activity for the viewer that checks runtime permissions before a storage-writing menu
 * action or the microphone. Each check either runs the work at once or asks the user, and
 * onRequestPermissionsResult resumes the work once access is granted. The storage action is kept
 * in a field while the request is open. If the user denies, nothing runs and nothing is reported.
 */
package viewer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The viewer screen's permission handling: the capture (menu action 5) asks for storage below
 * Android Q, the microphone asks for RECORD_AUDIO; each runs once its permission is granted.
 */
public abstract class BaseViewerActivity extends Activity {
    private static final int REQUEST_STORAGE = 1;
    private static final int REQUEST_MIC = 2;
    /**
     * Holds the action waiting for the storage grant. Only one is kept, so a second request before
     * the answer replaces the first.
     */
    private int pendingAction;

    public abstract void captureScreen();

    public abstract void startMic();

    /**
     * Only action 5 (capture) does anything here; other values are ignored.
     */
    public void runMenuAction(int action) {
        switch (action) {
            case 5:
                captureScreen();
                break;
        }
    }

    public void checkPermissionAndRun(int action) {
        // From Android Q on, the app writes to its own storage and this request is skipped. Below
        // Q, a missing grant defers the action.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingAction = action;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            return;
        }
        runMenuAction(action);
    }

    public void checkMicPermission() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MIC);
            return;
        }
        startMic();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was cancelled. It is treated the same as a
        // denial.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == REQUEST_MIC) {
            startMic();
        } else if (requestCode == REQUEST_STORAGE) {
            runMenuAction(pendingAction);
        }
    }
}
