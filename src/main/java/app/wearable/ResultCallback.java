/*
 * Callback through which FrameReceiver delivers every decoded value and its ResultType.
 */
package app.wearable;

public interface ResultCallback {
    //<editor-fold desc="获取返回值">
    void onResult(Object data,ResultType type,FrameReceiver receiver);
    //</editor-fold>
}
