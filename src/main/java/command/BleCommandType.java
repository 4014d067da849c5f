/*
 * Four operation kinds; a new BleCommand is BleCmdTypeWrite unless its type is changed.
 */
package command;

/**
 * The GATT operation a queued BleCommand performs.
 */
public enum BleCommandType {
    BleCmdTypeWrite,
    BleCmdTypeRead,
    BleCmdTypeNotify,
    BleCmdTypeMTU
}
