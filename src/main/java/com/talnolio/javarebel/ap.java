package com.talnolio.javarebel;

import java.util.Calendar;

final class ap {

  /**
   * Milliseconds since the epoch, in the default time zone; null stays null.
   */
  static Calendar a(Number millis) {
    if (millis == null) {
      return null;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis.longValue());
    return calendar;
  }
}
