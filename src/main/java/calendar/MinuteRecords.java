package calendar;

/**
 * The record reason of each of 16 channels in each of the 60 minutes of an hour; 0 is no record.
 */
public class MinuteRecords {
    private final int[][] records = new int[16][60];

    public void setRecord(int channel, int minute, int reason) {
        records[channel][minute] = reason;
    }

    public int getRecord(int channel, int minute) {
        return records[channel][minute];
    }
}
