// Stands for the file the Flutter tool generates: it registers the app's plugins with the engine.
package io.flutter.plugins;

import com.talralin.flutterlocalnotifications.FlutterLocalNotificationsPlugin;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new FlutterLocalNotificationsPlugin());
    }
}
