/*
 * Event kinds the parser attaches to each decoded device response it hands to its listener.
 */
package app.bbq;

public enum BbqEvent {
    BBQDeviceMac,
    BBQDeviceVersion,
    BBQRealData,
    BBQTemAck,
    BBQTimeAck,
    BBQUnitAck,
    BBQGetUnit,
    BBQGetTem,
    BBQDeleteTem,
    BBQReadyAlarm,
    BBQSetAlarm,
    BBQDeleteAlarm,
    BBQGetAlarm,
    BBQGetChannelTime
}
