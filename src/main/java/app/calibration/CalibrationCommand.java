/*
 * Each constant's ordinal is the index that CalibrationController.handleCommand expects.
 */
package app.calibration;

public enum CalibrationCommand {
    PowerCalibration,
    PowerEncryption,
    GetCalibrationData
}
