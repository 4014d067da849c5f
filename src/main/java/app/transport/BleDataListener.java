/*
 * Called once per frame or fragment; the second argument tells apart several transports that share
 * one listener.
 */
package app.transport;

/**
 * Receives each frame that a BleTransport hands out for writing.
 */
public interface BleDataListener {
    void onData(byte[] data, BleTransport from);
}
