package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Severity of a notification; OFF means it is not displayed.
 */
public enum Level {
  INFO,
  WARNING,
  ERROR,
  OFF
}
