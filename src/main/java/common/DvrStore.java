/*
 * Loads and saves the DVR list as one serialised DVRListInfo in a private file. Callers read and
 * edit the public dvrList builder directly, then call save.
 */
package common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The saved DVR list, kept as a serialised DVRListInfo in the app's files dir.
 */
public class DvrStore {
    private static final String FILE_NAME = "dvrList";
    private final Context context;
    /**
     * Public and replaceable: load swaps in a new builder, and callers may assign their own.
     */
    public ProtoBufDVRInfo.DVRListInfo.Builder dvrList = ProtoBufDVRInfo.DVRListInfo.newBuilder();

    public DvrStore(Context context) {
        this.context = context;
    }

    public void load() {
        // Resetting first means a missing or unreadable file leaves an empty list rather than
        // stale or duplicated entries.
        dvrList = ProtoBufDVRInfo.DVRListInfo.newBuilder();
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            return;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // mergeFrom can partly fill the builder before an IOException, so a failed load may
            // leave some entries.
            dvrList.mergeFrom(in);
        } catch (IOException e) {
            Log.e("DvrStore", "load failed", e);
        }
    }

    public void save() {
        // openFileOutput without MODE_APPEND overwrites the whole file.
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            dvrList.build().writeTo(out);
        } catch (IOException e) {
            Log.e("DvrStore", "save failed", e);
        }
    }
}
