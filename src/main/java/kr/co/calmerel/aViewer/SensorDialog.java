/*
 * Shows the push-alarm settings as a dialog: one push switch plus 16 sensor checkboxes, filled in
 * from a bit mask. OK rebuilds the mask from the boxes and passes it, with the push switch, to the
 * activity's setPushMsg; Cancel closes without sending anything.
 */
package kr.co.calmerel.aViewer;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.dam.cctvguard.viewer.R;

import java.util.ArrayList;
import java.util.List;

/** Push alarms on or off and the sensors that send them; OK saves them through setPushMsg. */
public class SensorDialog extends Dialog implements View.OnClickListener {
    private final DisplayActivity activity;
    /**
     * Holds the checkboxes in bit order, so index i is bit i of the mask.
     */
    private final List<CheckBox> sensors = new ArrayList<>();

    public SensorDialog(DisplayActivity activity, int sensorMask) {
        super(activity);
        this.activity = activity;
        setTitle(R.string.str_sensor);
        setContentView(R.layout.dialog_sensor);
        ((CheckBox) findViewById(R.id.check_push)).setChecked(sensorMask != 0);
        LinearLayout layout = findViewById(R.id.layout_sensors);
        for (int i = 0; i < 16; i++) {
            CheckBox sensor = new CheckBox(activity);
            sensor.setText(activity.getString(R.string.str_sensor_n, i + 1));
            // Bit i maps to sensor i + 1. For example, mask 5 (binary 101) checks sensors 1 and 3.
            sensor.setChecked((sensorMask & (1 << i)) != 0);
            layout.addView(sensor);
            sensors.add(sensor);
        }
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            int mask = 0;
            // Rebuilds the mask from the boxes, so checking sensors 2 and 4 gives 2 + 8 = 10. The
            // push switch is passed on its own, so push can be off while bits stay set.
            for (int i = 0; i < sensors.size(); i++) {
                if (sensors.get(i).isChecked()) {
                    mask |= 1 << i;
                }
            }
            activity.setPushMsg(((CheckBox) findViewById(R.id.check_push)).isChecked(), mask);
        }
        // Both buttons close the dialog; only OK sends.
        dismiss();
    }
}
