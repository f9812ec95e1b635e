package kr.co.calmerel.aViewer;

import com.dam.cctvguard.viewer.R;
import com.google.firebase.messaging.FirebaseMessagingService;

/** Receives the push service's token and alarm messages. */
public class FcmListenerService extends FirebaseMessagingService {
    public static int getNotificationIcon() {
        return R.drawable.ic_notification;
    }
}
