package io.flutter.embedding.engine;

/**
 * Stand-in for Flutter's FlutterEngineGroup (not served by any registry): type only.
 */
public class FlutterEngineGroup {
}
