package calendar;

/**
 * Which of the 24 hours of a day have recordings.
 */
public class HourRecords {
    private final boolean[] recorded = new boolean[24];

    public void setRecorded(int hour, boolean value) {
        recorded[hour] = value;
    }

    public boolean isRecorded(int hour) {
        return recorded[hour];
    }
}
