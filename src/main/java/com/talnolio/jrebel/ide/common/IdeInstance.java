package com.talnolio.jrebel.ide.common;

import java.util.List;

/**
 * The host IDE's module model; the plugin installs its implementation with {@link #setInstance}.
 */
public abstract class IdeInstance {

  /**
   * Null until the plugin calls setInstance; volatile so other threads see the installed instance.
   */
  private static volatile IdeInstance instance;

  public static IdeInstance getInstance() {
    return instance;
  }

  public static void setInstance(IdeInstance ideInstance) {
    instance = ideInstance;
  }

  public abstract List<? extends IdeModule> getModules();

  /** True when the user turned off switching modules to external rebel.xml generation. */
  public abstract boolean isExternalAutoconvertDisabled();
}
