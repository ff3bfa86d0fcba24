package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * The part of the product a notification comes from.
 */
public enum Area {
  CORE,
  IDE,
  JREBEL,
  LICENSING
}
