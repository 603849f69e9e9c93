/*
 * Hosts the Flutter UI and wires method channels to native work: utils for the device id, the Play
 * services check and APK install; playSound for an alert sound that can loop; and, only when
 * Google Play services is unavailable, an sqs channel. Setting up the sqs channel also broadcasts
 * to SQSBroadcastReceiver, which starts background queue polling. Notifications from that polling
 * reopen this activity with an action, and notifySqsIntent forwards that action to Dart as
 * onLaunch or onResume. The MediaPlayer is created on the first play, reused across play and stop,
 * and released in onDestroy.
 */
package com.galrilix.storeapp;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import util.DeviceUtils;

public class MainActivity extends FlutterActivity {

    /**
     * Null unless configureFlutterEngine found Play services missing; notifySqsIntent does nothing
     * while it is null.
     */
    public MethodChannel sqsChannel;

    private MediaPlayer mediaPlayer;

    private void setupSqsChannel(FlutterEngine flutterEngine) {
        // start background service
        Intent sqsService = new Intent(this, SQSBroadcastReceiver.class);
        sqsService.setAction(SQSBroadcastReceiver.ACTION_CHECK_MESSAGE);
        sendBroadcast(sqsService);
        sqsChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "flutter-store-system/sqs");
        sqsChannel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                        String method = call.method;
                        // The launch intent is forwarded only when Dart sends configure, as
                        // onLaunch; the Play services check repeats the one made in
                        // configureFlutterEngine.
                        if (method.equals("configure")) {
                            if (!isGooglePlayServiceAvailable()) {
                                notifySqsIntent("onLaunch", getIntent());
                            }
                        }
                    }
                });
    }

    private void installApk(String path) {
        File file = new File(path);
        // A path with no file returns without starting the installer.
        if (!file.exists()) return;
        try {
            // From Android 7 a file URI can't leave the app, so the installer gets a content URI
            // that it may read.
            Uri fileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file);
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(fileUri, "application/vnd.android.package-archive");
            // NEW_TASK makes the installer activity start in its own task; the grant lets it read
            // the content URI.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isGooglePlayServiceAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int result = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            Log.e("MainActivity", "GooglePlayService is not available");
            return false;
        }
        return true;
    }

    private void handleUtilsCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // installApk expects the path as the whole argument; any non-string argument is ignored.
        if (method.equals("installApk")) {
            Object arg = call.arguments;
            if (arg instanceof String) {
                installApk((String) arg);
            }
            return;
        }

        // deviceID and support_google_play reply with a value; any other method is reported as not
        // implemented.
        Object outcome = null;
        if (method.equals("deviceID")) {
            outcome = DeviceUtils.getDeviceId(this);
        } else if (method.equals("support_google_play")) {
            outcome = isGooglePlayServiceAvailable();

        } else {
            result.notImplemented();
            return;
        }
        result.success(outcome);
    }

    private void handlePlaySoundCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "play":
                Object loopArg = call.argument("loop");
                // loop is true only for a Boolean true argument; a missing or non-Boolean value
                // plays the sound once.
                boolean loop = loopArg instanceof Boolean && (boolean) loopArg;
                playSound(loop);
                break;
            case "stop":
                stopSound();
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Forwards an intent's action to Dart as a map with the key action, but only when the action
     * parses as a URI whose lowercased scheme equals the app's scheme; for example, an action with
     * no scheme yields an empty scheme and is dropped.
     */
    private void notifySqsIntent(String invokeMethod, Intent intent) {
        String action = intent.getAction();
        if(sqsChannel == null || TextUtils.isEmpty(action)) return;
        Uri uri = Uri.parse(action);
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        if (!"gomajistore".equals(scheme)) return;

        Map<String, Object> map = new HashMap<>();
        map.put("action", action);
        sqsChannel.invokeMethod(invokeMethod, map);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // sqs channel
        if (!isGooglePlayServiceAvailable()) {
            // With Play services available, neither the sqs channel nor the polling broadcast is
            // set up.
            setupSqsChannel(flutterEngine);
        }

        // utils related channel
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "flutter-store-system/utils")
                .setMethodCallHandler((call, result) -> handleUtilsCall(call, result));

        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "flutter-store-system/playSound")
                .setMethodCallHandler((call, result) -> handlePlaySoundCall(call, result));
    }

    public boolean playSound(boolean loop) {
        try {
            if (mediaPlayer == null) {
                // Created once from the raw resource and kept for later calls; any exception in
                // this block makes the method return false.
                mediaPlayer = MediaPlayer.create(this, R.raw.gomajitogo);
            }
            mediaPlayer.setLooping(loop);
            mediaPlayer.start();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean stopSound() {
        if (mediaPlayer == null) return false;
        mediaPlayer.setLooping(false);
        // Pausing and seeking to 0 instead of stopping leaves the player reusable, so the next
        // play starts from the beginning without creating a new player.
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            // Released before super.onDestroy and set to null, so a later playSound would create a
            // new player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so a later configure call forwards the
        // newest action; a notification tap that reaches an existing activity arrives here and is
        // sent to Dart as onResume.
        setIntent(intent);
        notifySqsIntent("onResume", intent);
    }
}
