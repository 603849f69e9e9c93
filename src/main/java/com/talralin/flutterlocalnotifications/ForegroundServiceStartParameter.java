package com.talralin.flutterlocalnotifications;

import java.io.Serializable;
import java.util.ArrayList;

// The start parameter of ForegroundService.
public class ForegroundServiceStartParameter implements Serializable {

  // The notification shown while in the foreground.
  public NotificationDetails notificationDetails;

  // The start mode that onStartCommand returns.
  public int startMode;

  // The foreground service types, or null.
  public ArrayList<Integer> foregroundServiceTypes;
}
