/*
 * Offers four split buttons. Each one sets a square grid on the activity starting at channel index
 * 0, then closes the dialog.
 */
package viewer;

import android.app.Dialog;
import android.view.View;

import com.dam.cctvguard.viewer.R;

import kr.co.calmerel.aViewer.DisplayActivity;

/** Picks the split: 1, 4, 9 or 16 channels from channel 1. */
public class DisplayDialog extends Dialog implements View.OnClickListener {
    private final DisplayActivity activity;

    public DisplayDialog(DisplayActivity activity) {
        super(activity);
        this.activity = activity;
        setTitle(R.string.str_display);
        setContentView(R.layout.dialog_display);
        findViewById(R.id.btn_split1).setOnClickListener(this);
        findViewById(R.id.btn_split4).setOnClickListener(this);
        findViewById(R.id.btn_split9).setOnClickListener(this);
        findViewById(R.id.btn_split16).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_split1:
                // The grid side is the square root of the channel count: 1, 2, 3 or 4 per side
                // gives 1, 4, 9 or 16 views.
                activity.setLayout(1, 1, 0);
                break;
            case R.id.btn_split4:
                activity.setLayout(2, 2, 0);
                break;
            case R.id.btn_split9:
                activity.setLayout(3, 3, 0);
                break;
            case R.id.btn_split16:
                activity.setLayout(4, 4, 0);
                break;
        }
        // Any click closes the dialog, even one from an id not handled above.
        dismiss();
    }
}
