/*
 * Handles reload-problem notifications. Only the first one this handler instance receives pops up,
 * while every one is written to the console log.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

public class ReloadProblemHandler extends AbstractHandler {

  private final AtomicBoolean hasShownFirstReloadWarningNotification = new AtomicBoolean(false);

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    if (isSameType(IDENotifications.IDENotificationType.RELOAD, message)) {
      // compareAndSet lets exactly one call win even when messages arrive concurrently. Later
      // calls still log and return true.
      if (hasShownFirstReloadWarningNotification.compareAndSet(false, true)) {
        showNotification(message, serverId);
      }

      logToConsole(message);

      return true;
    }

    return false;
  }
}
