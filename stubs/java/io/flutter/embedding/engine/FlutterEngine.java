package io.flutter.embedding.engine;

/**
 * Stand-in for Flutter's FlutterEngine (not served by any registry): type only.
 */
public class FlutterEngine {
}
