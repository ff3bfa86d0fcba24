package org.zeroturnaround.common.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class MetricsUtil {

  /**
   * UTC, so one instant gives the same day on every machine.
   */
  private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);

  /** The UTC day of the time, as the metrics service reads dates. */
  public static String toMixPanelShortDateFormat(long millis) {
    // Example: 0 gives "1970-01-01".
    return SHORT_DATE.format(Instant.ofEpochMilli(millis));
  }
}
