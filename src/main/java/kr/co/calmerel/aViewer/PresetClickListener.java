/*
 * Builds the PTZ controls behind the activity's PTZ buttons. A tap on a button opens the dialog
 * for it: preset and speed are list dialogs, and zoom, focus and iris share one two-button dialog.
 * The preset list sends one command per choice through the activity. The speed dialog only stores
 * the choice in Prefs. In the zoom, focus and iris dialogs each button starts a continuous command
 * when pressed and stops it when released, so the activity sees a startPtz followed by a stopPtz.
 */
package kr.co.calmerel.aViewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cgi.CgiRequest;

import com.dam.cctvguard.viewer.R;

import viewer.Prefs;
import viewer.ProtoBufSettings;

/**
 * The PTZ menu: preset go, PTZ speed, and zoom, focus and iris, whose two buttons send while
 * pressed and stop on release.
 */
public class PresetClickListener implements View.OnClickListener {
    private final DisplayActivity activity;

    public PresetClickListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Ids other than the five handled here fall through and do nothing.
        switch (v.getId()) {
            case R.id.btn_preset:
                // The dialog always lists 16 presets, whatever the DVR reports.
                String[] presets = new String[16];
                for (int i = 0; i < presets.length; i++) {
                    presets[i] = activity.getString(R.string.str_preset_n, i + 1);
                }
                new AlertDialog.Builder(activity).setTitle(R.string.str_preset).setItems(presets, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list position is 0-based while preset numbers start at 1, so picking
                        // the third entry (which = 2) sends preset 3.
                        activity.sendPtzCmd(CgiRequest.Ptzf.Cmd.CMD_PRESET_GO, which + 1);
                    }
                }).show();
                break;
            case R.id.btn_speed:
                // The checked row is the saved speed's protobuf number, so the rows of
                // R.array.ptzSpeeds line up with PtzSpeed numbers by position.
                new AlertDialog.Builder(activity).setTitle(R.string.str_speed).setSingleChoiceItems(R.array.ptzSpeeds,
                        Prefs.getPtzSpeed(activity).getNumber(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // forNumber turns the row index back into the enum. The dialog
                                // closes at once, so one tap both saves and dismisses.
                                Prefs.setPtzSpeed(activity, ProtoBufSettings.PtzSpeed.forNumber(which));
                                dialog.dismiss();
                            }
                        }).show();
                break;
            case R.id.btn_zoom:
                showPair(R.string.str_zoom, CgiRequest.Ptzf.Cmd.CMD_ZOOM_OUT, CgiRequest.Ptzf.Cmd.CMD_ZOOM_IN);
                break;
            case R.id.btn_focus:
                showPair(R.string.str_focus, CgiRequest.Ptzf.Cmd.CMD_FOCUS_NEAR, CgiRequest.Ptzf.Cmd.CMD_FOCUS_FAR);
                break;
            case R.id.btn_iris:
                showPair(R.string.str_iris, CgiRequest.Ptzf.Cmd.CMD_IRIS_CLOSE, CgiRequest.Ptzf.Cmd.CMD_IRIS_OPEN);
                break;
        }
    }

    /**
     * Lays the two buttons out side by side with zero width and weight 1, so each takes half the
     * dialog. The minus command sits on the left and the plus command on the right.
     */
    private void showPair(int title, CgiRequest.Ptzf.Cmd minus, CgiRequest.Ptzf.Cmd plus) {
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(holdButton("-", minus), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(holdButton("+", plus), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        new AlertDialog.Builder(activity).setTitle(title).setView(layout).show();
    }

    @SuppressLint("ClickableViewAccessibility")
    private Button holdButton(String text, final CgiRequest.Ptzf.Cmd cmd) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing starts the command and lifting the finger stops it; other touch actions
                // send nothing.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    activity.startPtz(cmd);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    activity.stopPtz();
                }
                // Returning false leaves the event unconsumed, so the button still shows its
                // normal pressed state.
                return false;
            }
        });
        return button;
    }
}
