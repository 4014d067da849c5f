/*
 * A plain holder of two switches, both false until set; nothing in it sends or checks them.
 */
package app.model;

/**
 * Which phone events the tracker alerts on.
 */
public class NoticeInfo {
    private boolean callEnabled;
    private boolean messageEnabled;

    public boolean isCallEnabled() { return callEnabled; }
    public void setCallEnabled(boolean callEnabled) { this.callEnabled = callEnabled; }
    public boolean isMessageEnabled() { return messageEnabled; }
    public void setMessageEnabled(boolean messageEnabled) { this.messageEnabled = messageEnabled; }
}
