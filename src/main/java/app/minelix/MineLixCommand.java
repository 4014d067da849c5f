package app.minelix;

/**
 * MineLixProtocol.handleCommand indexes values() by the int it receives, so the order is fixed.
 */
public enum MineLixCommand {
	MineLixCmdSetUserInfo,
	MineLixCmdSetSleepInfo,
	MineLixCmdSetBikeInfo,
	MineLixCmdGetTotalRecord,
	MineLixCmdResetName,
	OTrackerCmdSetShock,
	OTrackerCmdGetShock,
	OTrackerCmdCloseShock,
	OTrackerCmdMaxInterval,
	OTrackerCmdLightSwitch,
	OTrackerCmdColorShock,
	OTrackerCmdColorInterval,
	OTrackerCmdClearRecord
}
