package pelrilor.device;

/**
 * PelriLorDevice maps device command codes to these; unmatched codes become InvalidCmdUnknow.
 */
public enum InvalidCommandType {
    InvalidCmdUnknow,
    InvalidCmdGetAge,
    InvalidCmdSetAge,

    InvalidCmdSetShock,
    InvalidCmdGetShock,
    InvalidCmdCloseShock,

    InvalidCmdSetMaxHr,
    InvalidCmdGetMaxHR,
    InvalidCmdSetLightSwitch,
    InvalidCmdGetLightSwitch,
    InvalidCmdGetSetting
}
