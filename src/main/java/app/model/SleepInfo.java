/*
 * A mutable holder with no range checks. OldCommandEncoder.encodeSleepInfo sends the four values,
 * start before end, each as a single byte.
 */
package app.model;

/**
 * The daily sleep window, as local hours and minutes.
 */
public class SleepInfo {
    private int startHour;
    private int startMinute;
    /**
     * Nothing here requires the end to come after the start.
     */
    private int endHour;
    private int endMinute;

    public int getStartHour() { return startHour; }
    public void setStartHour(int startHour) { this.startHour = startHour; }
    public int getStartMinute() { return startMinute; }
    public void setStartMinute(int startMinute) { this.startMinute = startMinute; }
    public int getEndHour() { return endHour; }
    public void setEndHour(int endHour) { this.endHour = endHour; }
    public int getEndMinute() { return endMinute; }
    public void setEndMinute(int endMinute) { this.endMinute = endMinute; }
}
