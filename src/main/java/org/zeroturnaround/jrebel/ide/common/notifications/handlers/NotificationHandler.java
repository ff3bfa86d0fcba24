package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

/**
 * Takes an agent's message; true means it was handled and no later handler sees it.
 */
public interface NotificationHandler {

  /**
   * serverId is the one the RequestHandler was built with, the same for every message.
   */
  boolean handle(NotificationMessage message, String serverId);
}
