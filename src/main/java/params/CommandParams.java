/*
 * A mutable argument bag. A field the caller never sets stays 0 or 0.0, so a builder reading it
 * gets zero rather than an error. value is a double, so it can carry a fraction such as 62.5.
 */
package params;

/**
 * The arguments of a BBQ command: probe index, channel and a value (temperature, time or unit);
 * each builder in commands.CommandBuilder reads the ones it needs.
 */
public class CommandParams {
    private int index;
    private int channel;
    private double value;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
