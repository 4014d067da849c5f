/*
 * Receives binding events as a listener is attached to, detached from, or reattached to an
 * activity.
 */
package jalleno;

public interface ActivityLifecycleListener {

    void onAttachedToActivity (ActivityPluginBinding binding);
    void onReattachedToActivity (ActivityPluginBinding binding);
    void onDetachedFromActivityForConfigChanges ();
    void onDetachedFromActivity ();

}
