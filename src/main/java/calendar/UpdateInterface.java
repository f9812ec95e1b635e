/*
 * Callback the calendar views call after a tap changes their selection.
 */
package calendar;

public interface UpdateInterface {
    void onUpdate();
}
