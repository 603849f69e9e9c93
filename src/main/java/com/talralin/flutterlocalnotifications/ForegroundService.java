/*
 * Puts itself into the foreground with a notification built from the
 * ForegroundServiceStartParameter carried in its start intent. onStartCommand reads that parameter
 * and builds the notification through FlutterLocalNotificationsPlugin.createNotification, which
 * also makes the channel. It then calls startForeground with the details' id, adding the combined
 * type mask from API 29 on. Nothing is kept between starts, and the restart mode comes from the
 * caller.
 */
package com.talralin.flutterlocalnotifications;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;

public class ForegroundService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind, so the service can only be started.
    return null;
  }

  // Combines all requested foreground service types into a single bit mask.
  private static int combineTypes(ArrayList<Integer> types) {
    // The list must hold at least one element, because get(0) throws on an empty list. Example:
    // types 1 and 8 give the mask 9.
    int res = types.get(0);
    for (int i = 1; i < types.size(); i++) {
      res = res | types.get(i);
    }
    return res;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart after the process died passes no intent, so there is nothing to show.
    if (intent == null) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    // The start intent must carry the parameter as a serializable extra under this exact key,
    // which ForegroundServiceTest also uses.
    ForegroundServiceStartParameter parameter = (ForegroundServiceStartParameter) intent.getSerializableExtra("com.talralin.flutterlocalnotifications.ForegroundServiceStartParameter");
    Notification notification = FlutterLocalNotificationsPlugin.createNotification(this, parameter.notificationDetails);
    // The startForeground overload that takes a type mask exists only from API 29 (Q). Older
    // devices, or a null type list, use the call without types.
    if(parameter.foregroundServiceTypes != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The details' id is the id the foreground notification is posted under, so a later notify
      // with the same id replaces it.
      startForeground(parameter.notificationDetails.id, notification, combineTypes(parameter.foregroundServiceTypes));
    } else {
      startForeground(parameter.notificationDetails.id, notification);
    }
    // The restart mode is passed through unchanged from the start parameter.
    return parameter.startMode;
  }
}
