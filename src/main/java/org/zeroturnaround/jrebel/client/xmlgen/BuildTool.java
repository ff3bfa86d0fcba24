package org.zeroturnaround.jrebel.client.xmlgen;

/**
 * A build tool that can generate rebel.xml.
 */
public enum BuildTool {
  GRADLE,
  MAVEN
}
