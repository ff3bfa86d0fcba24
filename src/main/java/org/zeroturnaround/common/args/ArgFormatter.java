package org.zeroturnaround.common.args;

/**
 * Formats a path for the command line.
 */
interface ArgFormatter {

  /** Quotes a path that holds a space, the way ArgsParser.unquote reads it back. */
  ArgFormatter PLAIN = path -> path.contains(" ") ? "\"" + path + "\"" : path;

  /**
   * Returns the path as it should appear on a command line.
   */
  String formatPath(String path);
}
