/*
 * Receives the check-message broadcast, which MainActivity and the alarm set by the polling
 * service both send, and starts SQSMessageService. From Android 8, where background service starts
 * are restricted, it enqueues the intent as job work; on older versions it starts the service
 * directly.
 */
package com.galrilix.storeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SQSBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SQSBroadcastReceiver";
    public static final String ACTION_CHECK_MESSAGE = "com.galrilix.store.CHECK_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "receive broadcast");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            SQSMessageService.enqueueWork(context, intent);
        } else {
            context.startService(new Intent(context, SQSMessageService.class));
        }
    }
}
