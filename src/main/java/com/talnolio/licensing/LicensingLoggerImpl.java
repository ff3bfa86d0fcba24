/*
 * Forwards every log call to two loggers with the same name: the licensing file logger from
 * LicensingLog first, then the general Log instance. The echo variants only delegate to the plain
 * level methods, so they write to both logs in the same way. Neither prefix method extends the
 * current name; each builds a fresh instance whose whole logger name is the given prefix.
 */
package com.talnolio.licensing;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.jrebel.client.logger.Log;

public class LicensingLoggerImpl implements LicensingLogger {

  /**
   * Writes to the licensing file set up in LicensingLog.
   */
  private Log licLog;
  /**
   * Writes wherever the general Log of that name is configured.
   */
  private Log ideLog;

  public LicensingLoggerImpl(String name) {
    licLog = LicensingLog.getInstance(name);
    ideLog = Log.getInstance(name);
  }

  @Override
  public void error(String format, Object... param) {
    licLog.error(format, param);
    ideLog.error(format, param);
  }

  @Override
  public void error(String msg, Throwable t) {
    licLog.error(msg, t);
    ideLog.error(msg, t);
  }

  @Override
  public void warn(String format, Object... param) {
    licLog.warn(format, param);
    ideLog.warn(format, param);
  }

  @Override
  public void warn(String msg, Throwable t) {
    licLog.warn(msg, t);
    ideLog.warn(msg, t);
  }

  @Override
  public void info(String format, Object... param) {
    licLog.info(format, param);
    ideLog.info(format, param);
  }

  @Override
  public void info(String msg, Throwable t) {
    licLog.info(msg, t);
    ideLog.info(msg, t);
  }

  @Override
  public void debug(String format, Object... param) {
    licLog.debug(format, param);
    ideLog.debug(format, param);
  }

  @Override
  public void debug(String msg, Throwable t) {
    licLog.debug(msg, t);
    ideLog.debug(msg, t);
  }

  @Override
  public void trace(String format, Object... param) {
    licLog.trace(format, param);
    ideLog.trace(format, param);
  }

  @Override
  public void trace(String msg, Throwable t) {
    licLog.trace(msg, t);
    ideLog.trace(msg, t);
  }

  @Override
  public void errorEcho(String format, Object... param) {
    // Has the same effect as error, so both logs get the message.
    error(format, param);
  }

  @Override
  public void errorEcho(String msg, Throwable t) {
    error(msg, t);
  }

  @Override
  public void warnEcho(String format, Object... param) {
    warn(format, param);
  }

  @Override
  public void warnEcho(String msg, Throwable t) {
    warn(msg, t);
  }

  @Override
  public void infoEcho(String format, Object... param) {
    info(format, param);
  }

  @Override
  public void infoEcho(String msg, Throwable t) {
    info(msg, t);
  }

  public LicensingLogger prefix(String prefix) {
    // The prefix replaces this logger's name rather than being prepended, so
    // prefix("a").prefix("b") logs under "b".
    return new LicensingLoggerImpl(prefix);
  }

  @Override public void errorEcho(Throwable t) {
    error(t);
  }

  @Override public void error(Throwable t) {
    // The fixed text "Got exception" stands in for a message, and the throwable goes to both logs.
    error("Got exception", t);
  }

  /**
   * Gives the LicensingLogger.Factory contract a way to create loggers without an existing
   * instance; the result matches the instance method prefix.
   */
  public static class FactoryImpl implements LicensingLogger.Factory {

    @Override public LicensingLogger prefix(String prefix) {
      return new LicensingLoggerImpl(prefix);
    }
  }
}
