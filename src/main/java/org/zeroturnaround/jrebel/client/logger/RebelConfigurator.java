package org.zeroturnaround.jrebel.client.logger;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;

import org.slf4j.LoggerFactory;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Sets up the main log once: a file appender on the log file in the home folder, at the
 * configured level.
 */
public class RebelConfigurator {

  private static LoggerContext context;

  static synchronized LoggerContext getContext() {
    if (context == null) {
      // The cast holds only when logback is the slf4j binding.
      LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
      // Drops the configuration logback loaded on its own, so only this appender and level apply.
      loggerContext.reset();
      FileAppender<ILoggingEvent> appender = new FileAppender<>();
      appender.setContext(loggerContext);
      appender.setFile(new File(JRebelConfiguration.getUserHomeDir(), Log.getIdeLogFileName()).getAbsolutePath());
      // createEncoder hands back a started encoder, so the appender can start with it.
      appender.setEncoder(createEncoder(loggerContext));
      appender.start();
      Logger root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
      root.setLevel(JRebelConfiguration.getDefault().logLevel().getValue());
      root.addAppender(appender);
      // Set last, so a failure above leaves context null and the next call tries again.
      context = loggerContext;
    }
    return context;
  }

  public static PatternLayoutEncoder createEncoder(LoggerContext context) {
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setContext(context);
    // Level padded to five characters; logger names shortened to about 36 characters.
    encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{36} - %msg%n");
    encoder.start();
    return encoder;
  }
}
