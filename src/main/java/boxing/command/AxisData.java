/*
 * Holds one six-axis sample as six independent double fields, each with a plain getter and setter.
 * Nothing here checks, converts or scales the values, and every field reads 0.0 until it is set.
 */
package boxing.command;

/**
 * One six-axis sample: acceleration ax, ay, az and gyroscope gx, gy, gz, in AxisType order.
 */
public class AxisData {
    private double ax;
    private double ay;
    private double az;
    private double gx;
    private double gy;
    private double gz;

    public double getAx() { return ax; }
    public void setAx(double ax) { this.ax = ax; }
    public double getAy() { return ay; }
    public void setAy(double ay) { this.ay = ay; }
    public double getAz() { return az; }
    public void setAz(double az) { this.az = az; }
    public double getGx() { return gx; }
    public void setGx(double gx) { this.gx = gx; }
    public double getGy() { return gy; }
    public void setGy(double gy) { this.gy = gy; }
    public double getGz() { return gz; }
    public void setGz(double gz) { this.gz = gz; }
}
