package org.zeroturnaround.jrebel.client.feature.external;

/**
 * What a rebel.xml generation event reports.
 */
public enum RebelXmlAction {
  /** Modules were switched to external (build tool) generation. */
  CONVERT_TO_EXTERNAL,
  /** Modules were switched back to IDE generation. */
  CONVERT_TO_IDE,
  /** The weekly status. */
  STATUS
}
