/*
 * Robolectric tests for the hour, minute and calendar views: out-of-range values are clamped, and
 * single taps at chosen points of a 700 by 700 layout select a value. The calendar test also
 * counts update callbacks and checks that isSameDay tells two dates a year apart.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewsTest {
    private static void tap(View view, float x, float y) {
        // Each view is laid out at 700 by 700 before the tap so the coordinates map onto its
        // cells; only an ACTION_UP is sent, with no DOWN before it.
        view.layout(0, 0, 700, 700);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void hourAndMinuteSelectionStaysInRange() {
        HourView hours = new HourView(RuntimeEnvironment.getApplication(), null);
        MinuteView minutes = new MinuteView(RuntimeEnvironment.getApplication(), null);
        // -1 and 60 are one past each end of the ranges; the assertions expect them clamped to 0
        // and 59.
        hours.setSelectedHour(-1);
        minutes.setSelectedMinute(60);
        assertEquals(0, hours.getSelectedHour());
        assertEquals(59, minutes.getSelectedMinute());
        // The assertions below expect the hour view's right edge to select 23 and the minute
        // view's top-left corner to select 0.
        tap(hours, 699, 10);
        tap(minutes, 10, 10);
        assertEquals(23, hours.getSelectedHour());
        assertEquals(0, minutes.getSelectedMinute());
    }

    @Test
    public void calendarTapSelectsADayOrMonth() {
        CalendarView view = new CalendarView(Robolectric.setupActivity(android.app.Activity.class), null);
        AtomicInteger updates = new AtomicInteger();
        view.setUpdateInterface(updates::incrementAndGet);
        Calendar date = Calendar.getInstance();
        date.set(2026, Calendar.DECEMBER, 17);
        view.setSelectedDate(date);
        // December 2026 starts on a Tuesday: the first row's Saturday is the 5th
        tap(view, 650, 150);
        assertEquals(5, view.getSelectedDate().get(Calendar.DATE));
        // Sunday of the first row holds no day, so the selection stays on the 5th.
        tap(view, 10, 150);
        assertEquals(5, view.getSelectedDate().get(Calendar.DATE));
        // y=10 lies above the day rows; the assertion expects the month to move on to January.
        tap(view, 650, 10);
        assertEquals(Calendar.JANUARY, view.getSelectedDate().get(Calendar.MONTH));
        // The count covers every callback since the listener was set, including setSelectedDate
        // and all three taps.
        assertEquals(2, updates.get());
        Calendar other = (Calendar) date.clone();
        assertTrue(CalendarView.isSameDay(date, other));
        // Adding a year keeps day and month equal, so isSameDay has to compare the year as well.
        other.add(Calendar.YEAR, 1);
        assertFalse(CalendarView.isSameDay(date, other));
    }
}
