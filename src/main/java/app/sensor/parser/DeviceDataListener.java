/*
 * Callback that receives each parsed result with its result type and parser.
 */
package app.sensor.parser;

import app.wearable.ResultType;

public interface DeviceDataListener {
    void onDataParsed(Object data, ResultType type, DeviceDataParser parser);
}
