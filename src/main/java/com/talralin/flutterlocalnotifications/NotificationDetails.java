/*
 * Serializable so that it can travel inside a ForegroundServiceStartParameter intent extra.
 */
package com.talralin.flutterlocalnotifications;

import java.io.Serializable;

public class NotificationDetails implements Serializable {
  public int id;
  public String title;
  public String body;
  public String channelId;
}
