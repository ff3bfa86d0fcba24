package org.zeroturnaround.jrebel.client.util;

import java.util.function.Supplier;

/**
 * Keeps a computed value for a time; a computation that fails gives the default value.
 */
public class CachedValueKeeper<T> {

  private final long ttlMillis;
  private final T defaultValue;
  private final Supplier<T> supplier;
  private T value;
  private long computedAt;
  private boolean computed;

  public CachedValueKeeper(long ttlMillis, T defaultValue, Supplier<T> supplier) {
    this.ttlMillis = ttlMillis;
    this.defaultValue = defaultValue;
    this.supplier = supplier;
  }

  public synchronized T get() {
    long now = System.currentTimeMillis();
    // An age equal to ttlMillis recomputes. With ttl 1000, computed at 5000: at 5999 the kept
    // value, at 6000 a new one.
    if (!computed || now - computedAt >= ttlMillis) {
      try {
        value = supplier.get();
      } catch (RuntimeException e) {
        // The default is then kept for a full ttl, as if computed.
        value = defaultValue;
      }
      computedAt = now;
      computed = true;
    }
    return value;
  }

  public synchronized void reset() {
    // The next get recomputes; the old value stays until then.
    computed = false;
  }
}
