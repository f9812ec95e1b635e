/*
 * Lets the user pick a channel and type a start and end time, then passes them to
 * DisplayActivity.startBackup. The end field starts at now and the start field five minutes
 * earlier, both in the same pattern used for parsing. Both times must parse before the dialog
 * closes; otherwise an error is shown on the start field.
 */
package kr.co.calmerel.aViewer;

import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.dam.cctvguard.viewer.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Channel, start and end of a backup; OK starts it. The times default to the last five minutes. */
public class BackupDialog extends Dialog implements View.OnClickListener {
    private final DisplayActivity activity;
    /**
     * One formatter both writes the defaults and parses the input, so the prefilled text always
     * parses; Locale.US keeps the digits the same on every device locale.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public BackupDialog(DisplayActivity activity, int maxChannels) {
        super(activity);
        this.activity = activity;
        setTitle(R.string.str_backup);
        setContentView(R.layout.dialog_backup);
        List<String> channels = new ArrayList<>();
        for (int i = 0; i < maxChannels; i++) {
            // Labels count from 1, but the spinner position passed on counts from 0.
            channels.add(activity.getString(R.string.str_channel, i + 1));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, channels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewById(R.id.spinner_channel)).setAdapter(adapter);
        Calendar time = Calendar.getInstance();
        ((EditText) findViewById(R.id.edit_end)).setText(format.format(time.getTime()));
        // The same Calendar is moved back after the end text is written, so start is exactly five
        // minutes before end.
        time.add(Calendar.MINUTE, -5);
        ((EditText) findViewById(R.id.edit_start)).setText(format.format(time.getTime()));
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    private Calendar read(int id) throws ParseException {
        Calendar time = Calendar.getInstance();
        time.setTime(format.parse(((EditText) findViewById(id)).getText().toString()));
        return time;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_ok) {
            // Any click other than OK cancels.
            cancel();
            return;
        }
        try {
            Calendar start = read(R.id.edit_start);
            Calendar end = read(R.id.edit_end);
            // Both fields are parsed before dismiss, so a bad entry in either one keeps the dialog
            // open.
            dismiss();
            // Passes the zero-based spinner position as the channel.
            activity.startBackup(start, end, ((Spinner) findViewById(R.id.spinner_channel)).getSelectedItemPosition());
        } catch (ParseException e) {
            ((EditText) findViewById(R.id.edit_start)).setError(e.getMessage());
        }
    }
}
