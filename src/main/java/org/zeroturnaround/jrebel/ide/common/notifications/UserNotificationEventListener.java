package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Hears the events of notifications: a notification's own state listeners, and the host's
 * listeners that display every shown notification.
 */
public interface UserNotificationEventListener {

  /**
   * Called on whichever thread shows the notification: the sender's for no delay, else the shared
   * scheduler's.
   */
  void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification);
}
