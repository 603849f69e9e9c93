/*
 * Turns a NotificationDetails into a Notification for ForegroundService, which passes the result
 * straight to startForeground.
 */
package com.talralin.flutterlocalnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class FlutterLocalNotificationsPlugin {

  // Builds the notification on the details' channel, creating the channel when it is missing.
  public static Notification createNotification(Context context, NotificationDetails details) {
    // Channels exist only from API 26 (O); on older devices no channel is made, and the builder
    // ignores the channel id it is given.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // An existing channel is left untouched, so a channel the user already adjusted keeps its
      // settings; a new channel is named after its id.
      if (manager.getNotificationChannel(details.channelId) == null) {
        manager.createNotificationChannel(new NotificationChannel(
            details.channelId, details.channelId, NotificationManager.IMPORTANCE_DEFAULT));
      }
    }
    // The small icon is the application's own icon, which ForegroundServiceTest expects to be
    // R.mipmap.icon.
    return new NotificationCompat.Builder(context, details.channelId)
        .setSmallIcon(context.getApplicationInfo().icon)
        .setContentTitle(details.title)
        .setContentText(details.body)
        .build();
  }
}
