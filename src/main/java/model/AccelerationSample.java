/*
 * Four int fields with getters and setters. An int holds both the unsigned 16-bit range (0 to
 * 65535) and the signed one (-32768 to 32767) without loss, and nothing here enforces either
 * range.
 */
package model;

/**
 * One acceleration reading of an armband: x unsigned, y, z and w signed 16-bit values.
 */
public class AccelerationSample {
    private int x;
    private int y;
    private int z;
    private int w;

    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public int getZ() { return z; }
    public void setZ(int z) { this.z = z; }
    public int getW() { return w; }
    public void setW(int w) { this.w = w; }
}
