/*
 * Shows a single-choice list of 16 channels with the current channel checked. Picking a row
 * switches the activity to a single full view of that channel, then closes the dialog.
 */
package viewer;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dam.cctvguard.viewer.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.calmerel.aViewer.DisplayActivity;

/** Lists the channels; picking one shows it alone. */
public class ChannelDialog extends Dialog {
    public ChannelDialog(final DisplayActivity activity, int currentChannel) {
        super(activity);
        setContentView(R.layout.dialog_channel);
        List<String> channels = new ArrayList<>();
        // Always lists 16 channels; names are 1-based while positions stay 0-based.
        for (int i = 0; i < 16; i++) {
            channels.add(activity.getString(R.string.str_channel, i + 1));
        }
        ListView list = findViewById(R.id.list_channel);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, channels));
        // currentChannel is a 0-based index into the list.
        list.setItemChecked(currentChannel, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A 1 by 1 layout starting at the picked 0-based channel shows that channel alone.
                activity.setLayout(1, 1, position);
                dismiss();
            }
        });
    }
}
