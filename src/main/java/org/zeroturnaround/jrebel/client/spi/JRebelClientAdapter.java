package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The IDE plugin's adapter: the plugin installs its own subclass before it uses the library.
 */
public abstract class JRebelClientAdapter {

  /**
   * Volatile, so an adapter set on one thread is seen by the others.
   */
  private static volatile JRebelClientAdapter instance;

  public static JRebelClientAdapter getInstance() {
    // Null until setInstance is called.
    return instance;
  }

  public static void setInstance(JRebelClientAdapter adapter) {
    instance = adapter;
  }

  public Log getLogger(Class<?> clazz) {
    return Log.getInstance(clazz);
  }

  public abstract JRebelClientSettings getClientSettings();

  public abstract boolean isSetupGuideOpened();
}
