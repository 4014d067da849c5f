package io.flutter.embedding.android;

/**
 * Stand-in for Flutter's ExclusiveAppComponent (not served by any registry): type only.
 */
public interface ExclusiveAppComponent<T> {
}
