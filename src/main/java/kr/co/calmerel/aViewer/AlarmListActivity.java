/*
 * Lists the push alarms saved by FcmListenerService and reopens the viewer for a tapped alarm. It
 * reloads the list from the file on every resume. The clear button empties the adapter and
 * overwrites the file with an empty list. play looks up the alarm's DVR by name in the saved DVR
 * store, then passes that DVR and the parsed alarm time to DisplayActivity.
 */
package kr.co.calmerel.aViewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dam.cctvguard.viewer.R;

import common.DvrStore;
import common.ProtoBufDVRInfo;

import gcm.ProtoBufPushAlarmList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The stored push alarms, newest first; a tap plays the alarm's DVR back at its time. */
public class AlarmListActivity extends Activity {
    private PushAlarmAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list);
        // Loaded here once for setup; onResume reloads anyway.
        adapter = new PushAlarmAdapter(this, FcmListenerService.loadAlarms(this));
        ListView list = findViewById(R.id.list_alarm);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(adapter.getItem(position));
            }
        });
        findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.clear();
                // Saving the default instance writes an empty list, so cleared alarms do not come
                // back on the next load.
                FcmListenerService.saveAlarms(AlarmListActivity.this, ProtoBufPushAlarmList.PushAlarmList.getDefaultInstance());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up alarms that arrived while this screen was not in front.
        adapter.setAlarms(FcmListenerService.loadAlarms(this));
    }

    private void play(ProtoBufPushAlarmList.PushAlarm alarm) {
        DvrStore dvrStore = new DvrStore(this);
        // A new store is loaded on each tap, so it reflects DVRs saved since this screen opened.
        dvrStore.load();
        for (ProtoBufDVRInfo.DVRInfo dvrInfo : dvrStore.dvrList.getDvrinfoList()) {
            // Matches on name only; the first saved DVR with that name is used.
            if (dvrInfo.getName().equals(alarm.getName())) {
                try {
                    Calendar pbTime = Calendar.getInstance();
                    // The alarm's time string must match this exact pattern, or nothing is opened.
                    pbTime.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(alarm.getTime()));
                    Intent intent = new Intent(this, DisplayActivity.class);
                    intent.putExtra("dvrInfo", dvrInfo.toByteArray());
                    // Calendar is Serializable, so it travels as a serializable extra.
                    intent.putExtra("pbTime", pbTime);
                    startActivity(intent);
                } catch (ParseException e) {
                    Log.e("AlarmListActivity", "bad alarm time " + alarm.getTime());
                }
                // Returns after the first name match, whether or not parsing succeeded; with no
                // match the tap does nothing.
                return;
            }
        }
    }
}
