/*
 * Runs the polling path once for a person to watch. The order matters: LocalAws must be running
 * before any SQS call, and the store id, queue and message must exist before MainActivity starts
 * the polling.
 */
package com.galrilix.storeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;


import localaws.LocalAws;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start (not a test): the app under Robolectric, with the local AWS stand-ins. The
 * application has started; MainActivity starts without Play services, and the SQS service that
 * its broadcast starts is run as Android would. Prints what the app logged and posted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Sends the app's android.util.Log output to standard output.
        ShadowLog.stream = System.out;
        LocalAws.start();
        Application app = RuntimeEnvironment.getApplication();

        // What a phone has: an id, a battery, another app on top, and the store id Flutter saved.
        AndroidHost.device(app, "5e:a1:77:02", "com.android.launcher");
        // StoreInfo.getStoreId reads this key; commit writes synchronously, so the value is there
        // before MainActivity starts.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.store_id", "1001").commit();

        // A message waiting in this device's queue, as the store's server sends it.
        AmazonSQSClient server = LocalAws.sqsClient();
        // The queue name joins the store id and the device id without its colons: 1001 and
        // 5e:a1:77:02 give store-system-1001-5ea17702, the queue the service polls.
        String queueUrl = server.createQueue(new CreateQueueRequest("store-system-1001-5ea17702")
                .addAttributesEntry("MessageRetentionPeriod", "3600")
                .addAttributesEntry("VisibilityTimeout", "3600")).getQueueUrl();
        // push_id becomes the notification id, subject its title, message its text, and action the
        // action of the intent that a tap sends.
        server.sendMessage(queueUrl, "{\"push_id\":\"1\",\"subject\":\"New order\",\"message\":\"Order 42 is waiting\",\"action\":\"gomajistore://order/42\"}");

        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the main looper so that the check broadcast MainActivity sent is delivered and the
        // service start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // destroy runs onDestroy, which SQSMessageServiceTest shows scheduling the next start as
        // well.
        AndroidHost.runSqsService(shadowOf(app).getNextStartedService()).destroy();

        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("posted: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " -> " + shadowOf(n.contentIntent).getSavedIntent().getAction());
        }
        // The trigger time is absolute wall-clock milliseconds, so subtracting the current time
        // gives the remaining delay; integer division truncates it to whole seconds.
        long next = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
        System.out.println("next start in " + (next - System.currentTimeMillis()) / 1000 + " s");
    }
}
