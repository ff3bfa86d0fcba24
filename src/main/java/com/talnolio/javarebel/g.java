package com.talnolio.javarebel;

/**
 * A License Server request that failed: no connection, an HTTP error, or an answer that could not
 * be read. A refusal by the server is a Licensing.ActivationException instead.
 */
final class g extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * LicensingImpl turns this into an ActivationException or only logs it.
   */
  g(String message) {
    super(message);
  }

  g(String message, Throwable cause) {
    super(message, cause);
  }
}
