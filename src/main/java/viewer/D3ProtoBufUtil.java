package viewer;

import android.content.Context;

import cgi.CgiResponse;

import com.dam.cctvguard.viewer.R;

import common.ProtoBufDVRInfo;

import java.util.ArrayList;
import java.util.List;

public class D3ProtoBufUtil {
    /**
     * The relay names: the saved name where there is one, else "Relay N". The count is the DVR's
     * relay count; before the DVR has told it, the settings keep the saved names.
     */
    public static List<String> buildEntries(Context context, ProtoBufDVRInfo.DVRInfo dvrInfo, CgiResponse.DvrInfo dvrDetail, boolean keepSaved) {
        int count = dvrDetail != null ? dvrDetail.getRelayCount() : 0;
        if (dvrDetail == null && keepSaved) {
            count = dvrInfo.getRelayNameCount();
        }
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String name = i < dvrInfo.getRelayNameCount() ? dvrInfo.getRelayName(i) : "";
            entries.add(name.isEmpty() ? context.getString(R.string.str_relay_default, i + 1) : name);
        }
        return entries;
    }
}
