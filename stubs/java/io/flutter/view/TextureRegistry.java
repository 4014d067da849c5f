package io.flutter.view;

/**
 * Stand-in for Flutter's TextureRegistry (not served by any registry): type only.
 */
public interface TextureRegistry {
}
