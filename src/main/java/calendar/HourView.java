/*
 * Shows a day's 24 hours as equal-width cells in one row, coloured from a HourRecords table, and
 * keeps one selected hour. Taps and setSelectedHour both go through the same 0..23 clamp, and a
 * tap then notifies the listener. setData replaces the whole table and redraws.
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
 * The 24 hours of a day in one row: recorded hours filled, the selected hour outlined. A tap selects
 * an hour and calls onUpdate.
 */
public class HourView extends View {
    /**
     * Starts with an empty table, so the view can draw before setData is called.
     */
    private HourRecords records = new HourRecords();
    private int selectedHour;
    private final Paint paint = new Paint();
    private UpdateInterface updateInterface;

    public HourView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUpdateInterface(UpdateInterface updateInterface) {
        this.updateInterface = updateInterface;
    }

    public void setSelectedHour(int hour) {
        // Clamps the value, so a tap at the right edge (24) or a bad caller value still selects a
        // valid hour.
        selectedHour = Math.max(0, Math.min(23, hour));
        invalidate();
    }

    public int getSelectedHour() {
        return selectedHour;
    }

    public void setData(HourRecords records) {
        this.records = records;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 24f;
        for (int hour = 0; hour < 24; hour++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(records.isRecorded(hour) ? Color.rgb(0x42, 0xA5, 0xF5) : Color.LTGRAY);
            // The one-pixel inset on each side leaves a two-pixel gap between neighbouring hours.
            canvas.drawRect(hour * cellWidth + 1, 0, (hour + 1) * cellWidth - 1, getHeight(), paint);
            if (hour == selectedHour) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.RED);
                canvas.drawRect(hour * cellWidth + 1, 1, (hour + 1) * cellWidth - 1, getHeight() - 1, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
            // Example: width 480 and x = 250 give 250 * 24 / 480 = 12.5, hour 12.
            setSelectedHour((int) (event.getX() * 24 / getWidth()));
            if (updateInterface != null) {
                updateInterface.onUpdate();
            }
        }
        // Always true, so ACTION_DOWN is consumed and the ACTION_UP still arrives.
        return true;
    }
}
