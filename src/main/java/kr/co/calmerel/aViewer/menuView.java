/*
 * Builds the viewer's bottom menu bar. It inflates the menu layout into this frame and sends taps
 * on eight buttons to the hosting DisplayActivity. The activity pushes button states back through
 * the set...Status methods. Taps go from view to clickListener to an activity method, and states
 * go from activity to a setter to setToggleState, which updates background and checked flag
 * together. The door button also has a touch listener and a Handler that keep it marked active
 * while held and reset it two seconds after release.
 */
package kr.co.calmerel.aViewer;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.dam.cctvguard.viewer.R;

/**
 * Every constructor ends in initLayout, so the menu is built whether the view is created in code
 * or inflated from XML.
 */
public class menuView extends FrameLayout {

    /**
     * Stored from the constructor and cast to DisplayActivity on each tap, so this view must be
     * created with that activity as its context or taps throw ClassCastException.
     */
    private Context context;

    public menuView(Context context) {
        super(context);

        this.context = context;

        initLayout();
    }

    public menuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        initLayout();
    }

    public menuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        initLayout();
    }

    private void initLayout(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with attachToRoot false and then calling addView puts the layout in as this
        // frame's child, and the findViewById calls below search inside it.
        View mainLayout = inflater.inflate(R.layout.menuview, this, false);
        addView(mainLayout);

        // All eight buttons share one listener, which tells them apart by view id.
        findViewById(R.id.menu0).setOnClickListener(clickListener);
        findViewById(R.id.menu1).setOnClickListener(clickListener);
        findViewById(R.id.menu2).setOnClickListener(clickListener);
        findViewById(R.id.menu3).setOnClickListener(clickListener);
        findViewById(R.id.menu4).setOnClickListener(clickListener);
        findViewById(R.id.menu5).setOnClickListener(clickListener);
        findViewById(R.id.menu6).setOnClickListener(clickListener);
        findViewById(R.id.menu7).setOnClickListener(clickListener);

        // The door button stays lit while pressed and for two seconds after release
        findViewById(R.id.menu1).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new press cancels the reset that the last release left pending.
                        doorHandler.removeCallbacks(doorReset);
                        setDoorControlStatus(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The Handler is created with the view, on the thread that delivers
                        // touches, so the reset runs there too.
                        doorHandler.postDelayed(doorReset, 2000);
                        break;
                }
                // Returning false leaves the event unconsumed, so the button's own press handling
                // and the shared click listener still run.
                return false;
            }
        });
    }

    /**
     * The reset Runnable is one fixed instance so that removeCallbacks on the next press can find
     * and cancel it.
     */
    private final Handler doorHandler = new Handler();
    private final Runnable doorReset = new Runnable() {
        public void run() {
            setDoorControlStatus(false);
        }
    };

    OnClickListener clickListener = new OnClickListener() {
        public void onClick(View view) {
            // For menu0, menu1 and menu2 the ToggleButton's checked state, as it stands after the
            // click, is forwarded as the requested on/off value. The other ids call activity
            // actions without arguments.
            switch (view.getId()) {
                case R.id.menu0:
                    ((DisplayActivity)context).confirmWatch(((ToggleButton)view).isChecked());
                    break;
                case R.id.menu1:
                    ((DisplayActivity)context).openDoor(((ToggleButton)view).isChecked());
                    break;
                case R.id.menu2:
                    ((DisplayActivity)context).setAudio(((ToggleButton)view).isChecked());
                    break;
                case R.id.menu3:
                    ((DisplayActivity)context).showBackupDialog();
                    break;
                case R.id.menu4:
                    ((DisplayActivity)context).fetchSensorInfo();
                    break;
                case R.id.menu5:
                    ((DisplayActivity)context).onBackPressed();
                    break;
                case R.id.menu6:
                    ((DisplayActivity)context).onMicTouch();
                    break;
                case R.id.menu7:
                    ((DisplayActivity)context).runMenuAction(5);
                    break;
            }
        }
    };

    /**
     * The drawable and the checked flag come from the same argument, so they match after each
     * call. setChecked does not fire the click listener, so these setters change the display
     * without calling back into the activity.
     */
    private void setToggleState(int id, int off, int on, boolean state){
        if(state)
            ((ToggleButton)findViewById(id)).setBackgroundDrawable(getResources().getDrawable(on, null));
        else
            ((ToggleButton)findViewById(id)).setBackgroundDrawable(getResources().getDrawable(off, null));
        ((ToggleButton)findViewById(id)).setChecked(state);
    }

    /**
     * Each status setter ties one button id to its off and on drawables. menu4, menu5 and menu7
     * have no setter and keep their layout appearance.
     */
    public void setWatchStatus(boolean state){
        setToggleState(R.id.menu0, R.drawable.menu0_off, R.drawable.menu0_on, state);
    }

    public void setDoorControlStatus(boolean state){
        setToggleState(R.id.menu1, R.drawable.menu1_off, R.drawable.menu1_on, state);
    }

    public void setAudioStatus(boolean state){
        setToggleState(R.id.menu2, R.drawable.menu2_off, R.drawable.menu2_on, state);
    }

    public void setBackupStatus(boolean state){
        setToggleState(R.id.menu3, R.drawable.menu3_off, R.drawable.menu3_on, state);
    }

    public void setMicStatus(boolean state){
        setToggleState(R.id.menu6, R.drawable.menu6_off, R.drawable.menu6_on, state);
    }
}
