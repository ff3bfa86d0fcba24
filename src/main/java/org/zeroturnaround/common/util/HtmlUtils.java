package org.zeroturnaround.common.util;

import org.apache.commons.lang3.StringUtils;

public class HtmlUtils {

  /**
   * Arguments go in as they are, with no escaping.
   */
  public static String html(String body) {
    return "<html>" + body + "</html>";
  }

  public static String fat(String text) {
    return "<b>" + text + "</b>";
  }

  public static String link(String href, String text) {
    return "<a href=\"" + href + "\">" + text + "</a>";
  }

  /**
   * Count 3 gives three non-breaking spaces; 0 or less gives an empty string.
   */
  public static String whiteSpace(int count) {
    return StringUtils.repeat("&nbsp;", count);
  }
}
