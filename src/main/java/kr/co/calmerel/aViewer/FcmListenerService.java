/*
 * Handles the push service's callbacks. onNewToken stores the token in shared preferences under
 * keys prefixed with the app name. onMessageReceived builds a PushAlarm from the message data and
 * appends it to the alarm file, which loadAlarms and saveAlarms share with AlarmListActivity. It
 * then posts a notification whose intent opens DisplayActivity with the alarm's name, time, motion
 * and sensor values. Each alarm gets its own notification id and PendingIntent request code.
 */
package kr.co.calmerel.aViewer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dam.cctvguard.viewer.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gcm.ProtoBufPushAlarmList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Receives the push service's token, which GcmCommandSender sends to the DVRs, and the DVRs' alarms:
 * each is stored in the alarm list and notified; the notification opens the viewer at the event.
 */
public class FcmListenerService extends FirebaseMessagingService {
    private static final String ALARM_FILE = "pushAlarmList";

    public static int getNotificationIcon() {
        return R.drawable.ic_notification;
    }

    /**
     * A missing or unreadable file yields the empty default list, never null.
     */
    static ProtoBufPushAlarmList.PushAlarmList loadAlarms(Context context) {
        File file = new File(context.getFilesDir(), ALARM_FILE);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                return ProtoBufPushAlarmList.PushAlarmList.parseFrom(in);
            } catch (IOException e) {
                Log.e("FcmListenerService", "alarm list unreadable", e);
            }
        }
        return ProtoBufPushAlarmList.PushAlarmList.getDefaultInstance();
    }

    static void saveAlarms(Context context, ProtoBufPushAlarmList.PushAlarmList alarms) {
        // Overwrites the whole file with the given list.
        try (FileOutputStream out = context.openFileOutput(ALARM_FILE, Context.MODE_PRIVATE)) {
            alarms.writeTo(out);
        } catch (IOException e) {
            Log.e("FcmListenerService", "alarm list not saved", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        String app = getString(R.string.app_name);
        // The flag and the token are written together, so a reader that sees the flag also gets
        // the id.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(app + "_registration_save", true)
                .putString(app + "_registration_id", token)
                .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Missing data keys become empty strings through value, so the builder's setters never get
        // null.
        ProtoBufPushAlarmList.PushAlarm alarm = ProtoBufPushAlarmList.PushAlarm.newBuilder()
                .setTitle(value(data, "title")).setBody(value(data, "body")).setName(value(data, "name"))
                .setTime(value(data, "time")).setMotion(value(data, "motion")).setSensor(value(data, "sensor"))
                .build();
        // A read-modify-write that adds the new alarm at the end of the stored list.
        saveAlarms(this, loadAlarms(this).toBuilder().addPushAlarm(alarm).build());

        Intent intent = new Intent(this, DisplayActivity.class);
        // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses a
        // viewer already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("name", alarm.getName());
        intent.putExtra("time", alarm.getTime());
        intent.putExtra("motion", alarm.getMotion());
        intent.putExtra("sensor", alarm.getSensor());
        // The millisecond clock truncated to int serves as both request code and notification id,
        // so alarms at different times neither share a PendingIntent nor replace each other's
        // notification.
        int id = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.app_name);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a notification needs a channel; it is created once, using the app
            // name as both id and visible name.
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH));
            }
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getNotificationIcon()).setContentTitle(alarm.getTitle()).setContentText(alarm.getBody())
                .setAutoCancel(true).setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
    }

    /**
     * Turns a missing key into an empty string.
     */
    private static String value(Map<String, String> data, String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }
}
