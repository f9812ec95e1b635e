/*
 * Tests push alarms: token registration, the notification built from an incoming message, the
 * playback that notification opens and the stored alarm list. @Before saves the DVR built by dvr
 * into DvrStore and only then creates FcmListenerService, so pushes naming Front door have a saved
 * DVR to refer to. push fills in the message data the service receives, with a fixed body and
 * name.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DvrFixture.dvr;
import static testsupport.DvrFixture.logged;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import cgi.CgiRequest;

import com.dam.cctvguard.viewer.R;
import com.google.firebase.messaging.RemoteMessage;

import common.DvrStore;

import dvr.DvrServer;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.DvrFixture;

@RunWith(RobolectricTestRunner.class)
public class PushAlarmTest {
    private DvrServer server;
    private FcmListenerService service;

    @Before
    public void setUp() throws Exception {
        server = DvrFixture.start(4);
        DvrStore store = new DvrStore(org.robolectric.RuntimeEnvironment.getApplication());
        store.dvrList.addDvrinfo(dvr(server, "admin", "1234", false));
        store.save();
        service = Robolectric.setupService(FcmListenerService.class);
    }

    @After
    public void stopDvr() {
        server.stop();
    }

    private void push(String title, String time, String motion, String sensor) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", "Motion on Front door");
        data.put("name", "Front door");
        data.put("time", time);
        data.put("motion", motion);
        data.put("sensor", sensor);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void tokenIsSavedForRegistration() throws Exception {
        service.onNewToken("token-7");
        // The token handed to onNewToken is the one REGISTER sends, and the server maps it to the
        // DVR name.
        GcmCommandSender.sendGcmCommand(service, dvr(server, "admin", "1234", false), CgiRequest.GCMClient.Cmd.REGISTER);
        logged(server, "GCM REGISTER");
        assertEquals("Front door", server.pushRegistrations.get("token-7"));
    }

    @Test
    public void notificationOpensTheEventChannelFiveSecondsBefore() throws Exception {
        // Nanoseconds are dropped so the formatted seconds and the computed start agree exactly.
        LocalDateTime event = LocalDateTime.now().minusMinutes(10).withNano(0);
        push("Alarm", event.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "4", "0");
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Alarm", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(DisplayActivity.class, tap).setup();
        // Start is five seconds before the event, with the local wall-clock time read as UTC, so
        // an event at 10:00:00 gives the seconds of 09:59:55; motion 4 with sensor 0 selects vch
        // and ach 0x4.
        long start = event.minusSeconds(5).toEpochSecond(ZoneOffset.UTC);
        assertEquals("PLAYBACK start=" + start + " vch=0x4 ach=0x4 skip=false", logged(server, "PLAYBACK"));
    }

    @Test
    public void eventBitsPickTheChannel() throws Exception {
        // Each case is motion, sensor and expected vch: 4 with 8 and 6 with 0 both give 0xffff,
        // while 0 with 8 gives 0x8 and 2 with 2 gives 0x2, so a single bit from either mask, or
        // the same bit in both, picks that channel.
        String[][] cases = {{"4", "8", "0xffff"}, {"0", "8", "0x8"}, {"6", "0", "0xffff"}, {"2", "2", "0x2"}};
        for (String[] c : cases) {
            // Clearing the log makes sure the PLAYBACK entry that is read belongs to this case.
            server.log.clear();
            Intent intent = new Intent(service, DisplayActivity.class).putExtra("name", "Front door")
                    .putExtra("time", "2026-12-17 10:00:00").putExtra("motion", c[0]).putExtra("sensor", c[1]);
            Robolectric.buildActivity(DisplayActivity.class, intent).setup();
            assertTrue(c[0] + "/" + c[1], logged(server, "PLAYBACK").contains(" vch=" + c[2] + " "));
        }
    }

    @Test
    public void alarmListNewestFirstOpensAndClears() throws Exception {
        push("First", "2026-12-17 09:00:00", "1", "0");
        push("Second", "2026-12-17 10:00:00", "2", "0");
        AlarmListActivity activity = Robolectric.setupActivity(AlarmListActivity.class);
        ListView list = activity.findViewById(R.id.list_alarm);
        // Second, pushed with the later time, comes first in the adapter.
        assertEquals("Second", ((gcm.ProtoBufPushAlarmList.PushAlarm) list.getAdapter().getItem(0)).getTitle());
        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        // Tapping the first item opens playback at that alarm's hour, 10, with the DVR attached.
        assertEquals(10, ((java.util.Calendar) play.getSerializableExtra("pbTime")).get(java.util.Calendar.HOUR_OF_DAY));
        assertTrue(play.hasExtra("dvrInfo"));
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // A freshly created list is empty too, so clearing removed the stored alarms and not only
        // the adapter contents.
        assertEquals(0, Robolectric.setupActivity(AlarmListActivity.class).<ListView>findViewById(R.id.list_alarm).getAdapter().getCount());
    }
}
