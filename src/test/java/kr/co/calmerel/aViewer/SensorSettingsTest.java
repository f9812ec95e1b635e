/*
 * Tests the sensor push dialog and the settings dialog of a live viewer. openViewer hands
 * FcmListenerService a token before opening and builds the DVR entry with push on or off, which
 * decides whether opening the sensor dialog first asks the DVR for its sensor state. Settings are
 * then checked in Prefs, on the display rectangles, on the channel titles, in the result intent
 * and in the next LIVE request.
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

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dam.cctvguard.viewer.R;

import common.DvrStore;
import common.ProtoBufDVRInfo;

import dvr.DvrServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.DvrFixture;
import viewer.GLDisplayView;
import viewer.Prefs;
import viewer.ProtoBufSettings;

@RunWith(RobolectricTestRunner.class)
public class SensorSettingsTest {
    private DvrServer server;

    @After
    public void stopDvr() {
        server.stop();
    }

    private DisplayActivity openViewer(boolean push) throws Exception {
        server = DvrFixture.start(4);
        org.robolectric.Robolectric.setupService(FcmListenerService.class).onNewToken("token-9");
        ProtoBufDVRInfo.DVRInfo dvrInfo = dvr(server, "admin", "1234", false).toBuilder()
                .setPushmsg(ProtoBufDVRInfo.PushMsg.newBuilder().setPushEnable(push)).build();
        DisplayActivity activity = openLive(server, dvrInfo);
        return activity;
    }

    @Test
    public void sensorDialogSavesPushAndRegisters() throws Exception {
        DisplayActivity activity = openViewer(true);
        activity.findViewById(R.id.menu4).performClick();
        // With push on, GET_SS_INFO is sent when the menu is used, and the dialog then shows the
        // second check box set and the third clear.
        logged(server, "SS_COMMAND GET_SS_INFO");
        until(() -> ShadowDialog.getLatestDialog() instanceof SensorDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup sensors = dialog.findViewById(R.id.layout_sensors);
        assertTrue(((CheckBox) sensors.getChildAt(1)).isChecked() && !((CheckBox) sensors.getChildAt(2)).isChecked());
        // After clicking the first check box and OK, the registration carries sensor=0x2, and the
        // same mask is saved in DvrStore for the first DVR.
        sensors.getChildAt(0).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("GCM REGISTER name=Front door motion=0x0 sensor=0x2 user=admin", logged(server, "GCM"));
        DvrStore store = new DvrStore(activity);
        store.load();
        assertEquals(0x2, store.dvrList.getDvrinfo(0).getPushmsg().getSensorMask());

        // A push limit of zero, with the registrations emptied, makes the next OK fail with the
        // client-limit toast.
        server.pushLimit = 0;
        server.pushRegistrations.clear();
        activity.findViewById(R.id.menu4).performClick();
        // The second dialog must be a new instance, not the one from the first round.
        until(() -> ShadowDialog.getLatestDialog() instanceof SensorDialog && ShadowDialog.getLatestDialog() != dialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(until(() -> activity.getString(R.string.str_err_client_limit).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void pushOffOpensTheDialogWithoutAsking() throws Exception {
        DisplayActivity activity = openViewer(false);
        activity.findViewById(R.id.menu4).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With push off the dialog opens at once with push unchecked, and cancelling sends no
        // SS_COMMAND at all.
        assertTrue(!((CheckBox) dialog.findViewById(R.id.check_push)).isChecked());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertTrue(!server.log.toString().contains("SS_COMMAND"));
    }

    @Test
    public void settingsAreSavedAppliedAndReturned() throws Exception {
        DisplayActivity activity = openViewer(false);
        // The full tile height is read only after the first tile is titled CAM 1.
        until(() -> "CAM 1".equals(String.valueOf(((TextView) activity.findViewById(39030)).getText())));
        GLDisplayView glView = activity.findViewById(R.id.surfaceView);
        int fullHeight = glView.getDisplayRect(0).height();
        activity.findViewById(R.id.btn_settings).performClick();
        // Sets stream type position 2 and aspect position 1, turns OSD and audio off and skip on,
        // and renames the first relay Gate.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_stream_type)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spinner_aspect_ratio)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.check_osd)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.check_audio)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.check_pb_skip)).setChecked(true);
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.layout_relay_names)).getChildAt(0)).setText("Gate");
        dialog.findViewById(R.id.btn_ok).performClick();

        // Stream type position 2 is stored as STREAM_MAIN, and the skip box is stored as PB_SKIP.
        assertEquals(ProtoBufSettings.StreamType.STREAM_MAIN, Prefs.getStreamType(activity));
        assertEquals(ProtoBufSettings.PbOption.PB_SKIP, Prefs.getPbOption(activity));
        assertTrue(!Prefs.isAudioEnabled(activity));
        // Aspect position 1 makes the first tile four by three, so a 400-pixel width gives a
        // 300-pixel height within 3 pixels, and the height differs from before.
        assertEquals(glView.getDisplayRect(0).width() / 4 * 3, glView.getDisplayRect(0).height(), 3);
        assertTrue(glView.getDisplayRect(0).height() != fullHeight);
        // With OSD off the first channel title is emptied.
        assertTrue(until(() -> ((TextView) activity.findViewById(39030)).getText().length() == 0));
        // The result intent carries the updated DVR list: the first relay is renamed and the
        // second is still Relay 2.
        ProtoBufDVRInfo.DVRListInfo result = ProtoBufDVRInfo.DVRListInfo.parseFrom(shadowOf(activity).getResultIntent().getByteArrayExtra("dvrList"));
        assertEquals("Gate", result.getDvrinfo(0).getRelayName(0));
        assertEquals("Relay 2", result.getDvrinfo(0).getRelayName(1));

        server.log.clear();
        // A new connection after the change requests the main stream.
        open(dvr(server, "admin", "1234", false));
        assertTrue(logged(server, "LIVE").startsWith("LIVE stream=STREAM_MAIN"));
    }
}
