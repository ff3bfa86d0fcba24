package com.talnolio.jrebel.ide.common;

import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * A module (project) of the host IDE. Lists of modules are compared with equals().
 */
public interface IdeModule {

  String getName();

  /**
   * Only whether JRebel is on for the module; who generates its rebel.xml is a separate setting.
   */
  boolean isJRebelEnabled();

  /** The build tool that generates the module's rebel.xml, or null when the IDE generates it. */
  BuildTool getSavedRebelXmlBuildTool();

  /** When the module was last checked for switching to external generation (epoch ms, 0 if never). */
  long getLastAutoconvertCheckTime();
}
