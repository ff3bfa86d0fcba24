package org.zeroturnaround.common.args.parser;

public class ArgsParser {

  /** Removes one pair of surrounding double quotes. */
  public static String unquote(String text) {
    // A lone quote has length 1, so it is returned unchanged.
    if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
      return text.substring(1, text.length() - 1);
    }
    return text;
  }
}
