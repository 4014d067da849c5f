package boxing.command;

/**
 * handleCommand maps an int to these by ordinal, so reordering changes which frame is sent.
 */
public enum BoxingCmd {
    BoxingCmdSetTime,
    BoxingCmdGetTotalRecord,
    BoxingCmdSetAxisZone,
    BoxingCmdSetAxisSwitch
}
