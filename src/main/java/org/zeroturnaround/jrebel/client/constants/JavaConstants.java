package org.zeroturnaround.jrebel.client.constants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public interface JavaConstants {

  /**
   * Seven-bit charset; bytes above 127 decode as replacement characters.
   */
  Charset US_ASCII = StandardCharsets.US_ASCII;
}
