package io.flutter.plugin.platform;

/**
 * Stand-in for Flutter's PlatformViewRegistry (not served by any registry): type only.
 */
public interface PlatformViewRegistry {
}
