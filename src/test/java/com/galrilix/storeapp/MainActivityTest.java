/*
 * Drives MainActivity under Robolectric and talks to it through its Flutter method channels.
 * launch builds the activity with a chosen intent action, messenger reaches the engine's
 * BinaryMessenger, and call sends a MethodCall and returns its Reply. The tests check which
 * channels open with and without Play services, the utility, sound and SQS methods, and which
 * launch or new-intent actions reach Dart.
 */
package com.galrilix.storeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These names must equal the ones MainActivity registers, since handlers and sent calls are
     * keyed by them.
     */
    private static final String UTILS = "flutter-store-system/utils";
    private static final String PLAY_SOUND = "flutter-store-system/playSound";
    private static final String SQS = "flutter-store-system/sqs";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs the activity up to resumed, so the channels exist before any call.
     */
    private ActivityController<MainActivity> launch(String action) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction(action)).setup();
    }

    private static BinaryMessenger messenger(ActivityController<MainActivity> activity) {
        return activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * The Reply's value holds a handler's result, and its kind is notImplemented for a method the
     * handler does not accept.
     */
    private static BinaryMessenger.Reply call(ActivityController<MainActivity> activity, String channel, String method, Object arguments) {
        return messenger(activity).send(channel, new MethodCall(method, arguments));
    }

    /**
     * Installing only this package's info is enough for the activity to report Play services
     * support.
     */
    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void startWithoutPlayServicesOpensAllChannelsAndStartsPolling() {
        ActivityController<MainActivity> activity = launch(Intent.ACTION_MAIN);
        assertEquals(1, activity.get().getFlutterEngine().getPlugins().size());
        assertTrue(messenger(activity).handlers.keySet().containsAll(List.of(UTILS, PLAY_SOUND, SQS)));
        // Polling starts through a posted broadcast, so the looper must run before a started
        // service is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SQSMessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(false, call(activity, UTILS, "support_google_play", null).value);
    }

    @Test
    public void startWithPlayServicesHasNoSqsChannelNorPolling() {
        installPlayServices();
        ActivityController<MainActivity> activity = launch(Intent.ACTION_MAIN);
        assertTrue(messenger(activity).handlers.containsKey(UTILS));
        assertTrue(messenger(activity).handlers.containsKey(PLAY_SOUND));
        // With Play services there is no SQS channel, so even an app-scheme action on the new
        // intent below sends nothing to Dart.
        assertFalse(messenger(activity).handlers.containsKey(SQS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(true, call(activity, UTILS, "support_google_play", null).value);
        activity.newIntent(new Intent(app, MainActivity.class).setAction("gomajistore://deal/1"));
        assertTrue(messenger(activity).sentToDart.isEmpty());
    }

    @Test
    public void deviceIdRepliesAndroidId() {
        // Written before launch, because deviceID replies with the value DeviceUtils reads.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", call(launch(Intent.ACTION_MAIN), UTILS, "deviceID", null).value);
    }

    @Test
    public void installApkStartsInstallerOnlyForAnExistingFile() throws Exception {
        ActivityController<MainActivity> activity = launch(Intent.ACTION_MAIN);
        // The space in the name checks that the content URI is percent-encoded, as %20 shows
        // below.
        File apk = new File(app.getCacheDir(), "update 2.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        assertNull(call(activity, UTILS, "installApk", apk.getPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // From Android 7 the installer can only be handed a content URI that it is allowed to read.
        assertEquals(Uri.parse("content://com.galrilix.storeapp.fileprovider/cache/update%202.apk"), installer.getData());
        // Reading the bytes back through the resolver proves that the provider serves this very
        // file, not just a well-formed URI.
        try (InputStream in = app.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(new byte[] {'P', 'K'}, in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Exact equality, so any further flag fails; the read grant lets the installer open the
        // content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());

        // A path that does not exist and a non-string argument both start nothing, as the next
        // assertion checks.
        call(activity, UTILS, "installApk", apk.getPath() + ".missing");
        call(activity, UTILS, "installApk", 42);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("notImplemented", call(activity, UTILS, "unknown", null).kind);
    }

    @Test
    public void playLoopsOnlyForLoopTrueAndStopPausesAndRewinds() {
        // ShadowMediaPlayer only plays sources it has info for; this registers the raw resource's
        // URI with a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.gomajitogo),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player the activity creates, so the test can inspect it directly.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        ActivityController<MainActivity> activity = launch(Intent.ACTION_MAIN);

        assertNull(call(activity, PLAY_SOUND, "play", Collections.singletonMap("loop", true)));
        assertTrue(player[0].isPlaying());
        assertTrue(player[0].isLooping());
        // Advancing 300 ms moves the playback position off 0, so the 0 checked after stop shows a
        // rewind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(call(activity, PLAY_SOUND, "stop", null));
        // Runs the looper so that anything stop posts to the main thread has taken effect before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player[0].isPlaying());
        assertEquals(0, player[0].getCurrentPosition());

        // An empty map has no loop key, and the player is expected not to loop.
        call(activity, PLAY_SOUND, "play", Collections.emptyMap());
        assertTrue(player[0].isPlaying());
        assertFalse(player[0].isLooping());
        assertEquals("notImplemented", call(activity, PLAY_SOUND, "pause", null).kind);
    }

    @Test
    public void configureSendsOnLaunchOnlyForAGomajistoreAction() {
        // A mixed-case scheme still counts as the app's, so the check ignores case.
        ActivityController<MainActivity> activity = launch("GomajiStore://deal/5");
        assertNull(call(activity, SQS, "configure", null));
        // configure sends the launch intent's action as onLaunch on the SQS channel.
        MethodCall sent = messenger(activity).sentToDart.get(SQS).get(0);
        assertEquals("onLaunch", sent.method);
        assertEquals(Map.of("action", "GomajiStore://deal/5"), sent.arguments);

        // An https action is not the app's scheme, so configure sends nothing for it.
        ActivityController<MainActivity> other = launch("https://example.com/deal/5");
        call(other, SQS, "configure", null);
        assertTrue(messenger(other).sentToDart.isEmpty());
    }

    @Test
    public void newIntentSendsOnResumeForAGomajistoreAction() {
        ActivityController<MainActivity> activity = launch(Intent.ACTION_MAIN);
        activity.newIntent(new Intent(app, MainActivity.class).setAction("https://example.com"));
        // Of these two new intents only the app-scheme one reaches Dart, as onResume, hence a size
        // of 1.
        activity.newIntent(new Intent(app, MainActivity.class).setAction("gomajistore://order/9"));
        assertEquals(1, messenger(activity).sentToDart.get(SQS).size());
        MethodCall sent = messenger(activity).sentToDart.get(SQS).get(0);
        assertEquals("onResume", sent.method);
        assertEquals(Map.of("action", "gomajistore://order/9"), sent.arguments);
    }
}
