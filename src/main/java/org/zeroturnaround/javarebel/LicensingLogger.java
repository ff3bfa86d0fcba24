package org.zeroturnaround.javarebel;

/**
 * The log of the licensing code.
 */
public interface LicensingLogger {

  void error(String format, Object... param);

  void error(String msg, Throwable t);

  void error(Throwable t);

  void warn(String format, Object... param);

  void warn(String msg, Throwable t);

  void info(String format, Object... param);

  void info(String msg, Throwable t);

  void debug(String format, Object... param);

  void debug(String msg, Throwable t);

  void trace(String format, Object... param);

  void trace(String msg, Throwable t);

  void errorEcho(String format, Object... param);

  void errorEcho(String msg, Throwable t);

  void errorEcho(Throwable t);

  void warnEcho(String format, Object... param);

  void warnEcho(String msg, Throwable t);

  void infoEcho(String format, Object... param);

  void infoEcho(String msg, Throwable t);

  interface Factory {
    /**
     * LicensingLoggerFactory.getInstance passes the logger name in as the prefix.
     */
    LicensingLogger prefix(String prefix);
  }
}
