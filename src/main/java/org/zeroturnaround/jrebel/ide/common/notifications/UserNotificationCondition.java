package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Asked when a notification is about to be shown; false suppresses it.
 */
public interface UserNotificationCondition {

  /**
   * Asked at show time, after the blocked-type check, so a delayed notification is judged when it
   * appears.
   */
  boolean canShow(UserNotifications source, Notification notification);
}
