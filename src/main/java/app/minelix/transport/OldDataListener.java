/*
 * One method serves every outcome, so implementers switch on type and cast result: an Integer for
 * ResultAck, a String for ResultSyncing and a Map for ResultRecordData.
 */
package app.minelix.transport;

import app.wearable.ResultType;

/**
 * Receives what OldSender decodes from the old tracker: the frame's command id, and for
 * ResultAck the frame's sequence number (the reply must carry it), for ResultRecordData the records.
 */
public interface OldDataListener {
    void onResult(Object result, int commandId, ResultType type, OldSender from);
}
