package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's BinaryMessenger (not served by any registry): the messenger that
 * channels are built on.
 */
public interface BinaryMessenger {
}
