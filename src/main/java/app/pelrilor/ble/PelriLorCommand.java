/*
 * Names the armband commands that arrive as ints, so the declaration order is the wire contract.
 * Reordering, inserting or removing a constant changes which command an int selects.
 */
package app.pelrilor.ble;

/**
 * PelriLorProtocol.handleCommand indexes values() by the int it receives. PelriLorCmdSetTime must
 * stay ordinal 0, the same as TrackerCommand.NTrackerCmdSetTime.
 */
public enum PelriLorCommand {
    PelriLorCmdSetTime,
    PelriLorCmdOpenRealTImeSteps,
    PelriLorCmdMaxHR,
    PelriLorCmdEnterHRVMode,
    PelriLorCmdEnterSPO2Mode,
    PelriLorCmdEnterTemMode,
    PelriLorCmdSetHrvTime,
    PelriLorCmdGetDeviceSupport,
    PelriLorCmdGetTotalRecord,
    PelriLorCmdGetStepRecord,
    PelriLorCmdGetHRRecord,
    PelriLorCmdGetAge,
    PelriLorCmdSetAge,
    PelriLorCmdSetShock,
    PelriLorCmdGetShock,
    PelriLorCmdCloseShock,
    PelriLorCmdSetMaxInterval,
    PelriLorCmdGetMaxInterval,
    PelriLorCmdSetLightSwitch,
    PelriLorCmdGetLightSwitch,
    PelriLorCmdGetSetting,
    PelriLorCmdColorShock,
    PelriLorCmdColorInterval,
    PelriLorCmdClearRecord,
    PelriLorCmdGetMacAddress,
    PelriLorCmdGetVersion,
    PelriLorCmdEnterOTA,
    PelriLorCmdDataFrequency,
    PelriLorCmdFiveZone,
    PelriLorCmdOpenShow,
    /**
     * The last constant, ordinal 30, so values() has 31 entries; a new command appended after it
     * keeps every earlier ordinal.
     */
    PelriLorCmdCloseShow
}
