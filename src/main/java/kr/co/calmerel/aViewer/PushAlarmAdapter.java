/*
 * Feeds a ListView with push alarms from a PushAlarmList in the reverse of the order received, so
 * the last alarm in the list is shown first. Each row shows the alarm's title and body through a
 * holder kept in the view's tag, so recycled views skip the lookups. A second list keeps the
 * alarms in received order and is updated together with the shown one.
 */
package kr.co.calmerel.aViewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dam.cctvguard.viewer.R;

import gcm.ProtoBufPushAlarmList;

import java.util.ArrayList;
import java.util.Collections;

public class PushAlarmAdapter extends BaseAdapter {
    /**
     * Shown order, the reverse of the input; every position indexes this list.
     */
    private ArrayList<ProtoBufPushAlarmList.PushAlarm> alarms = null;
    /**
     * Reversed back from alarms, so it holds the input order.
     */
    private ArrayList<ProtoBufPushAlarmList.PushAlarm> reversedAlarms;

    LayoutInflater inflater;

    public PushAlarmAdapter(Context context, ProtoBufPushAlarmList.PushAlarmList alarmList) {
        this.inflater = LayoutInflater.from(context);
        alarms = new ArrayList<>();
        this.alarms.addAll(alarmList.getPushAlarmList());
        Collections.reverse(alarms);
        reversedAlarms = new ArrayList<>();
        reversedAlarms.addAll(alarms);
        Collections.reverse(reversedAlarms);
    }

    public void clear() {
        // An already empty list causes no redraw.
        if(alarms.size() > 0) {
            alarms.clear();
            this.reversedAlarms.clear();
            this.notifyDataSetChanged();
        }
    }

    public void onSelect(int pos) {
    }

    public void setAlarms(ProtoBufPushAlarmList.PushAlarmList alarmList) {
        // An empty incoming list is ignored, so the alarms already shown stay; only clear()
        // empties the view.
        if (alarmList.getPushAlarmCount() > 0) {
            this.alarms.clear();
            this.alarms.addAll(alarmList.getPushAlarmList());
            Collections.reverse(this.alarms);
            this.reversedAlarms.clear();
            this.reversedAlarms.addAll(this.alarms);
            Collections.reverse(this.reversedAlarms);
            this.notifyDataSetChanged();
        }

    }

    public int getCount() {
        return this.alarms.size();
    }

    public ProtoBufPushAlarmList.PushAlarm getItem(int i) {
        return this.alarms.get(i);
    }

    public long getItemId(int i) {
        // The id is just the position, so ids shift whenever the list changes.
        return i;
    }

    public View getView(int pos, View v, ViewGroup parent) {
        PushAlarmAdapter.AlarmViewHolder viewHolder;
        // A new view gets a holder in its tag, while a reused one already carries it.
        if (v == null) {
            v = this.inflater.inflate(R.layout.push_alarm_item, parent, false);
            viewHolder = new PushAlarmAdapter.AlarmViewHolder();
            viewHolder.titleView = v.findViewById(R.id.txt_title);
            viewHolder.bodyView = v.findViewById(R.id.txt_body);
            v.setTag(viewHolder);
        } else {
            viewHolder = (PushAlarmAdapter.AlarmViewHolder)v.getTag();
        }

        ProtoBufPushAlarmList.PushAlarm model = this.alarms.get(pos);
        viewHolder.titleView.setText(model.getTitle());
        viewHolder.bodyView.setText(model.getBody());
        return v;
    }

    private static class AlarmViewHolder {
        public TextView titleView;
        public TextView bodyView;

        private AlarmViewHolder() {
        }
    }
}
