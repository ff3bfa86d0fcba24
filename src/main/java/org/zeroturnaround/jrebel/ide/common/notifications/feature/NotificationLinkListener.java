package org.zeroturnaround.jrebel.ide.common.notifications.feature;

/**
 * Runs when the link it was registered for is clicked in a notification.
 */
public interface NotificationLinkListener {

  /**
   * Looked up by exact href through getLinkClickListener; a link with no registered listener gives
   * null.
   */
  void onClick();

  /**
   * A listener whose click leaves the notification open.
   */
  interface DoNotCloseOnClick extends NotificationLinkListener {
  }
}
