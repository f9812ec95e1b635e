/*
 * Orders Dates by their millisecond timestamps, from earliest to latest.
 */
package calendar;

import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator<Date> {
    @Override
    public int compare(Date first, Date second) {
        return Long.compare(first.getTime(), second.getTime());
    }
}
