/*
 * Shared helpers for notification handlers. They match a NotificationMessage against a known IDE
 * notification type, show it as a one-time core-area popup, and write it to the console log. Every
 * popup goes through the five-argument showNotification, which the shorter overloads call with
 * default arguments.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationCondition;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public abstract class AbstractHandler implements NotificationHandler {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(AbstractHandler.class);

  private static final int MAX_CHARS_IN_TEXT = 70;

  /**
   * Matches on the type name only. Because it calls type.name.equals, a null message type gives
   * false instead of throwing.
   */
  boolean isSameType(IDENotifications.IDENotificationType type, NotificationMessage message) {
    return type.name.equals(message.getType());
  }

  boolean isSameTypeAndSubtype(IDENotifications.IDENotificationType type, NotificationMessage message) {
    if (!isSameType(type, message)) {
      return false;
    }

    // StringUtils.equals is null-safe, so a type with no subtype matches a message with no
    // subtype.
    return StringUtils.equals(type.subtype, message.getSubType());
  }

  void showNotification(@NotNull NotificationMessage ideMessage, String serverId) {
    // Only the title goes through ellipsify, with a limit of 70. The body text is passed on
    // unchanged.
    final String fixedTitle = IdeStringUtils.ellipsify(ideMessage.getTitle(), MAX_CHARS_IN_TEXT);
    final HtmlMessageProducer producer = new HtmlMessageProducer(fixedTitle, ideMessage.getMessage());

    showNotification(ideMessage.getLevel(), producer, null, serverId);
  }

  void showNotification(Level level, MessageProducer producer, NotificationType type, String serverId) {
    // The condition ignores both arguments and returns true, so it never holds this notification
    // back.
    showNotification(level, producer, type, serverId, (source, notification) -> true);
  }

  void showNotification(Level level, MessageProducer producer, NotificationType type, String serverId, @NotNull UserNotificationCondition condition) {
    // The server id is attached under the notificationServerId property. The type may be null, as
    // the message-based overload passes.
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.CORE, level)
        .setMessage(producer)
        .immediate()
        .setType(type)
        .addProperty("notificationServerId", serverId)
        .setCondition(condition)
        .send();
  }

  void logToConsole(@NotNull NotificationMessage ideMessage) {
    String message = ideMessage.getMessage();
    if (message != null) {
      // keep the logged message on a single line
      message = message.replaceAll("\\n+", " ");
    }

    // A null level makes this switch throw NullPointerException. OFF logs nothing, and any level
    // not named here is logged at debug.
    switch (ideMessage.getLevel()) {
    case OFF:
      break;
    case ERROR:
      consoleLog.error("{}: {}", ideMessage.getTitle(), message);
      break;
    case WARNING:
      consoleLog.warn("{}: {}", ideMessage.getTitle(), message);
      break;
    case INFO:
      consoleLog.info("{}: {}", ideMessage.getTitle(), message);
      break;
    default:
      consoleLog.debug("{}: {}", ideMessage.getTitle(), message);
    }
  }
}
