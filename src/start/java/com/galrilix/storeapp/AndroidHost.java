/*
 * Static helpers that set Robolectric's shadows to a phone's state and drive SQSMessageService
 * until its work ends; Start and SQSMessageServiceTest call them.
 */
package com.galrilix.storeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's and the phone's part, for the start and the tests: the device state a real phone has,
 * and running the SQS service that the app started, as Android would.
 */
final class AndroidHost {

    // A phone with this id, an unplugged battery, and this package's task on top.
    static void device(Application app, String androidId, String topPackage) {
        // This is the value that DeviceUtils.getDeviceId later reads.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // Sent sticky so that a later registerReceiver with a null receiver returns it; a plugged
        // value of 0 means the phone is on battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(topPackage, "Top");
        // The single task's top activity carries topPackage, which becomes the package
        // getRunningTasks reports on top.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    // Runs the started service until its work has returned (stopSelf with its start id), at most 60 s.
    static ServiceController<SQSMessageService> runSqsService(Intent started) throws InterruptedException {
        // startCommand(0, 1) delivers the intent with start id 1, the id the loop below waits for.
        ServiceController<SQSMessageService> service =
                Robolectric.buildService(SQSMessageService.class, started).create().startCommand(0, 1);
        // 600 waits of 100 ms make the 60 s limit; on a timeout the controller is still returned,
        // so callers check getStopSelfId themselves.
        for (int i = 0; i < 600 && shadowOf(service.get()).getStopSelfId() != 1; i++) {
            Thread.sleep(100);
        }
        return service;
    }
}
