package com.talnolio.javarebel;

import java.util.Base64;

final class ao {

  /**
   * Standard Base64; malformed input throws IllegalArgumentException.
   */
  static byte[] a(String base64) {
    return Base64.getDecoder().decode(base64);
  }
}
