/*
 * Tests calendar search and playback over TCP and P2P. The DvrServer is given exactly one recorded
 * minute, the one the search dialog first shows, so a neighbouring minute must be refused and only
 * that minute may start playback. openPlayback instead starts the viewer directly in playback ten
 * minutes back, with data ending three seconds later, which the control test runs into.
 */
package kr.co.calmerel.aViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.DvrFixture.dvr;
import static testsupport.DvrFixture.logged;
import static testsupport.DvrFixture.open;
import static testsupport.DvrFixture.until;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dam.cctvguard.viewer.R;

import dvr.DvrServer;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.DvrFixture;
import viewer.CalendarSearchDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchPlaybackTest {
    private DvrServer server;

    @After
    public void stopDvr() {
        server.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Dialog searchDialog() {
        // Returns the most recently shown CalendarSearchDialog; reduce keeps the last match, and
        // get throws if none was shown.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CalendarSearchDialog).reduce((a, b) -> b).get();
    }

    /** Records only the minute the dialog shows, opens the dialog again, and returns that minute. */
    private long recordShownMinuteOnly(DisplayActivity activity) throws Exception {
        activity.findViewById(R.id.btn_search).performClick();
        logged(server, "SEARCH");
        Dialog dialog = searchDialog();
        // Puts the dialog's HH : mm time onto today's date; if that lies in the future, the time
        // was read before midnight, so it moves back one day.
        LocalDateTime shown = LocalDateTime.now().with(LocalTime.parse(text(dialog.getWindow().getDecorView(), R.id.text_search_time).replace(" : ", ":")));
        if (shown.isAfter(LocalDateTime.now())) {
            shown = shown.minusDays(1);
        }
        // The recording covers that minute alone, from its first second to sixty seconds later,
        // with the local time read as UTC.
        server.recordFrom = shown.toEpochSecond(ZoneOffset.UTC);
        server.recordTo = server.recordFrom + 60;
        dialog.cancel();
        server.log.clear();
        activity.findViewById(R.id.btn_search).performClick();
        // The second search must find the new recording, so the method returns only after every
        // progress dialog has closed.
        until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return server.recordFrom;
    }

    private void search(boolean p2p) throws Exception {
        server = DvrFixture.start(4);
        DisplayActivity activity = open(dvr(server, "admin", "1234", p2p)).get();
        long minute = recordShownMinuteOnly(activity);
        Dialog dialog = searchDialog();
        // Picks a neighbouring minute in the same hour: minute 59 steps back and any other minute
        // steps forward, so 10:59 tries 10:58 and 10:30 tries 10:31.
        int other = minute / 60 % 60 == 59 ? R.id.prevMinuteBt : R.id.nextMinuteBt;
        dialog.findViewById(other).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(activity.getString(R.string.str_err_pbtime), ShadowToast.getTextOfLatestToast());
        // Steps the other way, back onto the recorded minute.
        dialog.findViewById(other == R.id.prevMinuteBt ? R.id.nextMinuteBt : R.id.prevMinuteBt).performClick();
        if (p2p) {
            View minutes = dialog.findViewById(R.id.minute_view);
            // Over P2P playback starts by double tapping the minute bar at the centre of the
            // minute's slot: minute 30 on a 600-pixel bar gives x = 30.5 * 600 / 60 = 305.
            DvrFixture.doubleTap(minutes, (minute / 60 % 60 + 0.5f) * minutes.getWidth() / 60, 1);
        } else {
            dialog.findViewById(R.id.btn_ok).performClick();
        }
        assertEquals("PLAYBACK start=" + minute + " vch=0xffff ach=0x0 skip=false", logged(server, "PLAYBACK"));
    }

    @Test
    public void searchOverTcpPlaysARecordedMinuteOnly() throws Exception {
        search(false);
    }

    @Test
    public void searchOverP2pStartsOnDoubleTap() throws Exception {
        search(true);
    }

    @Test
    public void aRefusedSearchClosesItsSpinner() throws Exception {
        server = DvrFixture.start(4);
        // Only the hour of the recorded minute is kept, so the hour step below can stay within the
        // same day.
        long hour = recordShownMinuteOnly(open(dvr(server, "admin", "1234", false)).get()) / 3600 % 24;
        // Changing the password on the server makes the next search be refused.
        server.users.put("admin", "changed");
        // At hour 0 it steps forward and otherwise back, so the step never crosses midnight.
        searchDialog().findViewById(hour == 0 ? R.id.nextHourBt : R.id.prevHourBt).performClick();
        assertTrue(logged(server, "MODE_SEARCH refused") != null);
        assertTrue(until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())));
    }

    /** Plays back from ten minutes ago, with recordings ending three seconds later. */
    private DisplayActivity openPlayback() throws Exception {
        server = DvrFixture.start(4);
        Calendar pbTime = Calendar.getInstance();
        pbTime.add(Calendar.MINUTE, -10);
        // recordTo is pbTime's local wall-clock time in seconds read as UTC, plus three; with
        // pbTime at 10:00:00 it is the seconds of 10:00:03.
        server.recordTo = (pbTime.getTimeInMillis() + pbTime.getTimeZone().getOffset(pbTime.getTimeInMillis())) / 1000 + 3;
        Intent intent = new Intent().putExtra("dvrInfo", dvr(server, "admin", "1234", false).toByteArray()).putExtra("pbTime", pbTime);
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class, intent.setClassName("x", DisplayActivity.class.getName())).setup().get();
        assertTrue(until(() -> text(activity.getWindow().getDecorView(), R.id.text_time).length() > 0));
        LocalDateTime shown = LocalDateTime.parse(text(activity.getWindow().getDecorView(), R.id.text_time),
                java.time.format.DateTimeFormatter.ofPattern("yyyy - MM - dd  HH : mm : ss"));
        // The time shown must be within three seconds of pbTime.
        assertEquals(server.recordTo - 3, shown.toEpochSecond(ZoneOffset.UTC), 3);
        return activity;
    }

    @Test
    public void liveButtonLeavesPlayback() throws Exception {
        DisplayActivity activity = openPlayback();
        server.log.clear();
        activity.findViewById(R.id.btn_disconnect_port).performClick();
        assertTrue(logged(server, "LIVE") != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liveMenuLayout).getVisibility());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void playbackControlsFollowTheDvrAndEndInLive() throws Exception {
        DisplayActivity activity = openPlayback();
        assertEquals(activity.getString(R.string.str_live), text(activity.getWindow().getDecorView(), R.id.btn_disconnect_port));
        // Each pair is a button and the index in states of the label that must follow it; for
        // example btn_playback after stepping back shows +1X, and btn_pause_opt2 right after gives
        // +2X.
        int[][] steps = {{R.id.btn_pause, 0}, {R.id.btn_pause_opt2, 1}, {R.id.btn_pause_opt1, 2}, {R.id.btn_playback, 3},
                {R.id.btn_pause_opt2, 4}, {R.id.btn_pause_opt1, 3}, {R.id.btn_rplayback, 5}, {R.id.btn_playback, 3}};
        String[] states = {"Pause", "Step>>", "<<Step", "+1X", "+2X", "-1X"};
        for (int[] step : steps) {
            activity.findViewById(step[0]).performClick();
            assertTrue(states[step[1]], until(() -> text(activity.getWindow().getDecorView(), R.id.text_pb_speed).equals(states[step[1]])));
        }
        // Two more forward steps run into the end of the recording, after which the viewer logs
        // LIVE and returns to the live menu.
        activity.findViewById(R.id.btn_pause_opt2).performClick();
        activity.findViewById(R.id.btn_pause_opt2).performClick();
        assertTrue(logged(server, "PLAYBACK end of data") != null);
        assertTrue(logged(server, "LIVE") != null);
        assertTrue(until(() -> activity.findViewById(R.id.liveMenuLayout).getVisibility() == View.VISIBLE));
    }
}
