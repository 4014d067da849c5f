package app.tracker;

/**
 * TrackerProtocol.handleCommand indexes values() by the int it receives. ScaleProtocol and
 * TrackerProtocol rely on NTrackerCmdSetTime being ordinal 0.
 */
public enum TrackerCommand {

	NTrackerCmdSetTime,
	NTrackerCmdSetUserInfo,
	NTrackerCmdSetSleepInfo,
	NTrackerCmdSetWaterInfo,
	NTrackerCmdSetSitInfo,
	NTrackerCmdSetNoticeInfo,
	NTrackerCmdSetAlarmInfo,
	NTrackerCmdSetBikeInfo,
	NTrackerCmdSetHRMax,
	NTrackerCmdSetANTInfo,
	NTrackerCmdOpenRealTImeSteps,
	NTrackerCmdOpenTakePhoto,
	NTrackerCmdOpenHRMode,
	NTrackerCmdOpenANCSMode,
	NTrackerCmdGetDeviceSupport,
	NTrackerCmdGetBeforeUtc,
	NTrackerCmdGetTotalRecord,
	NTrackerCmdGetStepRecord,
	NTrackerCmdGetSleepRecord,
	NTrackerCmdGetHRRecord,
	NTrackerCmdGetBikeRecord,
	NTrackerCmdGetTrainRecord,
	NTrackerCmdGetEverydayRecord
}
