/*
 * A mutable result bean. The ints start at 0, the booleans at false and event at null, so the -1
 * marker for an absent field exists only where a decoder writes it. A reader cannot tell an unset
 * 0 from a real 0.
 */
package model;

import app.bbq.BbqEvent;

/**
 * One decoded BBQ reply or channel reading; -1 marks a field the reply does not carry.
 */
public class BbqResult {
    private int channel;
    private int unit;
    private int value;
    private boolean success;
    private boolean outputState;
    /**
     * null until setEvent is called.
     */
    private BbqEvent event;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isOutputState() {
        return outputState;
    }

    public void setOutputState(boolean outputState) {
        this.outputState = outputState;
    }

    public BbqEvent getEvent() {
        return event;
    }

    public void setEvent(BbqEvent event) {
        this.event = event;
    }
}
