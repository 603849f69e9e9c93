/*
 * Polls a queue named for the store and the device in the background and turns each new message
 * into a notification that opens MainActivity. Each run of onHandleWork first replaces the wake-up
 * alarm. It then picks a repeat delay and a long-poll wait from the foreground state, the charging
 * state and the time of day, and starts an SqsClient whose receive loop blocks this work thread.
 * An empty batch ends the loop; the client shuts down, onClientShutdown clears it and stops the
 * service, and onDestroy schedules the next start. Message ids are kept in the message-ids
 * preferences, so a message that has been shown is skipped when it is received again.
 */
package com.galrilix.storeapp;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.amazonaws.services.sqs.model.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import util.DeviceUtils;
import util.StoreInfo;

public class SQSMessageService extends JobIntentService implements SqsClient.SqsClientListener {

    private static final String TAG = "SQSMessageService";

    /**
     * Non-null only while a client exists; onClientShutdown sets it back to null, so the next run
     * builds a new one.
     */
    private SqsClient sqsClient;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        // Job id 1000 must stay the same for every enqueue of this service.
        JobIntentService.enqueueWork(context, SQSMessageService.class, 1000, work);
    }

    private boolean isMessageProcessed(String messageId) {
        SharedPreferences sp = getSharedPreferences("message-ids", MODE_PRIVATE);
        // Only whether the key is present matters; markMessageProcessed stores an empty string as
        // the value.
        return sp.contains(messageId);
    }

    public static boolean isDevicePluggedIn(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only returns the last sticky battery broadcast and registers
        // nothing.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

        // How are we charging?
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isUSBCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
        boolean isACCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;

        // True when the status is charging or the plug is USB or AC; for example, a wireless plug
        // counts only while the status reads charging.
        return isUSBCharge || isACCharge || isCharging;
    }

    private boolean isWithinServiceWindow() {
        // Hour and minute come from the current time in the default time zone; the Locale sets
        // calendar conventions, not the zone.
        Calendar calendar = Calendar.getInstance(Locale.TAIWAN);
        calendar.setTime(new Date());
        // 0~23
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // 0~59
        int minute = calendar.get(Calendar.MINUTE);
        // Seconds are always 00, so minute is the finest resolution. Locale.US keeps the digits
        // Latin whatever the device's language.
        String now = String.format(Locale.US, "%02d",hour) + ":" + String.format(Locale.US, "%02d",minute) + ":00";
        String startTime;
        String endTime;

        // Hours 11 to 15 use the 11:30 to 14:30 window, and any other hour uses 17:30 to 23:30.
        // For example, 12:00 gives true; 15:10 uses the first window and gives false; 10:45 uses
        // the second window and gives false.
        if (hour > 10 && hour <= 15) {
            startTime = "11:30:00";
            endTime = "14:30:00";
        } else {
            startTime = "17:30:00";
            endTime = "23:30:00";
        }
        try {
            return isTimeInRange(startTime, endTime, now);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure counts as outside the window.
        return false;
    }

    /**
     * Tells whether currentTime lies in the range from startTime inclusive to endTime exclusive,
     * all in HH:MM:SS 24-hour form; any other form throws IllegalArgumentException. Because the
     * pattern forces two digits in every field, string order matches time order, which the
     * comparisons below rely on.
     */
    public static boolean isTimeInRange(String startTime, String endTime, String currentTime)
            throws ParseException {
        // 24小時制的時間正規表達式
        final String time24HoursPattern = "^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$";

        // The strings should be in HH:MM:SS 24H format
        if (!startTime.matches(time24HoursPattern) || !endTime.matches(time24HoursPattern)
                || !currentTime.matches(time24HoursPattern)) {
            throw new IllegalArgumentException(
                    "Not a valid time, expecting HH:MM:SS format");
        }

        // Parsing only a time of day puts all three values on the same base day, so only the range
        // over midnight below needs a day added.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        boolean timeInRange = false;
        Date startObj = sdf.parse(startTime);
        Calendar cStartObj = Calendar.getInstance();
        cStartObj.setTime(startObj);

        Date currentObj = sdf.parse(currentTime);
        Calendar cCurrentObj = Calendar.getInstance();
        cCurrentObj.setTime(currentObj);

        Date endObj = sdf.parse(endTime);
        Calendar cEndObj = Calendar.getInstance();
        cEndObj.setTime(endObj);

        // Example over midnight: start 22:00:00, end 02:00:00, current 01:00:00. End moves to the
        // next day, and because 01:00 sorts before 22:00, current moves as well, so 22:00 <=
        // 01:00(+1) < 02:00(+1) holds and the result is true; a current of 23:00:00 stays on the
        // first day and also passes.
        if (endTime.compareTo(startTime) < 0) {
            // endTime is smaller than startTime, check between 0:00 - endTime and startTime - 24: 00
            cEndObj.add(Calendar.DATE, 1);
            // Only a time after midnight belongs to the next day.
            if (currentTime.compareTo(startTime) < 0) {
                cCurrentObj.add(Calendar.DATE, 1);
            }
        }

        currentObj = cCurrentObj.getTime();
        // cStartObj <= currentTime < cEndObj
        if ((currentObj.after(cStartObj.getTime()) || currentObj.compareTo(cStartObj.getTime()) == 0)
                && currentObj.before(cEndObj.getTime())) {
            timeInRange = true;
        }
        return timeInRange;
    }

    private void scheduleNextStart(long delay, boolean ifDestroy) {
        // ifDestroy is used only in this log line.
        Log.w(TAG, "schedule service start next time " + delay + " from ondestroy " + ifDestroy);

        Intent sqsService = new Intent(this, SQSBroadcastReceiver.class);
        sqsService.setAction(SQSBroadcastReceiver.ACTION_CHECK_MESSAGE);
        // Request code 0 and the same action make this PendingIntent match the one
        // cancelScheduledStart builds, and FLAG_UPDATE_CURRENT reuses it, so a new schedule
        // replaces the pending alarm instead of adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, sqsService, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {

            long start = System.currentTimeMillis() + delay;

            // RTC_WAKEUP wakes the device at the wall-clock time; from Android 6,
            // setExactAndAllowWhileIdle also lets the alarm fire in Doze.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, start, alarmIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, alarmIntent);
            }
        }
    }

    private void markMessageProcessed(String messageId) {
        SharedPreferences sp = getSharedPreferences("message-ids", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(messageId, "");
        // apply writes to disk in the background, but the in-memory value is visible to
        // isMessageProcessed at once.
        editor.apply();
    }

    private void cancelScheduledStart() {
        // Must build the same intent and request code as scheduleNextStart, or cancel would not
        // match its alarm.
        Intent sqsService = new Intent(this, SQSBroadcastReceiver.class);
        sqsService.setAction(SQSBroadcastReceiver.ACTION_CHECK_MESSAGE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, sqsService, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
    }

    @Override
    public void onClientShutdown(SqsClient client) {
        Log.i(TAG, "SQS Client shutdown");
        // Runs on the client's shutdown thread; clearing the field lets a later onHandleWork
        // create a new client.
        sqsClient = null;
        try {
            stopSelf();
        } catch (Exception e) {
            Log.e(TAG, "shutdown service errror", e);
        }
    }

    @Override
    public boolean onReceiveError(SqsClient client, Exception e) {
        Log.e(TAG, "receive message error", e);
        // Returning false stops the client after any receive error, with no retry in this run.
        return false;
    }

    @Override
    public boolean onMessagesReceived(SqsClient client, List<Message> messages) {
        // An empty batch returns false, which stops the client; the next poll comes from the
        // scheduled alarm.
        if (messages == null || messages.size() <= 0) {
            Log.w(TAG, "got no messages...");
            return false;
        }

        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // From Android 8 a notification needs a channel; creating a channel that already
            // exists does not add a second one.
            NotificationChannel channel = new NotificationChannel(
                    "default",
                    "Default Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("this is default channel");
            manager.createNotificationChannel(channel);
        }
        for (Message message : messages) {
            String messageId = message.getMessageId();

            if (isMessageProcessed(messageId)) {
                continue;
            }
            // The id is marked before the body is handled, so a message whose body fails to parse
            // or lacks fields is also not handled again.
            markMessageProcessed(messageId);

            String messageBody = message.getBody();
            Log.v(TAG, "message " + messageBody);
            Bundle bundle = new Bundle();
            try {
                JSONObject jsonObject = new JSONObject(messageBody);
                // Copies each top-level JSON field into the Bundle by its runtime type; values of
                // other types, such as nested objects or arrays, are left out.
                for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    Object value = jsonObject.get(key);
                    try {
                        if ("push_id".equals(key)) {
                            // push_id arrives as a string but is stored as an int
                            bundle.putInt(key,Integer.parseInt((String) value));
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (value instanceof Integer) {
                        bundle.putInt(key, (Integer)value);

                    } else if (value instanceof Double) {
                        bundle.putDouble(key, (Double) value);

                    } else if (value instanceof Long) {
                        bundle.putLong(key, (Long) value);

                    } else if (value instanceof Float) {
                        bundle.putFloat(key, (Float) value);

                    } else if (value instanceof Boolean) {
                        bundle.putBoolean(key, (Boolean) value);

                    } else if (value instanceof String) {
                        bundle.putString(key, (String) value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String subject = bundle.getString("subject");
            String msg = bundle.getString("message");
            String action = bundle.getString("action");
            // getInt gives 0 when push_id is missing or not stored as an int, so such messages
            // share notification id 0 and replace each other.
            int pushId = bundle.getInt("push_id");

            // A message needs both a message text and an action; a missing subject only leaves the
            // title unset.
            if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(action)) {
                continue;
            }

            Intent notificationIntent = new Intent(this, MainActivity.class);
            // The action is what MainActivity.notifySqsIntent later checks and forwards to Dart.
            notificationIntent.setAction(action);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_ONE_SHOT lets the tap be used once; request code 0 is shared, but intents with
            // different actions still give distinct PendingIntents.
            PendingIntent intent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder noti;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                noti = new NotificationCompat.Builder(this, "default");
            } else {
                noti = new NotificationCompat.Builder(this);
                // Before Android 8 there are no channels, so importance is set through the
                // priority of each notification.
                noti.setPriority(Notification.PRIORITY_DEFAULT);
            }

            noti.setContentTitle(subject)
                    .setContentText(msg)
                    .setSmallIcon(R.mipmap.icon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon))
                    .setContentIntent(intent)
                    .setAutoCancel(true)
            ;

            manager.notify(pushId, noti.build());
        }
        // Always true here because the list was checked as non-empty above, so each non-empty
        // batch keeps the loop going.
        return messages.size() > 0;
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Cancelling first leaves the alarm set just below as the only pending start.
        cancelScheduledStart();
        boolean isAppInForeground = isAppInForeground();
        long defaultRepeat = 30 * 1000;
        // Repeat delay: 30 s in the foreground, otherwise 180 s inside the service window and 300
        // s outside it; charging overrides this to 30 s. For example, in the background without
        // power, 20:00 gives 180 s and 16:00 gives 300 s.
        long repeat = isAppInForeground ? defaultRepeat :
                (isWithinServiceWindow() ? 180 * 1000 : 300 * 1000);
        // Long-poll wait in seconds: 10 in the foreground or while charging, otherwise 0, which
        // makes each receive return at once.
        int pollingInterval = isAppInForeground() ? 10 : 0;
        boolean isDeviceCharging = isDevicePluggedIn(this);
        Log.w(TAG, "is device plugging AC? " + isDeviceCharging);
        // default repeat time 30 seconds
        repeat = isDeviceCharging ? defaultRepeat : repeat;
        pollingInterval = isDeviceCharging ? 10 : pollingInterval;
        // The next start is scheduled before polling begins, so it is already pending if this run
        // ends early.
        scheduleNextStart(repeat, false);

        if (sqsClient == null) {
            String id = DeviceUtils.getDeviceId(this);
            if (!TextUtils.isEmpty(id) && id.contains(":")) {
                // SQS queue names allow only letters, digits, hyphens and underscores, so colons
                // are removed; the name becomes store-system-<storeId>-<id>.
                id = id.replaceAll(":", "");
            }
            String storeId = StoreInfo.getInstance().getStoreId(this);
            // Without a store id no client is created, and only the scheduled alarm leads to a
            // later run.
            if (!TextUtils.isEmpty(storeId)) {
                sqsClient = new SqsClient(this, "store-system-" + storeId + "-" + id, this, pollingInterval);
                // start blocks this work thread in the receive loop until the client stops.
                sqsClient.start();
            }
        } else {
            // An existing client keeps running and uses the new wait on its next receive;
            // setPollingInterval clamps the value to 0..20.
            sqsClient.setPollingInterval(pollingInterval);
        }
    }

    public boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the top task. From API 21, getRunningTasks reports only the caller's own
        // tasks, so the list is empty while the app has none.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return false;
        }
        ComponentName componentInfo = tasks.get(0).topActivity;
        String packageName = componentInfo.getPackageName();
        boolean isForeground = "com.galrilix.storeapp".equals(packageName);
        Log.d(TAG, "current foreground package name: " + packageName + ", is foreground: " + isForeground);
        return isForeground;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "service onDestroy");
        super.onDestroy();
        if (sqsClient != null) {
            // Stopping sets the client's stop flag; its shutdown thread later calls
            // onClientShutdown.
            sqsClient.stop();
        }
        // The same choice as in onHandleWork, but with 20 s for the foreground and charging cases;
        // for example, in the background without power, 12:00 gives 180 s.
        long repeat = isAppInForeground() ? 20 * 1000 :
                (isWithinServiceWindow() ? 180 * 1000 : 300 * 1000);
        boolean isDeviceCharging = isDevicePluggedIn(this);
        Log.w(TAG, "is device plugging AC? " + isDeviceCharging);
        // default repeat time 20 seconds
        repeat = isDeviceCharging ? 20 * 1000 : repeat;
        // Every destroy schedules a start and replaces the alarm set in onHandleWork, so polling
        // keeps restarting.
        scheduleNextStart(repeat, true);
    }
}
