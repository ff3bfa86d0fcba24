package org.zeroturnaround.common.util;

public interface Clock {

  /**
   * Epoch milliseconds, as SystemClock takes them from System.currentTimeMillis.
   */
  long currentTimeMillis();
}
