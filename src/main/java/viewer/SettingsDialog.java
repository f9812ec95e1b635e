/*
 * Dialog that loads the current settings into two spinners and three checkboxes, adds one
 * single-line text field per relay name, and writes everything back when OK is pressed. Spinner
 * positions double as protobuf enum numbers in both directions, so the order of entries in each
 * string array must match the enum numbering. OK saves through Prefs and hands the edited relay
 * names to the activity; either button dismisses the dialog.
 */
package viewer;

import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dam.cctvguard.viewer.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.calmerel.aViewer.DisplayActivity;

/** Stream type, aspect ratio, OSD, audio, playback skip and relay names; OK saves and applies them. */
public class SettingsDialog extends Dialog implements View.OnClickListener {
    private final DisplayActivity activity;
    /**
     * Kept in the order of the relays list given to the constructor, so the saved names line up
     * with their relays.
     */
    private final List<EditText> relayNames = new ArrayList<>();

    public SettingsDialog(DisplayActivity activity, List<String> relays) {
        super(activity);
        this.activity = activity;
        setTitle(R.string.str_settings);
        setContentView(R.layout.dialog_settings);
        // The stored enum number is used as the spinner position, so entry 0 of the array stands
        // for enum number 0.
        setSpinner(R.id.spinner_stream_type, R.array.streamTypes, Prefs.getStreamType(activity).getNumber());
        setSpinner(R.id.spinner_aspect_ratio, R.array.aspectRatios, Prefs.getAspectRatio(activity).getNumber());
        ((CheckBox) findViewById(R.id.check_osd)).setChecked(Prefs.isOsdEnabled(activity));
        ((CheckBox) findViewById(R.id.check_audio)).setChecked(Prefs.isAudioEnabled(activity));
        ((CheckBox) findViewById(R.id.check_pb_skip)).setChecked(Prefs.getPbOption(activity) == ProtoBufSettings.PbOption.PB_SKIP);
        LinearLayout names = findViewById(R.id.layout_relay_names);
        // One field per relay, appended in relay order; an empty list adds no fields and OK then
        // saves an empty list of names.
        for (String relay : relays) {
            EditText edit = new EditText(activity);
            edit.setSingleLine();
            edit.setText(relay);
            names.addView(edit);
            relayNames.add(edit);
        }
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    private void setSpinner(int id, int entries, int selection) {
        Spinner spinner = findViewById(id);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The selection is set after the adapter, since the position refers to the adapter's
        // items.
        spinner.setSelection(selection);
    }

    private int selected(int id) {
        // The chosen entry's position, which onClick passes to forNumber as the enum number.
        return ((Spinner) findViewById(id)).getSelectedItemPosition();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            Prefs.setStreamType(activity, ProtoBufSettings.StreamType.forNumber(selected(R.id.spinner_stream_type)));
            Prefs.setAspectRatio(activity, ProtoBufSettings.AspectRatio.forNumber(selected(R.id.spinner_aspect_ratio)));
            Prefs.setOsdEnabled(activity, ((CheckBox) findViewById(R.id.check_osd)).isChecked());
            Prefs.setAudioEnabled(activity, ((CheckBox) findViewById(R.id.check_audio)).isChecked());
            // The checkbox covers only two playback options, so on OK any other stored option is
            // replaced by PB_ALL when the box is unchecked.
            Prefs.setPbOption(activity, ((CheckBox) findViewById(R.id.check_pb_skip)).isChecked()
                    ? ProtoBufSettings.PbOption.PB_SKIP : ProtoBufSettings.PbOption.PB_ALL);
            List<String> names = new ArrayList<>();
            for (EditText edit : relayNames) {
                names.add(edit.getText().toString());
            }
            activity.saveRelayNames(names);
        }
        // Reached for both buttons; Cancel only dismisses and saves nothing.
        dismiss();
    }
}
