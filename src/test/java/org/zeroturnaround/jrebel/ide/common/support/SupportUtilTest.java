package org.zeroturnaround.jrebel.ide.common.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import testsupport.TestHost;

class SupportUtilTest {
  static { TestHost.install(); }

  /**
   * The expected hex is fixed, so any change to the parts, their order or their separators breaks
   * this test.
   */
  @Test
  void signatureIsHmacSha1HexOfTheDocumentedString() {
    // HMAC-SHA1 of "Zt-Request-Id:req-1/Zt-Client-Id:intellij/{"a":1}" with key "secret"
    assertEquals("feed84b3a9c6b9cdfc713070836c7584fb241390",
        SupportUtil.calculateSignature("req-1", "{\"a\":1}", "intellij", "secret"));
  }
}
