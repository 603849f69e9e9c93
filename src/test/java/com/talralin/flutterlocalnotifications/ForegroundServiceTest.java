/*
 * Starts ForegroundService with a parameter of fixed details and checks the foreground
 * notification, its channel and icon, the type mask and the returned start mode, plus a restart
 * without an intent.
 */
package com.talralin.flutterlocalnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    /**
     * Set by start, so the tests inspect the shadow of the same instance.
     */
    private ForegroundService service;

    // Starts ForegroundService as Android does, and returns what onStartCommand returned.
    private int start(ArrayList<Integer> types) {
        NotificationDetails details = new NotificationDetails();
        details.id = 5;
        details.title = "Downloading";
        details.body = "store.apk";
        details.channelId = "downloads";
        ForegroundServiceStartParameter parameter = new ForegroundServiceStartParameter();
        parameter.notificationDetails = details;
        // A distinctive mode, so the assertion shows that onStartCommand returns the parameter's
        // value.
        parameter.startMode = Service.START_REDELIVER_INTENT;
        parameter.foregroundServiceTypes = types;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForegroundService.class)
                .putExtra("com.talralin.flutterlocalnotifications.ForegroundServiceStartParameter", parameter);
        // onStartCommand is called directly rather than through the controller, so that its return
        // value can be captured.
        service = Robolectric.buildService(ForegroundService.class, intent).create().get();
        return service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void startGoesToForegroundWithTheDetailsNotificationAndCombinedTypes() {
        assertEquals(Service.START_REDELIVER_INTENT, start(new ArrayList<>(List.of(1, 8))));
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("store.apk", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("downloads", notification.getChannelId());
        // The small icon comes from the application info, which here is R.mipmap.icon.
        assertEquals(com.galrilix.storeapp.R.mipmap.icon, notification.getSmallIcon().getResId());
        // The channel did not exist before, so its presence shows that createNotification made it.
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel("downloads"));
        assertEquals(9, service.getForegroundServiceType());
    }

    @Test
    public void startWithoutTypesUsesNoTypeMask() {
        start(null);
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        // With no type list the call without types runs, which leaves the reported type at 0.
        assertEquals(0, service.getForegroundServiceType());
    }

    @Test
    public void stickyRestartWithoutIntentStopsTheService() {
        ForegroundService restarted = Robolectric.buildService(ForegroundService.class).create().get();
        // A null intent, as a sticky restart gives, with the retry flag and start id 2; the
        // service must stop that very start id.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, Service.START_FLAG_RETRY, 2));
        assertEquals(2, shadowOf(restarted).getStopSelfId());
    }
}
