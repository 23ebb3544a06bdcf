/*
 * A plain holder of reminder texts with public fields; nothing here parses or validates the dates
 * or the interval.
 */
package brameza.commerce.model;

/**
 * The school's timed reminder (api 48's reminder); dates "yyyy-MM-dd HH:mm", interval in hours ("0": always).
 */
public class ReminderBean {
    public String title;
    public String content;
    public String startDate;
    public String endDate;
    public String interval;

    public String getInterval() {
        return interval;
    }
}
