/*
 * Reads and writes the viewer's settings in the app's default SharedPreferences, one key per
 * setting. Enum settings are stored as their protobuf numbers and turned back with forNumber, so
 * stored values stay valid only while those numbers keep their meaning; flags are stored as
 * booleans. Every setter uses apply(), which writes to disk in the background while later reads in
 * the same process already see the new value.
 */
package viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The viewer's settings, kept in the default SharedPreferences.
 */
public class Prefs {
    private static final String STREAM_TYPE = "stream_type";
    private static final String PTZ_SPEED = "ptz_speed";
    private static final String PB_OPTION = "pb_option";
    private static final String AUDIO = "audio";
    private static final String OSD = "osd";
    private static final String ASPECT_RATIO = "aspect_ratio";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static ProtoBufSettings.StreamType getStreamType(Context context) {
        // An absent key yields STREAM_AUTO; a stored number the enum does not define makes
        // forNumber return null rather than the default.
        return ProtoBufSettings.StreamType.forNumber(prefs(context).getInt(STREAM_TYPE, ProtoBufSettings.StreamType.STREAM_AUTO_VALUE));
    }

    public static void setStreamType(Context context, ProtoBufSettings.StreamType value) {
        // value must be non-null, since getNumber is called on it.
        prefs(context).edit().putInt(STREAM_TYPE, value.getNumber()).apply();
    }

    public static ProtoBufSettings.PtzSpeed getPtzSpeed(Context context) {
        // Defaults to the middle speed when never set.
        return ProtoBufSettings.PtzSpeed.forNumber(prefs(context).getInt(PTZ_SPEED, ProtoBufSettings.PtzSpeed.PTZ_SPEED_MIDDLE_VALUE));
    }

    public static void setPtzSpeed(Context context, ProtoBufSettings.PtzSpeed value) {
        prefs(context).edit().putInt(PTZ_SPEED, value.getNumber()).apply();
    }

    public static ProtoBufSettings.PbOption getPbOption(Context context) {
        // Defaults to PB_ALL, the unchecked state of the skip box in SettingsDialog.
        return ProtoBufSettings.PbOption.forNumber(prefs(context).getInt(PB_OPTION, ProtoBufSettings.PbOption.PB_ALL_VALUE));
    }

    public static void setPbOption(Context context, ProtoBufSettings.PbOption value) {
        prefs(context).edit().putInt(PB_OPTION, value.getNumber()).apply();
    }

    public static ProtoBufSettings.AspectRatio getAspectRatio(Context context) {
        // Defaults to the full aspect ratio.
        return ProtoBufSettings.AspectRatio.forNumber(prefs(context).getInt(ASPECT_RATIO, ProtoBufSettings.AspectRatio.ASPECT_RATIO_FULL_VALUE));
    }

    public static void setAspectRatio(Context context, ProtoBufSettings.AspectRatio value) {
        prefs(context).edit().putInt(ASPECT_RATIO, value.getNumber()).apply();
    }

    public static boolean isAudioEnabled(Context context) {
        // Audio and OSD both default to on when never set.
        return prefs(context).getBoolean(AUDIO, true);
    }

    public static void setAudioEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean(AUDIO, value).apply();
    }

    public static boolean isOsdEnabled(Context context) {
        return prefs(context).getBoolean(OSD, true);
    }

    public static void setOsdEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean(OSD, value).apply();
    }
}
