package app.scale;

/**
 * The int passed to ScaleProtocol.handleCommand is an ordinal of this enum, so reordering changes
 * which command is sent.
 */
public enum  ScaleCommand {
	
	NScaleCmdSetTime,
	NScaleCmdSetType,
	NScaleCmdSetUnit
}
