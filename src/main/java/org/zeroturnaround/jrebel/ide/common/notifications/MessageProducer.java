package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * The text of a notification, as the host displays it.
 */
public interface MessageProducer {

  String getTitle();

  String getMessage();
}
