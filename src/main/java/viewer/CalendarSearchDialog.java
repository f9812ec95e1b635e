/*
 * Lets the user pick a date, hour and minute that has DVR recordings and start playback there.
 * Opening the dialog clears the caches and requests one hour of search data together with the hour
 * list. The reply bytes reach the handler as message 1, either from a TCP fetch thread or from the
 * P2P callback. parseCalendarData decodes them on a worker thread into per-hour minute records and
 * a set of recorded hours, then sends message 2 so applyCalendarData fills the calendar, hour and
 * minute views on the handler's thread. Changing the date or hour reuses a cached hour or fetches
 * it, and confirming checks for a record at the chosen minute before handing the time to
 * DisplayActivity.
 */
package viewer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import calendar.CalendarView;
import calendar.DateComparator;
import calendar.HourRecords;
import calendar.HourView;
import calendar.MinuteRecords;
import calendar.MinuteView;
import calendar.UpdateInterface;

import cgi.CalDat;
import cgi.CgiRequest;

import com.dam.cctvguard.viewer.R;
import com.google.protobuf.InvalidProtocolBufferException;

import common.CommonRequestUtil;
import common.ProtoBufDVRInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import kr.co.calmerel.aViewer.DisplayActivity;

public class CalendarSearchDialog extends Dialog implements View.OnClickListener {
    private Context context = null;
    private ProtoBufDVRInfo.DVRInfo dvrInfo;
    /**
     * Version of the last parsed reply; hour markers are read only when it is nonzero.
     */
    private int version = 0;
    /**
     * Replaced by the constructor's calendar, so the caller's own Calendar object is rewritten
     * each time updateSearchTimeText runs.
     */
    private Calendar selectedTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Keys are local times cut to the hour; each value holds per-channel, per-minute record
     * reasons for that hour.
     */
    private TreeMap<Date, MinuteRecords> eventsByDate = new TreeMap<>(new DateComparator());
    /**
     * Every hour with minute records, plus the hours from the reply's hour list; these drive the
     * marked days and hours.
     */
    private TreeSet<Date> dates = new TreeSet<>(new DateComparator());
    private CalendarView calendarView;
    private HourView hourView;
    private MinuteView minuteView;
    private Toast toast = null;
    private GestureDetector gestureDetector = null;
    private ProgressDialog progressDialog = null;

    @SuppressLint({"ClickableViewAccessibility", "ShowToast"})
    public CalendarSearchDialog(Context context, ProtoBufDVRInfo.DVRInfo targetDVR, Calendar calendar) {
        super(context);

        this.context = context;
        dvrInfo = targetDVR;
        selectedTime = calendar;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu_calsearch_dialog);
        getWindow().setGravity(Gravity.BOTTOM);

        // One toast object is kept and reused, with only its text changed per message.
        toast = Toast.makeText(this.context, "", Toast.LENGTH_SHORT);
        gestureDetector = new GestureDetector(this.context, gestureListener);
        progressDialog = new ProgressDialog(this.context);

        calendarView = findViewById(R.id.calendar_view);
        calendarView.setUpdateInterface(new UpdateInterface() {
            @Override
            public void onUpdate() {
                // The text update runs first because it rewrites selectedTime, which
                // refreshSelection reads to pick the hour to show.
                updateSearchTimeText();
                refreshSelection();
            }
        });
        hourView = findViewById(R.id.hour_view);
        hourView.setUpdateInterface(new UpdateInterface() {
            @Override
            public void onUpdate() {
                updateSearchTimeText();
                refreshSelection();
            }
        });

