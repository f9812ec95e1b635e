/*
 * Shows a bottom dialog for switching a DVR's relays through the hosting DisplayActivity, so the
 * context must be that activity. The user picks a relay in one spinner and an off delay with four
 * toggle buttons. Auto mode turns the relay on and arms a per-relay Timer that turns it off after
 * the delay, while the on buttons cancel that timer and leave the relay on. For the admin account
 * the dialog also loads the relay keep time through RelayConfigManager and writes back a changed
 * choice on OK.
 */
package kr.co.calmerel.aViewer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.dam.cctvguard.viewer.R;

import common.ProtoBufDVRInfo;

import config.EventOuterClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class RelayControlDialog extends Dialog implements View.OnClickListener {

    private Context context;
    /**
     * Minutes parsed from the last checked off button; 0 until one is picked.
     */
    private int selectedOffMinutes = 0;


    /**
     * One timer slot per relay index, so a relay index of 17 or more throws here.
     */
    private Timer[] autoTimers = new Timer[17];
    /**
     * Made on the constructing thread; timer jobs and the keep time result are posted here so the
     * UI work runs on that thread.
     */
    private final Handler handler = new Handler();
    private RelayConfigManager relayConfigManager = new RelayConfigManager();
    private ProtoBufDVRInfo.DVRInfo dvrInfo;
    /**
     * The index loaded from the DVR, or -1 if loading failed; it is 0 until the fetch result is
     * posted.
     */
    private int savedKeepTimeIndex;

    private ArrayList<ToggleButton> offButtons;


    public RelayControlDialog(Context context, ProtoBufDVRInfo.DVRInfo dvrInfo, List<String> relayList) {
        super(context);
        this.context = context;

        this.dvrInfo = dvrInfo;
        setTitle(R.string.str_relay_control);

        this.setContentView(R.layout.menu_relay_ctrl_dialog);
        getWindow().setGravity(Gravity.BOTTOM);
        offButtons = new ArrayList<>();
        offButtons.add((ToggleButton) findViewById(R.id.btn_off_1));
        offButtons.add((ToggleButton) findViewById(R.id.btn_off_5));
        offButtons.add((ToggleButton) findViewById(R.id.btn_off_10));
        offButtons.add((ToggleButton) findViewById(R.id.btn_off_60));
        for (int i = 0; i < offButtons.size(); i++) {
            offButtons.get(i).setOnClickListener(this);
        }
        findViewById(R.id.btn_auto_rc1).setOnClickListener(this);
        findViewById(R.id.btn_on_rc1).setOnClickListener(this);
        findViewById(R.id.btn_off_rc1).setOnClickListener(this);
        findViewById(R.id.tbtn_on_rc1).setOnClickListener(this);
        findViewById(R.id.tbtn_off_rc1).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_all_off).setOnClickListener(this);

        // Only the plain on and off buttons are shown; the toggle variants, the divider and the
        // relay control label stay hidden, though their clicks are still handled.
        findViewById(R.id.btn_on_rc1).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_off_rc1).setVisibility(View.VISIBLE);

        findViewById(R.id.tbtn_on_rc1).setVisibility(View.GONE);
        findViewById(R.id.tbtn_off_rc1).setVisibility(View.GONE);
        findViewById(R.id.textView_line).setVisibility(View.GONE);
        findViewById(R.id.textView_relayControl).setVisibility(View.GONE);

        // With no relays, the relay and keep time rows are hidden and no configuration is fetched.
        if(relayList.size() > 0) {
            Spinner spinner = findViewById(R.id.spinner_relay);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item, relayList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            final Spinner spinnerTime = findViewById(R.id.spinner_relayTime);
            ArrayAdapter<CharSequence> adapterTime = ArrayAdapter.createFromResource(this.context, R.array.relayKeepTime, android.R.layout.simple_spinner_item);
            adapterTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerTime.setAdapter(adapterTime);

            // The fetch runs off the UI thread, and the spinner shows its result when it arrives.
            // It is -1 when no configuration was read.
            new Thread(new Runnable() {
                public void run() {
                    final int keepTime = relayConfigManager.fetchKeepTime(dvrInfo);
                    handler.post(new Runnable() {
                        public void run() {
                            savedKeepTimeIndex = keepTime;
                            spinnerTime.setSelection(savedKeepTimeIndex);
                        }
                    });
                }
            }).start();
        }else{
            findViewById(R.id.linearLayout_relay).setVisibility(View.GONE);
            findViewById(R.id.linearLayout_relayTime).setVisibility(View.GONE);
        }

        // Non-admin accounts never see the keep time controls, but the fetch above still runs for
        // them.
        if(!isAdmin()) {
            findViewById(R.id.textView_relayTime).setVisibility(View.GONE);
            findViewById(R.id.spinner_relayTime).setVisibility(View.GONE);
        }
    }

    private int getSelectedRelay() {
        Spinner spinner = this.findViewById(R.id.spinner_relay);
        int select = spinner.getSelectedItemPosition();
        // A spinner with no selection returns -1, which becomes relay 0.
        if(select < 0) select = 0;
        return select;
    }

    private void selectOffTime(int id) {
        // Works like a radio group: every off button is unchecked, then the chosen one is checked.
        for (int i = 0; i < offButtons.size(); i++) {
            offButtons.get(i).setChecked(false);
        }
        ToggleButton btn = findViewById(id);
        btn.setChecked(true);
        // The checked button's text must be a plain integer such as 5, or parsing throws.
        selectedOffMinutes = Integer.parseInt(btn.getText().toString());
    }

    /**
     * Called from a Timer thread as well as from clicks, so the work is posted to the handler to
     * run on its thread.
     */
    private void scheduleRelayOff(final int relay, final boolean auto) {
        Runnable offJob = new Runnable() {
            @SuppressLint("DefaultLocale")
            public void run() {
                ((ToggleButton) findViewById(R.id.btn_auto_rc1)).setChecked(false);

                // Cancelling also ends that Timer's thread, and the slot is cleared so a later
                // start builds a new one.
                if(autoTimers[relay] != null) {
                    autoTimers[relay].cancel();
                    autoTimers[relay] = null;
                }

                ((DisplayActivity) context).setRelay(relay, false);
            }
        };
        handler.post(offJob);
    }

    private boolean isAdmin() {
        boolean admin = false;
        // Only the exact, case-sensitive id admin counts.
        if(dvrInfo.getId().equals("admin")) {
            admin = true;
        }
        return admin;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_off_1:
            case R.id.btn_off_5:
            case R.id.btn_off_10:
            case R.id.btn_off_60:
                selectOffTime(v.getId());
                break;
            // The on buttons end any auto timer and leave the relay switched on; the off buttons
            // switch it off through a posted job with no delay.
            case R.id.btn_on_rc1:
                stopAutoRelay();
                break;
            case R.id.btn_off_rc1:
                scheduleRelayOff(getSelectedRelay(), false);
                break;
            case R.id.tbtn_on_rc1:
                stopAutoRelay();
                break;
            case R.id.tbtn_off_rc1:
                scheduleRelayOff(getSelectedRelay(), false);
                break;
            case R.id.btn_auto_rc1:
                startAutoRelay();
                break;
            case R.id.btn_all_off:
                    Runnable allOffJob = new Runnable() {
                        @SuppressLint("DefaultLocale")
                        public void run() {
                            Spinner spinner = RelayControlDialog.this.findViewById(R.id.spinner_relay);
                            // Each index from 0 to the relay count minus one is switched off; with
                            // no relays the count is 0 and nothing is sent.
                            for(int i = 0; i < spinner.getCount(); i++) {
                                ((DisplayActivity) context).setRelay(i, false);
                            }
                        }
                    };
                    handler.post(allOffJob);
                break;
            case R.id.btn_ok:
                // The keep time is sent only for admin, and only when the choice differs from an
                // index that was loaded. Spinner indices must match the KeepTime enum numbers for
                // forNumber().
                if(isAdmin()) {
                    Spinner spinner = findViewById(R.id.spinner_relayTime);
                    int selectedIndex = spinner.getSelectedItemPosition();
                    if (savedKeepTimeIndex >= 0 && savedKeepTimeIndex != selectedIndex) {
                        relayConfigManager.updateKeepTime(dvrInfo, EventOuterClass.Event.Relay.KeepTime.forNumber(selectedIndex));
                    }
                }
                // falls through to close the dialog
            default:
                dismiss();
                break;
        }
    }

    private void startAutoRelay() {
        // The relay is switched on first and the auto toggle checked; the timer job then posts the
        // off step for the same index.
        int relay = getSelectedRelay();
        ((DisplayActivity) context).setRelay(relay, true);

        ((ToggleButton) this.findViewById(R.id.btn_auto_rc1)).setChecked(true);
        Log.v("RelayControl class", "setCmdAuto");
        // AutoOffTask is passed to Timer.schedule, so it is a TimerTask and its run() executes on
        // the Timer's own thread.
        AutoOffTask offJob = new AutoOffTask() {
            public void run() {
                scheduleRelayOff(this.relayIndex, true);
            }
        };
        offJob.setRelayIndex(relay);
        // A timer already armed for this relay is cancelled, so only the newest delay counts.
        if (this.autoTimers[relay] != null) {
            this.autoTimers[relay].cancel();
        }
        this.autoTimers[relay] = new Timer();
        // The delay is selectedOffMinutes minutes, so 5 gives 300000 ms. If no off button was
        // picked, the value is 0 and the job fires at once.
        this.autoTimers[relay].schedule(offJob, (long) selectedOffMinutes * 60 * 1000);
    }

    private void stopAutoRelay() {
        ((ToggleButton) findViewById(R.id.btn_auto_rc1)).setChecked(false);
        // The relay is read at click time, so this cancels the timer of whichever relay the
        // spinner shows now.
        int relay = getSelectedRelay();
        if(autoTimers[relay] != null) {
            autoTimers[relay].cancel();
            autoTimers[relay] = null;
        }
        ((DisplayActivity) context).setRelay(relay, true);
    }
}
