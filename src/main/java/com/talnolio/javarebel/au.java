package com.talnolio.javarebel;

final class au {

  /** Sleeps for the given milliseconds; an interrupt ends the sleep and stays set on the thread. */
  static void a(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it.
      Thread.currentThread().interrupt();
    }
  }
}
