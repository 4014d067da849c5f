package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's PluginRegistry (not served by any registry): only the listener types
 * that the plug-in bindings take.
 */
public interface PluginRegistry {
    /**
     * Empty here, whereas Flutter's declares onActivityResult.
     */
    interface ActivityResultListener {
    }

    interface RequestPermissionsResultListener {
    }
}
