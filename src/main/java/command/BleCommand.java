/*
 * A mutable record for one queued GATT operation. A new instance is a write with an empty key and
 * uuid, a null value, zero send time, zero retries and a 1000 ms timeout.
 */
package command;

/**
 * One queued GATT operation: the characteristic's uuid, its value (byte[] for a write, Boolean for
 * a notify), and the send time and retry count that the command timer keeps.
 */
public class BleCommand {

    private String key = "";
    private String uuid = "";
    private Object value = null;
    private BleCommandType type = BleCommandType.BleCmdTypeWrite;
    /**
     * Stays 0 until setSendTime is called.
     */
    private long sendTime = 0;
    /**
     * Milliseconds to wait for the operation's callback before a resend or giving up.
     */
    private long timeout = 1000;
    /**
     * Changes only through setRetryCount; nothing in this class counts retries itself.
     */
    private int retryCount = 0;

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getUuid() { return uuid; }

    public void setUuid(String uuid) { this.uuid = uuid; }

    public Object getValue() { return value; }

    public void setValue(Object value) { this.value = value; }

    public BleCommandType getType() { return type; }

    public void setType(BleCommandType type) { this.type = type; }

    public long getSendTime() { return sendTime; }

    public void setSendTime(long sendTime) { this.sendTime = sendTime; }

    /**
     * timeout has no setter, so every BleCommand waits the fixed 1000 ms.
     */
    public long getTimeout() { return timeout; }

    public int getRetryCount() { return retryCount; }

    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
}
