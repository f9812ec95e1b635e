/*
 * Draws one month as a seven-column grid under a title row and turns taps into either a new
 * selected day or a month change. selectedDate sets both which month is shown and which day is
 * outlined. firstCell turns that month into a grid offset, which onDraw uses to place days and
 * onTouchEvent uses to map a tapped cell back to a day. Recorded days are kept as integer keys
 * from dayKey, so their marks survive month changes, but adding them does not redraw until refresh
 * is called.
 */
package calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Month grid: a title row (left third goes to the previous month, right third to the next) and six
 * weeks of days. Days with recordings are filled, the selected day is outlined. A tap on a day
 * selects it and calls onUpdate.
 */
public class CalendarView extends View {
    /**
     * setSelectedDate gives it only a year, month and day; touches then change it in place with
     * add and set.
     */
    private final Calendar selectedDate = Calendar.getInstance();
    /**
     * Holds dayKey values, so membership is tested per calendar day regardless of time of day.
     */
    private final Set<Integer> recordDays = new HashSet<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private UpdateInterface updateInterface;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * MONTH is zero-based, so month index 2 (March), day 5 gives year * 10000 + 205; since month
     * stays below 12 and day below 100, distinct days give distinct keys.
     */
    private static int dayKey(Calendar cal) {
        return cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DATE);
    }

    public void setUpdateInterface(UpdateInterface updateInterface) {
        this.updateInterface = updateInterface;
    }

    public void setSelectedDate(Calendar date) {
        // Clearing first keeps the earlier hour, minute and other fields from carrying over into
        // the new value.
        selectedDate.clear();
        selectedDate.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        invalidate();
    }

    public Calendar getSelectedDate() {
        // Returns a copy, so a caller cannot move the view's date without a redraw.
        return (Calendar) selectedDate.clone();
    }

    public void addRecordDate(Calendar date) {
        // Does not redraw; call refresh after adding dates.
        recordDays.add(dayKey(date));
    }

    private boolean isRecordDate(Calendar date) {
        return recordDays.contains(dayKey(date));
    }

    public void refresh() {
        invalidate();
    }

    /** Grid cell (0..41) of day 1 of the shown month. */
    private int firstCell() {
        // Works on a clone so that setting day 1 leaves the selection unchanged.
        Calendar first = (Calendar) selectedDate.clone();
        first.set(Calendar.DATE, 1);
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so this is the Sunday-first column
        // 0..6 of day 1 in the first week row.
        return first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        // Seven rows: the title plus six weeks, enough for a 31-day month that starts on Saturday
        // (cell 36, week row 6).
        float cellHeight = getHeight() / 7f;
        paint.setTextSize(cellHeight / 2);
        paint.setColor(Color.BLACK);
        canvas.drawText(String.format("<   %1$tY-%1$tm   >", selectedDate), cellWidth * 2, cellHeight * 0.7f, paint);
        Calendar day = (Calendar) selectedDate.clone();
        int days = selectedDate.getActualMaximum(Calendar.DATE);
        for (int d = 1; d <= days; d++) {
            // Example: day 1 on a Wednesday gives firstCell 3, so day 10 is cell 12, column 5,
            // week row 2.
            int cell = firstCell() + d - 1;
            float left = (cell % 7) * cellWidth;
            // The + 1 skips the title row.
            float top = (cell / 7 + 1) * cellHeight;
            // day is a clone of the selection, so only DATE changes and year and month stay those
            // of the shown month.
            day.set(Calendar.DATE, d);
            if (isRecordDate(day)) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(0x90, 0xCA, 0xF9));
                canvas.drawRect(left, top, left + cellWidth, top + cellHeight, paint);
            }
            if (d == selectedDate.get(Calendar.DATE)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.RED);
                // Inset by one pixel so the red outline sits inside the filled cell.
                canvas.drawRect(left + 1, top + 1, left + cellWidth - 1, top + cellHeight - 1, paint);
            }
            // Resets style and color, because the blocks above may have left the paint stroked or
            // blue.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            canvas.drawText(String.valueOf(d), left + cellWidth / 3, top + cellHeight * 0.7f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event, including ACTION_DOWN, so the view keeps getting the
        // gesture up to ACTION_UP; the zero-size check keeps the divisions below from dividing by
        // zero.
        if (event.getAction() != MotionEvent.ACTION_UP || getWidth() == 0 || getHeight() == 0) {
            return true;
        }
        // Example: a 700-pixel-wide view tapped at x = 450 gives 450 * 7 / 700 = 4.5, column 4.
        int col = (int) (event.getX() * 7 / getWidth());
        int row = (int) (event.getY() * 7 / getHeight());
        if (row == 0) {
            if (col < 2) {
                // Calendar.add clamps the day when the new month is shorter, e.g. day 31 becomes
                // 30.
                selectedDate.add(Calendar.MONTH, -1);
            } else if (col > 4) {
                selectedDate.add(Calendar.MONTH, 1);
            } else {
                // Columns 2..4 of the title row are ignored.
                return true;
            }
        } else {
            // The inverse of onDraw's placement: with firstCell 3, week row 2 and column 5 give 7
            // + 5 - 3 + 1 = 10.
            int d = (row - 1) * 7 + col - firstCell() + 1;
            // Rejects the blank cells before day 1 and after the month's last day.
            if (d < 1 || d > selectedDate.getActualMaximum(Calendar.DATE)) {
                return true;
            }
            selectedDate.set(Calendar.DATE, d);
        }
        // Redraws first, then notifies the listener, which can read the new date through
        // getSelectedDate.
        invalidate();
        if (updateInterface != null) {
            updateInterface.onUpdate();
        }
        return true;
    }
}