        minuteView = findViewById(R.id.minute_view);
        // Minute changes only update the text: minute records arrive with their whole hour, so no
        // fetch is needed.
        minuteView.setUpdateInterface(new UpdateInterface() {
            @Override
            public void onUpdate() {
                updateSearchTimeText();
            }
        });
        minuteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false passes the touch on, so the minute view still receives it while
                // the detector watches for double taps.
                return false;
            }
        });

        // The views are set before the first text update so the label starts at the caller's time.
        calendarView.setSelectedDate(calendar);
        hourView.setSelectedHour(calendar.get(Calendar.HOUR_OF_DAY));
        minuteView.setSelectedMinute(calendar.get(Calendar.MINUTE));

        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        findViewById(R.id.prevHourBt).setOnClickListener(this);
        findViewById(R.id.nextHourBt).setOnClickListener(this);
        findViewById(R.id.prevMinuteBt).setOnClickListener(this);
        findViewById(R.id.nextMinuteBt).setOnClickListener(this);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only P2P mode creates the p2p manager, in requestData, so only that mode stops
                // it.
                if (dvrInfo.getMode() == ProtoBufDVRInfo.DVRInfo.Mode.MODE_P2P)
                    p2p.stop();
            }
        });

        updateSearchTimeText();
    }

    private String buildSearchRequest(boolean hoursInclude) {
        CgiRequest.User user = CgiRequest.User.newBuilder()
                .setName(dvrInfo.getId())
                .setPassword(dvrInfo.getPassword())
                .build();

        // The selected local date and time fields are set on a UTC calendar, so the request
        // carries them as if they were UTC.
        Calendar timeUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar selectedCal = calendarView.getSelectedDate();
        timeUTC.set(selectedCal.get(Calendar.YEAR),
                selectedCal.get(Calendar.MONTH),
                selectedCal.get(Calendar.DATE),
                hourView.getSelectedHour(),
                minuteView.getSelectedMinute(), 0);
        // Integer division drops minutes and seconds: 7384 s (02:03:04) gives 7384/60/60 = 2,
        // times 3600 = 7200 (02:00:00). The search window is that hour, ending 3600 s later.
        int startTime = (int) (((timeUTC.getTimeInMillis() / 1000) / 60 / 60) * 60 * 60);
        // The 0xFFFF mask asks for all 16 channels; hoursInclude asks for the list of recorded
        // hours as well.
        CgiRequest.Search search = CgiRequest.Search.newBuilder()
                .setChmask(0xFFFF)
                .setVersion(1)
                .setHoursInclude(hoursInclude)
                .setStartTime(startTime)
                .setEndTime(startTime + 3600)
                .build();
        return CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_SEARCH, user, search);
    }

    /**
     * Runs on a worker thread. Being synchronized with applyCalendarData keeps the views from
     * reading the caches halfway through an update.
     */
    private synchronized void parseCalendarData(byte[] received) {
        if (received == null)
            return;

        CalDat.CalData calData = null;
        try {
            calData = CalDat.CalData.parseFrom(received);

            version = calData.getVersion();
            long dvrTime = calData.getDvrTime();

            List<CalDat.CalItem> items = calData.getItemsList();
            for (int i = 0; i < items.size(); i++) {
                CalDat.CalItem calItem = items.get(i);

                // 09:23:10~09:24:52 => 09:23 ~ 09:24
                long startMin = (calItem.getStartTime() / 60) * 60;
                // Start rounds down and end rounds up to whole minutes. 33790 s (09:23:10) gives
                // 33780, and 33892 s (09:24:52) gives (33892+59)/60*60 = 33900, so the loop visits
                // 33780 and 33840, i.e. 09:23 and 09:24.
                long endMin = ((calItem.getEndTime() + 59) / 60) * 60;

                for (long secs = startMin; secs < endMin; secs += 60) {
                    // time converting : int(sec since 1970) -> long(millisec since 1970) -> Date
                    Calendar currentClone = Calendar.getInstance();
                    // The device seconds hold local wall time as if it were UTC. Subtracting the
                    // default zone's offsets gives a Date whose local fields show that same wall
                    // time; the offsets are those in effect now, not at the record's time.
                    currentClone.setTimeInMillis(secs * 1000
                            - currentClone.get(Calendar.DST_OFFSET)
                            - currentClone.get(Calendar.ZONE_OFFSET));
                    int minute = currentClone.get(Calendar.MINUTE);

                    // ignore minute & second
                    currentClone.clear(Calendar.MINUTE);
                    currentClone.clear(Calendar.SECOND);
                    currentClone.clear(Calendar.MILLISECOND);

                    MinuteRecords minuteRecords = null;
                    // A new hour gets a fresh MinuteRecords and is added to dates. A known hour
                    // reuses its object, so minutes from several items merge.
                    if (eventsByDate.containsKey(currentClone.getTime()))
                        minuteRecords = eventsByDate.get(currentClone.getTime());
                    else {
                        dates.add(currentClone.getTime());
                        minuteRecords = new MinuteRecords();
                    }

                    int chmask = calItem.getRecordChmask();
                    // Bit j of chmask marks channel j, and at most the first 16 reasons are read.
                    // With chmask 0b101, only channels 0 and 2 get a reason at this minute.
                    int channelCount = Math.min(16, calItem.getRecordReasonCount());
                    for (int j = 0; j < channelCount; j++) {
                        if ((chmask & (1 << j)) != 0) {
                            minuteRecords.setRecord(j, minute, calItem.getRecordReason(j));
                        }
                    }
                    eventsByDate.put(currentClone.getTime(), minuteRecords);
                }
            }

        } catch (InvalidProtocolBufferException e) {
            // A malformed reply is only logged; message 2 is still sent below so the views refresh
            // and the spinner closes.
            e.printStackTrace();
        }

        // Hour entries arrive only with a nonzero version. They add hour markers to dates without
        // minute records. A reply that did not parse has none.
        if (version != 0 && calData != null) {
            List<CalDat.CalHourItem> items = calData.getHoursList();
            for (int i = 0; i < items.size(); i++) {
                CalDat.CalHourItem calHourItem = calData.getHours(i);

                Calendar currentClone = Calendar.getInstance();
                // getMon is one-based while Calendar months start at 0, hence the minus one.
                currentClone.set(calHourItem.getYear(),
                        calHourItem.getMon() - 1,
                        calHourItem.getMday(),
                        calHourItem.getHour(),
                        0,
                        0);
                dates.add(currentClone.getTime());
            }
        }

        // Posting to the handler moves the view updates back to the handler's thread.
        Message msg = Message.obtain(handler, 2);
        handler.sendMessage(msg);
    }

    /**
     * Created with the dialog, on its thread. what 1 carries the raw reply in obj and hands it to
     * a new thread for parsing; what 2 applies the parsed data to the views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    final byte[] received = (byte[]) msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            parseCalendarData(received);
                        }
                    }).start();
                    break;

                case 2:
                    applyCalendarData();
                    break;
            }
        }
    };

    /**
     * True when any of the 16 channels has a nonzero record at this minute. An hour without minute
     * records counts as having no record.
     */
    private boolean hasRecordAt(Calendar time) {
        // The hour key is built the same way as in parseCalendarData so that the lookup matches.
        Calendar currentClone = Calendar.getInstance();
        currentClone.set(time.get(Calendar.YEAR),
                time.get(Calendar.MONTH),
                time.get(Calendar.DATE),
                time.get(Calendar.HOUR_OF_DAY),
                0,
                0);
        currentClone.clear(Calendar.MINUTE);
        currentClone.clear(Calendar.SECOND);
        currentClone.clear(Calendar.MILLISECOND);

        if (eventsByDate.containsKey(currentClone.getTime())) {
            MinuteRecords minuteRecords = eventsByDate.get(currentClone.getTime());
            for (int i = 0; i < 16; i++) {
                int minute = time.get(Calendar.MINUTE);
                int rec = minuteRecords.getRecord(i, minute);
                if (rec != 0)
                    return true;
            }
            return false;
        } else
            return false;
    }

    /**
     * An hour with cached minute records is shown straight away. Otherwise that hour is fetched
     * without the hour list.
     */
    private void refreshSelection() {
        Calendar cal = Calendar.getInstance();
        cal.set(selectedTime.get(Calendar.YEAR),
                selectedTime.get(Calendar.MONTH),
                selectedTime.get(Calendar.DATE),
                selectedTime.get(Calendar.HOUR_OF_DAY),
                0, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        if (eventsByDate.containsKey(cal.getTime()))
            applyCalendarData();
        else
            requestData(false);
    }

    private void requestData(boolean hoursInclude) {
        // The spinner stays up until applyCalendarData or the P2P timeout dismisses it.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Please wait....");
        progressDialog.show();

        if (dvrInfo.getMode() == ProtoBufDVRInfo.DVRInfo.Mode.MODE_TCP)
            requestDataOverTcp(hoursInclude);
        else {
            p2p = new p2pManager(new DataCallback() {
                @Override
                public void onDataReceived(int receiveSize, int chunkNumber, byte[] chunkData) {
                    // Each chunk is decoded with a fresh parser. If decoding fails, null is posted
                    // and parseCalendarData ignores it.
                    byte[] decoded = null;
                    parser dataParser = new parser();

                    long handle = dataParser.ParserInit();
                    if (dataParser.ParserSetReceivedData(handle, chunkData, chunkData.length)) {
                        decoded = dataParser.ParserGetResultData(handle);
                    }
                    Message msg = Message.obtain(handler, 1, 0, 0, decoded);
                    handler.sendMessage(msg);
                }
            }, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // what 2 from the P2P manager reports a timeout: the user gets the network
                    // timeout toast and the spinner closes.
                    if (msg.what == 2) {
                        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                        toast.setText(R.string.str_err_network_timeout);
                        toast.show();
                        progressDialog.dismiss();
                    }
                }
            });
            p2p.ReadDVRData(dvrInfo.getP2Pguid(), buildSearchRequest(hoursInclude), "onReceivedData");
        }
    }

    private synchronized void applyCalendarData() {
        Calendar cal = Calendar.getInstance();
        cal.set(selectedTime.get(Calendar.YEAR),
                selectedTime.get(Calendar.MONTH),
                selectedTime.get(Calendar.DATE),
                selectedTime.get(Calendar.HOUR_OF_DAY),
                0, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        // Only hours on the selected day are marked in the hour view, while every date in the set
        // goes to the calendar so all recorded days show.
        HourRecords hourRecords = new HourRecords();
        for (Date date : dates) {
            Calendar nextDate = Calendar.getInstance();
            nextDate.clear();
            nextDate.setTime(date);
            if (CalendarView.isSameDay(cal, nextDate))
                hourRecords.setRecorded(nextDate.get(Calendar.HOUR_OF_DAY), true);

            calendarView.addRecordDate(nextDate);
        }
        calendarView.refresh();
        hourView.setData(hourRecords);

        MinuteRecords minuteRecords = eventsByDate.get(cal.getTime());
        // An hour without records gets an empty MinuteRecords, which clears the marks left from
        // the previously shown hour.
        if (minuteRecords != null)
            minuteView.setData(minuteRecords);
        else
            minuteView.setData(new MinuteRecords());

        progressDialog.dismiss();
    }

    private void requestDataOverTcp(boolean includeHours) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The outer thread waits on the fetch thread with join, so getData is read after
                // the fetch ends and the network work stays off the UI thread.
                CgiFetchThread fetchThread = new CgiFetchThread(CommonRequestUtil.getCgiUrl(dvrInfo) + "?" + buildSearchRequest(includeHours));
                fetchThread.start();
                try {
                    fetchThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Message msg = Message.obtain(handler, 1, 0, 0, fetchThread.getData());
                handler.sendMessage(msg);

                // The reply array is already in the message, so the fetch thread is released only
                // after sending it.
                fetchThread.release();
                fetchThread.interrupt();
            }
        }).start();
    }

    private void confirmSelection() {
        final DisplayActivity activity = (DisplayActivity) context;
        // Playback starts only at a minute that has a record; otherwise an error toast shows and
        // the dialog stays open.
        if (!hasRecordAt(selectedTime)) {
            toast.setText(R.string.str_err_pbtime);
            toast.show();

            return;
        }

        // playAt runs on its own thread, so the dialog dismisses at once without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.playAt(selectedTime, 65535);
            }
        }).start();

        dismiss();
    }

    p2pManager p2p;

    /**
     * Double-tapping the minute view acts like the OK button.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            confirmSelection();
            return false;
        }
    };

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
    }

    @SuppressLint("SimpleDateFormat")
    private void updateSearchTimeText() {
        TextView textView = findViewById(R.id.text_search_time);
        // clear() resets every field first, so milliseconds end up zero and seconds are set to 0
        // below.
        selectedTime.clear();
        Calendar calendar = calendarView.getSelectedDate();
        selectedTime.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE),
                hourView.getSelectedHour(),
                minuteView.getSelectedMinute(),
                0);
        // Shows only hour and minute, e.g. "09 : 23".
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH : mm");
        textView.setText(dateFormat.format(selectedTime.getTime()));
    }

    public Calendar getCurrentCalendar() {
        return Calendar.getInstance();
    }

    @Override
    public void onAttachedToWindow() {
        // The caches are emptied on every attach, so each opening fetches fresh data together with
        // the hour list.
        dates.clear();
        eventsByDate.clear();

        requestData(true);

        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        dismiss();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                confirmSelection();
                break;

            case R.id.btn_cancel:
                dismiss();
                break;

            // Hour buttons change the hour and may trigger a fetch through refreshSelection;
            // minute buttons only move within the hour already loaded.
            case R.id.prevHourBt:
                hourView.setSelectedHour(hourView.getSelectedHour() - 1);
                updateSearchTimeText();
                refreshSelection();
                break;
            case R.id.nextHourBt:
                hourView.setSelectedHour(hourView.getSelectedHour() + 1);
                updateSearchTimeText();
                refreshSelection();
                break;
            case R.id.prevMinuteBt:
                minuteView.setSelectedMinute(minuteView.getSelectedMinute() - 1);
                updateSearchTimeText();
                break;
            case R.id.nextMinuteBt:
                minuteView.setSelectedMinute(minuteView.getSelectedMinute() + 1);
                updateSearchTimeText();
                break;
        }
    }
}
