package org.zeroturnaround.javarebel.reporting.stats;

/**
 * An application server that JRebel was used with.
 */
public class UsedContainer {

  public final String name;
  public final String version;

  /**
   * Either field may be null when missing from the stored JSON.
   */
  public UsedContainer(String name, String version) {
    this.name = name;
    this.version = version;
  }
}
