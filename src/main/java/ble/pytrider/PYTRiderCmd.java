/*
 * PYTRider commands, chosen by ordinal in handleCommand, so order matters.
 */
package ble.pytrider;

public enum  PYTRiderCmd{
    PYTRiderCmdOta,
    PYTRiderCmdRacemic,
    PYTRiderCmdSpeed,
    PYTRiderCmdGetKValue,
    PYTRiderCmdSetKValue,
    PYTRiderCmdGetErg,
    PYTRiderCmdSetErg
}
