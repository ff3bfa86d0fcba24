package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Notifications the user may turn off; the command is the href of the type's "Don't show this
 * again" link, which NotificationPermissions turns into a block.
 */
public enum NotificationType {
  LS_LICENSE_ABOUT_TO_EXPIRE("#blockLsLicenseAboutToExpire"),
  OFFLINE_LEASE_LS_ONLINE("#blockOfflineLeaseLsOnline"),
  OFFLINE_LEASE_LS_OFFLINE("#blockOfflineLeaseLsOffline");

  /**
   * Compared exactly with a clicked href, leading # included, so it has to match the link in the
   * body.
   */
  public final String command;

  NotificationType(String command) {
    this.command = command;
  }
}
