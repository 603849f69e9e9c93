package com.talralin.flutterlocalnotifications;

import java.io.Serializable;
import java.util.ArrayList;

// The start parameter of the foreground service a_2.
public class b_2 implements Serializable {

  // The notification shown while in the foreground.
  public NotificationDetails n;

  // The start mode that onStartCommand returns.
  public int o;

  // The foreground service types, or null.
  public ArrayList<Integer> p;
}
