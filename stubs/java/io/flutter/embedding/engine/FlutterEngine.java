// Stand-in for the Flutter engine (not served here): it holds the Dart executor, whose messenger
// stands in for Dart, and the plugins registered with it.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<Object> plugins = new ArrayList<>();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /**
     * A plain list here; Flutter returns a PluginRegistry.
     */
    public List<Object> getPlugins() {
        return plugins;
    }
}
