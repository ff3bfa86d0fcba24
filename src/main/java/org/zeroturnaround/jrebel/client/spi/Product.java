package org.zeroturnaround.jrebel.client.spi;

/**
 * The IDE family the plugin runs in.
 */
public enum Product {
  INTELLIJ, ECLIPSE, VSCODE
}
