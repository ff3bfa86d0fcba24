package org.zeroturnaround.common.util;

public class SystemClock implements Clock {

  @Override
  public long currentTimeMillis() {
    // Wall-clock time, so it can jump when the system clock is set.
    return System.currentTimeMillis();
  }
}
