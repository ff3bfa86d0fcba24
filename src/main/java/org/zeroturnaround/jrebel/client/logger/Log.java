package org.zeroturnaround.jrebel.client.logger;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/**
 * A logger of the main log; with echo on, each message is also printed to standard output.
 */
public class Log implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Logger logger;
  private final boolean echo;

  protected Log(Logger logger, boolean echo) {
    this.logger = logger;
    this.echo = echo;
  }

  public static Log getInstance(String name) {
    return new Log(RebelConfigurator.getContext().getLogger(name), false);
  }

  public static Log getInstance(Class<?> clazz) {
    return getInstance(clazz.getName());
  }

  /**
   * RebelConfigurator writes the log under this name in the home folder.
   */
  public static String getIdeLogFileName() {
    return "jrebel.log";
  }

  public static String getIdeBackupLogFilePrefix() {
    return "jrebel";
  }

  public void trace(String format, Object... args) {
    // The echo ignores the level: a message the logger drops is still printed.
    logger.trace(format, args);
    echo(format, args);
  }

  public void trace(String msg, Throwable t) {
    logger.trace(msg, t);
    // The throwable ends up as the format's only argument with no placeholder, so only msg is
    // printed, without its stack trace.
    echo(msg, t);
  }

  public void debug(String format, Object... args) {
    logger.debug(format, args);
    echo(format, args);
  }

  public void debug(String msg, Throwable t) {
    logger.debug(msg, t);
    echo(msg, t);
  }

  public void info(String format, Object... args) {
    logger.info(format, args);
    echo(format, args);
  }

  public void info(String msg, Throwable t) {
    logger.info(msg, t);
    echo(msg, t);
  }

  public void warn(String format, Object... args) {
    logger.warn(format, args);
    echo(format, args);
  }

  public void warn(String msg, Throwable t) {
    logger.warn(msg, t);
    echo(msg, t);
  }

  public void warn(Throwable t) {
    // A null exception message becomes the text "null".
    warn(String.valueOf(t.getMessage()), t);
  }

  public void error(String format, Object... args) {
    logger.error(format, args);
    echo(format, args);
  }

  public void error(String msg, Throwable t) {
    logger.error(msg, t);
    echo(msg, t);
  }

  private void echo(String format, Object... args) {
    if (echo) {
      // Fills "{}" placeholders; ("took {} ms", 5) prints "took 5 ms".
      System.out.println(MessageFormatter.arrayFormat(format, args).getMessage());
    }
  }
}
