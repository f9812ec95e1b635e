/*
 * Shows one hour as a 60-column by 16-row grid, filling each channel-minute cell whose value in
 * MinuteRecords is non-zero. A single selected minute is outlined across every row. Taps map x to
 * a minute, clamp it through setSelectedMinute and then notify the listener. setData replaces the
 * table and redraws.
 */
package calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The 60 minutes of an hour as columns and the 16 channels as rows: recorded minutes filled, the
 * selected minute outlined. A tap selects a minute and calls onUpdate.
 */
public class MinuteView extends View {
    private MinuteRecords records = new MinuteRecords();
    private int selectedMinute;
    private final Paint paint = new Paint();
    private UpdateInterface updateInterface;

    public MinuteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUpdateInterface(UpdateInterface updateInterface) {
        this.updateInterface = updateInterface;
    }

    public void setSelectedMinute(int minute) {
        selectedMinute = Math.max(0, Math.min(59, minute));
        invalidate();
    }

    public int getSelectedMinute() {
        return selectedMinute;
    }

    public void setData(MinuteRecords records) {
        this.records = records;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 60f;
        float cellHeight = getHeight() / 16f;
        // Paints the whole background gray, so only recorded cells need drawing.
        canvas.drawColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.FILL);
        // Paint is set once before the loops, since every fill shares the same style and color.
        paint.setColor(Color.rgb(0x42, 0xA5, 0xF5));
        for (int channel = 0; channel < 16; channel++) {
            for (int minute = 0; minute < 60; minute++) {
                if (records.getRecord(channel, minute) != 0) {
                    // The bottom edge is pulled up one pixel to leave a line between channel rows.
                    canvas.drawRect(minute * cellWidth, channel * cellHeight, (minute + 1) * cellWidth, (channel + 1) * cellHeight - 1, paint);
                }
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        // The outline spans the full height because a minute is selected for all channels at once.
        canvas.drawRect(selectedMinute * cellWidth, 0, (selectedMinute + 1) * cellWidth, getHeight() - 1, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            // Example: width 600 and x = 599 give 59.9, minute 59; an x of 600 gives 60, which the
            // clamp turns into 59.
            setSelectedMinute((int) (event.getX() * 60 / getWidth()));
            if (updateInterface != null) {
                updateInterface.onUpdate();
            }
        }
        // Always true, so the view keeps getting events after ACTION_DOWN.
        return true;
    }
}
