/*
 * Bike computer commands; handleCommand picks one by ordinal, so reordering changes which command
 * an index selects.
 */
package ble.bikecomputer;

public enum BikeComputerCmd{
    BikeComputerCmdSetTime,
    BikeComputerCmdGetFitList,
    BikeComputerCmdGetFitFile,
    BikeComputerCmdDeleteFit,
    BikeComputerCmdDeleteFitHis,
    BikeComputerCmdDeleteFitAll,
    BikeComputerCmdSetZone
}
