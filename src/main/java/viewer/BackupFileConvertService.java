/*
 * Runs a backup video conversion as a started service and reports it through notifications.
 * onStartCommand passes the intent extras to the shared ConvertFFMpeg instance and gives it this
 * service's Handler. On Android O and later it also shows a "converting" notification and moves
 * the service to the foreground. The converter reports back through the Handler: message 0 stops
 * the service, and message 1 carries the finished file path. That path is announced to the media
 * scanner and shown in a "saved" notification built by showNotification.
 */
package viewer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.dam.cctvguard.viewer.R;

import kr.co.calmerel.aViewer.FcmListenerService;

public class BackupFileConvertService extends Service {
    /**
     * Taken from ConvertFFMpeg.getInstance, so every start of this service works with the same
     * converter object.
     */
    ConvertFFMpeg converter = null;

    public BackupFileConvertService() {
        converter = ConvertFFMpeg.getInstance();
    }

    /**
     * Binding always throws, so the service can only be used by starting it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extras are required to hold the output file name under "Backup_output_file_name",
        // which is read below on O and later.
        Bundle bundle = intent.getExtras();
        converter.convert(bundle);
        converter.setHandler(handler);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String mp4Name = bundle.getString("Backup_output_file_name");
            // Only the part after the last slash is shown, e.g. "/sdcard/DCIM/a.mp4" gives
            // "a.mp4".
            showNotification(0, mp4Name.substring(mp4Name.lastIndexOf("/") + 1));
        }

        // START_NOT_STICKY keeps the system from restarting the service after it is killed, so
        // onStartCommand runs only for intents that actually start it.
        return START_NOT_STICKY;
    }

    private void showNotification(int mode, String path) {
        Notification.Builder builder;
        // The current time in milliseconds, cut to int, serves as notification id, PendingIntent
        // request code and group suffix, so notifications posted in different milliseconds do not
        // replace each other.
        int uniqueId = (int) System.currentTimeMillis();
        // Tapping either notification opens the device's external image media view.
        Intent gallery = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/images/media"));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueId, gallery, PendingIntent.FLAG_UPDATE_CURRENT);
        String name = path.substring(path.lastIndexOf("/") + 1);

        Resources resource = getApplicationContext().getResources();
        // The app name, looked up by resource name, is used as channel id, channel name and group
        // prefix.
        int nameResId = resource.getIdentifier("app_name", "string", getApplicationContext().getPackageName());
        CharSequence channelName = resource.getText(nameResId);
        String channelID = channelName.toString();
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The two branches cover every API level: N_MR1 and below post with NotificationCompat
        // directly, while O and above need a notification channel first.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) { // up to N_MR1
            NotificationCompat.Builder myBuilder = new NotificationCompat.Builder(this, channelID);
            myBuilder.setSmallIcon(FcmListenerService.getNotificationIcon());
            myBuilder.setContentText(name);
            myBuilder.setAutoCancel(true);
            myBuilder.setWhen(System.currentTimeMillis());
            myBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            myBuilder.setContentIntent(pendingIntent);
            myBuilder.setGroup(channelID + "_push_alarm_" + uniqueId);
            // Mode 1 is the finished-conversion notice and the only one that plays the default
            // sound. Any other mode shows the converting title without sound.
            if (mode == 1) {
                myBuilder.setContentTitle(getString(R.string.str_saved));
                myBuilder.setSound(defaultSound);
            } else {
                myBuilder.setContentTitle(getString(R.string.str_converting));
            }
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(uniqueId, myBuilder.build());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // >= O
            String description = channelName.toString();
            final int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(channelID, description, importance);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            if (mode == 1)
                mChannel.setSound(defaultSound, audioAttributes);

            // The channel is created only when absent, so once it exists it keeps the settings it
            // was first created with, sound included.
            if (mNotificationManager.getNotificationChannel(channelID) == null)
                mNotificationManager.createNotificationChannel(mChannel);

            builder = new Notification.Builder(this, channelID);

            int icon = FcmListenerService.getNotificationIcon();
            builder.setSmallIcon(icon);
            builder.setContentTitle((mode == 1) ? getString(R.string.str_saved) : getString(R.string.str_converting));
            builder.setContentText(name);
            builder.setWhen(System.currentTimeMillis());

            builder.setContentIntent(pendingIntent);
            builder.setShowWhen(true);
            builder.setAutoCancel(true);

            builder.setGroup(channelID + "_push_alarm_" + uniqueId);

            // The saved notice is posted under its own id. The converting notice is instead tied
            // to the service through startForeground with id 1, which keeps the service in the
            // foreground during conversion.
            if (mode == 1) {
                mNotificationManager.notify(uniqueId, builder.build());
            } else {
                startForeground(1, builder.build());
            }
        }
    }

    /**
     * Created on the thread that constructs the service, so the converter's messages are handled
     * there. what 0 ends the service, and what 1 carries the output path in obj.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BackupFileConvertService.this.stopSelf();
                    break;

                case 1:
                    String mp4Name = (String) msg.obj;
                    // Broadcasting the file URI asks the media scanner to index the new video so
                    // gallery apps can list it.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mp4Name));
                    BackupFileConvertService.this.getApplicationContext().sendBroadcast(intent);

                    // Now create Notification
                    showNotification(1, mp4Name);
                    break;
            }
        }
    };
}
