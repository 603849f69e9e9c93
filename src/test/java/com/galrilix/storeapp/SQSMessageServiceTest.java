/*
 * Runs SQSMessageService's polling against the local SQS server the way Android would. device sets
 * the id, battery and top task, plus a time zone that makes the local hour a chosen value.
 * pollOnce sends the check broadcast, runs the started service until stopSelf(1) and returns its
 * controller, and assertNextStartIn reads the scheduled alarm. The tests cover queue naming and
 * creation, which messages are posted, the next-start delays, SqsClient's poll loop and shutdown,
 * and isTimeInRange.
 */
package com.galrilix.storeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import localaws.LocalAws;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SQSMessageServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved here and restored after each test, because both are JVM-wide defaults that device and
     * some tests change.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();
    /**
     * Acts as the store's server: creates queues and sends messages.
     */
    private final AmazonSQSClient sqs = LocalAws.sqsClient();

    /**
     * LocalAws.start returns at once after its first call, so starting it once per class is
     * enough.
     */
    @BeforeClass
    public static void startLocalAws() throws Exception {
        LocalAws.start();
    }

    @After
    public void restoreTimeZoneAndLocale() {
        TimeZone.setDefault(timeZone);
        Locale.setDefault(locale);
    }

    // What a phone sets: its id, an unplugged battery, the top task's package, and the local hour.
    private void device(String androidId, String topPackage, int hour) {
        AndroidHost.device(app, androidId, topPackage);
        // Picks a UTC offset from -12 to +11 that makes the local hour equal hour. Example: hour 3
        // at 14 UTC gives floorMod(3 - 14 + 12, 24) - 12 = -11, and 14 - 11 = 3.
        int offset = Math.floorMod(hour - LocalTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // %+03d writes the sign and two digits, e.g. GMT-11:00 or GMT+05:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private void storeId(String storeId) {
        // commit writes synchronously, so the service can read the id on its very next poll.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.store_id", storeId).commit();
    }

    private String send(String queueUrl, String body) {
        return sqs.sendMessage(queueUrl, body).getMessageId();
    }

    // CHECK_MESSAGE as the app sends it; Android's part: the started service is run until its
    // work has returned.
    private ServiceController<SQSMessageService> pollOnce() throws Exception {
        // An explicit broadcast to SQSBroadcastReceiver; idling the main looper delivers it and
        // lets the receiver start the service.
        app.sendBroadcast(new Intent(app, SQSBroadcastReceiver.class).setAction(SQSBroadcastReceiver.ACTION_CHECK_MESSAGE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SQSMessageService.class.getName(), started.getComponent().getClassName());
        ServiceController<SQSMessageService> service = AndroidHost.runSqsService(started);
        // Fails the test if the service timed out instead of finishing its work with stopSelf(1).
        assertEquals(1, shadowOf(service.get()).getStopSelfId());
        return service;
    }

    private void assertNextStartIn(long delayMs, long since) {
        // triggerAtTime is absolute, so subtracting since gives the scheduled delay; the 15 s
        // tolerance covers the time spent in the poll before the alarm is set.
        long scheduled = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime - since;
        assertTrue("next start in " + scheduled + " ms", scheduled >= delayMs && scheduled < delayMs + 15000);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void pollingCycleCreatesQueueAndPostsEachNewCompleteMessage() throws Exception {
        device("aa:bb:01", "other.app", 12);
        storeId("s1");
        long since = System.currentTimeMillis();
        // The first poll finds no queue and creates it, so nothing is posted yet; at hour 12 with
        // another app on top, the next start is expected 180 s later.
        pollOnce();
        assertNextStartIn(180 * 1000, since);
        assertEquals(0, shadowOf(notifications()).size());

        // The name joins the store id and the device id without its colons: s1 and aa:bb:01 give
        // store-system-s1-aabb01.
        String queueUrl = sqs.getQueueUrl("store-system-s1-aabb01").getQueueUrl();
        send(queueUrl, "{\"push_id\":\"7\",\"subject\":\"Sale\",\"message\":\"Half price\",\"action\":\"gomajistore://sale\"}");
        // A message without an action is expected to be skipped.
        send(queueUrl, "{\"push_id\":\"8\",\"subject\":\"No action\",\"message\":\"text\"}");
        String seen = send(queueUrl, "{\"push_id\":\"9\",\"subject\":\"Seen\",\"message\":\"text\",\"action\":\"gomajistore://seen\"}");
        // Storing the message id as a key in message-ids marks it as already handled, so it is not
        // posted.
        app.getSharedPreferences("message-ids", Context.MODE_PRIVATE).edit().putString(seen, "").commit();
        pollOnce();

        assertEquals(1, shadowOf(notifications()).size());
        // The notification id is the message's push_id, 7 here.
        Notification notification = shadowOf(notifications()).getNotification(7);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("gomajistore://sale", tap.getAction());
    }

    @Test
    public void queueWithOtherAttributesIsFoundUpdatedAndPolled() throws Exception {
        device("aa:bb:02", "other.app", 3);
        storeId("s2");
        // A queue that already exists with a 30 s visibility timeout must still be found, and the
        // poll is expected to reset that timeout to 3600.
        String queueUrl = sqs.createQueue(new CreateQueueRequest("store-system-s2-aabb02")
                .addAttributesEntry("VisibilityTimeout", "30")).getQueueUrl();
        send(queueUrl, "{\"push_id\":\"3\",\"subject\":\"Hi\",\"message\":\"Old queue\",\"action\":\"gomajistore://old\"}");
        long since = System.currentTimeMillis();
        pollOnce();

        // At local hour 3 the next start is expected after 300 s rather than 180.
        assertNextStartIn(300 * 1000, since);
        assertEquals("Old queue", shadowOf(notifications()).getNotification(3).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("3600", sqs.getQueueAttributes(queueUrl, Collections.singletonList("VisibilityTimeout"))
                .getAttributes().get("VisibilityTimeout"));
    }

    @Test
    public void withoutStoreIdOnlyTheNextStartIsScheduledAndOnDestroyReschedules() throws Exception {
        // The app's own package is on top, and no store id is saved.
        device("aa:bb:03", "com.galrilix.storeapp", 12);
        long since = System.currentTimeMillis();
        ServiceController<SQSMessageService> service = pollOnce();
        assertNextStartIn(30 * 1000, since);
        // Without a store id no queue is created, not even one named with null.
        assertThrows(QueueDoesNotExistException.class, () -> sqs.getQueueUrl("store-system-null-aabb03"));

        since = System.currentTimeMillis();
        // onDestroy schedules a start as well, here 20 s ahead, and nothing was posted.
        service.destroy();
        assertNextStartIn(20 * 1000, since);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void withNoOpenTaskAndArabicDigitsTheServiceWindowStillSetsTheNextStart() throws Exception {
        device("aa:bb:04", "other.app", 12);
        // An empty task list means there is no top package, and under the ar locale formatted
        // numbers may use Arabic-Indic digits; the time-window check must still set a 180 s start.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
        Locale.setDefault(new Locale("ar"));
        long since = System.currentTimeMillis();
        ServiceController<SQSMessageService> service = pollOnce();
        assertNextStartIn(180 * 1000, since);

        since = System.currentTimeMillis();
        service.destroy();
        assertNextStartIn(180 * 1000, since);
    }

    @Test
    public void clientPollsInOneStackFrameAndEveryEndShutsItDown() throws Exception {
        // Exercises SqsClient directly on its own queue, first with wait 0, then with a wait SQS
        // refuses, then with an invalid queue name; each run must end with one shutdown callback.
        String queueUrl = sqs.createQueue(new CreateQueueRequest("sqs-client")
                .addAttributesEntry("MessageRetentionPeriod", "3600").addAttributesEntry("VisibilityTimeout", "3600")).getQueueUrl();
        send(queueUrl, "first");
        List<Integer> stackDepths = new ArrayList<>();
        int[] errors = new int[1];
        // Shutdown may be reported on another thread, so a semaphore with a timeout waits for each
        // one.
        Semaphore shutdowns = new Semaphore(0);
        SqsClient.SqsClientListener listener = new SqsClient.SqsClientListener() {
            @Override
            public void onClientShutdown(SqsClient client) {
                shutdowns.release();
            }

            // The service stops while a receive fails, yet the listener asks for more.
            @Override
            public boolean onReceiveError(SqsClient client, Exception ex) {
                // Stopping inside the error callback must win over returning true, since the
                // second run expects a single error.
                client.stop();
                return ++errors[0] < 3;
            }

            // The first poll sends another message and asks for the next poll; the second ends.
            @Override
            public boolean onMessagesReceived(SqsClient client, List<Message> messages) {
                // Equal stack depths for both polls show that the second poll runs in a loop, not
                // as a call nested inside the first.
                stackDepths.add(Thread.currentThread().getStackTrace().length);
                if (stackDepths.size() == 1) {
                    send(queueUrl, "second");
                }
                return stackDepths.size() == 1;
            }
        };
        // start returns only after the polls end, since the size check right after it does not
        // wait.
        new SqsClient(app, "sqs-client", listener, 0).start();
        assertEquals(2, stackDepths.size());
        assertEquals(stackDepths.get(0), stackDepths.get(1));
        assertTrue(shutdowns.tryAcquire(10, TimeUnit.SECONDS));

        // SQS refuses a wait over 20 s, which the constructor passes on.
        new SqsClient(app, "sqs-client", listener, 25).start();
        assertEquals(1, errors[0]);
        assertTrue(shutdowns.tryAcquire(10, TimeUnit.SECONDS));

        // The spaces make the queue name invalid, yet the client must still shut down.
        new SqsClient(app, "no spaces allowed", listener, 0).start();
        assertTrue(shutdowns.tryAcquire(10, TimeUnit.SECONDS));
    }

    @Test
    public void isTimeInRangeIncludesStartExcludesEndAndWrapsMidnight() throws Exception {
        // The start time counts as inside and the end as outside; a start after the end wraps past
        // midnight, so 01:00 lies in 22:00 to 02:00. A time without seconds throws
        // IllegalArgumentException.
        assertTrue(SQSMessageService.isTimeInRange("11:30:00", "14:30:00", "11:30:00"));
        assertFalse(SQSMessageService.isTimeInRange("11:30:00", "14:30:00", "14:30:00"));
        assertTrue(SQSMessageService.isTimeInRange("22:00:00", "02:00:00", "01:00:00"));
        assertThrows(IllegalArgumentException.class, () -> SQSMessageService.isTimeInRange("11:30", "14:30:00", "12:00:00"));
    }
}
