/*
 * Catch-all handler that pops up any message whose level is not OFF and whose text is not blank,
 * without checking the message type.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

public class TerminalNotificationHandler extends AbstractHandler {

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    if (shouldShowNotification(message)) {
      showNotification(message, serverId);
      return true;
    }

    return false;
  }

  private boolean shouldShowNotification(@NotNull NotificationMessage ideMessage) {
    // isBlank treats null, empty and whitespace-only text alike, so such messages return false.
    return ideMessage.getLevel() != Level.OFF && !StringUtils.isBlank(ideMessage.getMessage());
  }
}
