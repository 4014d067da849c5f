/*
 * Six axis kinds; buildAxisZoneCommand sends the ordinal as a single byte, so constant order
 * matters.
 */
package boxing.command;

public enum AxisType {
    AxisTypeAX,
    AxisTypeAY,
    AxisTypeAZ,
    AxisTypeGX,
    AxisTypeGY,
    AxisTypeGZ,
}
