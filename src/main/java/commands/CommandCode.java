/*
 * Names the commands that frames can be built for; the enum itself carries no opcode or byte
 * value.
 */
package commands;

public enum CommandCode {

    GetMacAddress,
    GetVersion,
    EnterOTAMode,
    SetBBQTemperature,
    SetBBQTime,
    SetBBQUnits,
    GetBBQUnits,
    GetBBQTemperature,
    DeleteTemperature,
    ReadyAlarm,
    SetAlarmTime,
    DeleteAlarmTime,
    GetAlarmTime,
    GetChannelTime;

}
