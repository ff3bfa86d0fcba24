package org.zeroturnaround.javarebel;

import com.talnolio.licensing.LicensingLoggerImpl;

public class LicensingLoggerFactory {

  /**
   * One factory for the whole class, created when the class loads.
   */
  private static final LicensingLogger.Factory factory = new LicensingLoggerImpl.FactoryImpl();

  public static LicensingLogger getInstance(String name) {
    return factory.prefix(name);
  }
}
