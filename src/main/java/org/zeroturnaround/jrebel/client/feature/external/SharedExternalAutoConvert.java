package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sorts modules for switching rebel.xml generation to the build tool (autoconvert). Each filter
 * returns a sub-list of its argument, in its order.
 */
public class SharedExternalAutoConvert {

  /**
   * One day in milliseconds; a module checked after now minus this is dropped.
   */
  private static final long RECENT_CHECK_MS = TimeUnit.DAYS.toMillis(1);

  /** Modules whose rebel.xml the IDE generates: no build tool saved. */
  public static List<IdeModule> filterToIdeGenerationModules(List<IdeModule> modules) {
    List<IdeModule> result = new ArrayList<>();
    for (IdeModule module : modules) {
      if (module.getSavedRebelXmlBuildTool() == null) result.add(module);
    }
    return result;
  }

  /** All of them, unless autoconvert is disabled for the whole IDE. */
  public static List<IdeModule> filterToAutoconvertEnabledModules(List<IdeModule> modules) {
    // The empty list is immutable, unlike the copy below, so callers must not add to it.
    if (IdeInstance.getInstance().isExternalAutoconvertDisabled()) {
      return Collections.emptyList();
    }
    // A copy, so the caller can change the result without touching the argument.
    return new ArrayList<>(modules);
  }

  /** Drops the modules checked for autoconvert within the last day: the rest is not processed yet. */
  public static List<IdeModule> filterRecentlyCheckedModules(List<IdeModule> modules) {
    // Example: now 100,000,000 ms gives since 13,600,000, as a day is 86,400,000 ms.
    long since = System.currentTimeMillis() - RECENT_CHECK_MS;
    List<IdeModule> result = new ArrayList<>();
    for (IdeModule module : modules) {
      // Strict comparison: a check exactly one day ago counts as old and the module is kept.
      if (module.getLastAutoconvertCheckTime() < since) result.add(module);
    }
    return result;
  }
}
