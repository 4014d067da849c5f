/*
 * A mutable holder with no checks: hours and minutes are not limited to clock ranges, and an
 * interval of zero or less is stored as given. Every field stays false or 0 until it is set.
 */
package app.model;

/**
 * A sit or water reminder: on or off, the local time window and the interval in minutes. An alarm
 * uses the switch and the start time.
 */
public class ReminderInfo {
    private boolean enabled;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    /**
     * The number of minutes between reminders. Nothing here requires the window's end to come
     * after its start.
     */
    private int interval;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getStartHour() { return startHour; }
    public void setStartHour(int startHour) { this.startHour = startHour; }
    public int getStartMinute() { return startMinute; }
    public void setStartMinute(int startMinute) { this.startMinute = startMinute; }
    public int getEndHour() { return endHour; }
    public void setEndHour(int endHour) { this.endHour = endHour; }
    public int getEndMinute() { return endMinute; }
    public void setEndMinute(int endMinute) { this.endMinute = endMinute; }
    public int getInterval() { return interval; }
    public void setInterval(int interval) { this.interval = interval; }
}
