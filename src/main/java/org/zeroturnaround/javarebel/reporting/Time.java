package org.zeroturnaround.javarebel.reporting;

import java.util.Calendar;

public class Time {

  /** A fresh calendar set to now, in the default time zone. */
  public static Calendar calendar() {
    // Each call returns a new instance, so callers may change it.
    return Calendar.getInstance();
  }
}
