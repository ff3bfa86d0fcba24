package org.zeroturnaround.common.util;

import org.apache.commons.lang3.StringUtils;

public class IdeStringUtils {

  /** Shortens a text longer than maxChars to maxChars, ending in "...". */
  public static String ellipsify(String text, int maxChars) {
    // Example: "abcdefgh" with 6 gives "abc..."; null stays null.
    return StringUtils.abbreviate(text, maxChars);
  }
}
