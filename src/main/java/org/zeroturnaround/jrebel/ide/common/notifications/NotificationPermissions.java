package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The notification types the user turned off with their "Don't show this again" link, kept in
 * the preferences.
 */
public class NotificationPermissions {

  /**
   * Each blocked type is its own boolean preference, named by this prefix plus the constant's
   * name, so renaming a constant forgets its block.
   */
  private static final String PREF_BLOCKED_PREFIX = "ide.notifications.blocked.";

  /**
   * True when the link is the command of a notification type.
   */
  public static boolean isBlockCommand(String link) {
    return getTypeByCommand(link) != null;
  }

  /**
   * Blocks the type whose command the link is, from now on; any other link is ignored.
   */
  public static void blockNotificationByCommand(String link) {
    NotificationType type = getTypeByCommand(link);
    if (type != null) {
      PreferencesWrapper.getInstance().getBooleanPref(PREF_BLOCKED_PREFIX + type.name(), false).setValue(true);
    }
  }

  public static boolean isBlocked(NotificationType type) {
    return PreferencesWrapper.getInstance().getBooleanPref(PREF_BLOCKED_PREFIX + type.name(), false).getValue();
  }

  /**
   * Gives null when no type has this command; a null link gives null too, since the comparison
   * runs on type.command.
   */
  private static NotificationType getTypeByCommand(String link) {
    for (NotificationType type : NotificationType.values()) {
      if (type.command.equals(link)) {
        return type;
      }
    }
    return null;
  }
}
