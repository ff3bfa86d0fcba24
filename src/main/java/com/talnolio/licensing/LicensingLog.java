/*
 * Sends licensing log messages to a file of their own through a private logback LoggerContext,
 * which the static initializer sets up once. init gives the root logger INFO level and a file
 * appender writing jrebel-licensing.log in the user home folder taken from JRebelConfiguration. If
 * any setup step throws, a no-op appender is attached instead, so creating loggers still works.
 * getInstance wraps a logger of the given name from whichever context the field holds at that
 * moment, so setTestContext affects only instances created after the swap.
 */
package com.talnolio.licensing;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.helpers.NOPAppender;

import java.io.File;

import org.slf4j.helpers.NOPMDCAdapter;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.logger.RebelConfigurator;

public final class LicensingLog extends Log {
  private static final long serialVersionUID = 1L;

  public static final String JREBEL_LICENSING_LOG_FILENAME = "jrebel-licensing.log";
  /**
   * Guards init against running twice; the static initializer is its only caller.
   */
  private static volatile boolean initialized = false;
  private static LoggerContext loggerContext = new LoggerContext();

  static {
    init();
  }

  private static void init() {
    if (initialized)
      return;
    loggerContext.setMDCAdapter(new NOPMDCAdapter());
    // Set before the appender setup, so a failed setup falls back to the no-op appender and is
    // never retried.
    initialized = true;
    Logger logger = loggerContext.getLogger("root");
    logger.setLevel(Level.INFO);
    try {
      PatternLayoutEncoder encoder = RebelConfigurator.createEncoder(loggerContext);
      FileAppender<ILoggingEvent> appender = new FileAppender<ILoggingEvent>();
      appender.setContext(loggerContext);
      String logFilePath = new File(JRebelConfiguration.getUserHomeDir(), JREBEL_LICENSING_LOG_FILENAME).getAbsolutePath();
      appender.setFile(logFilePath);
      appender.setEncoder(encoder);
      appender.start();
      logger.addAppender(appender);
    } catch (Throwable t) { // We don't want to fail anything for now...
      NOPAppender<ILoggingEvent> appender = new NOPAppender<ILoggingEvent>();
      appender.start();
      logger.addAppender(appender);
    }
  }

  public static LicensingLog getInstance(String name) {
    return new LicensingLog(name);
  }

  private LicensingLog(String name) {
    super(loggerContext.getLogger(name), false);
  }

  public static LoggerContext setTestContext(LoggerContext context) {
    // Returns the replaced context so a caller can restore it later.
    LoggerContext old = loggerContext;
    loggerContext = context;
    return old;
  }

}
