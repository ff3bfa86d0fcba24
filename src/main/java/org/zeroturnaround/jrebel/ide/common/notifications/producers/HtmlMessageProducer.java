package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;

/**
 * A title with an HTML body, which may hold links.
 */
public class HtmlMessageProducer implements MessageProducer {

  private final String title;
  /**
   * Returned unchanged by getMessage; any escaping is left to whoever builds the body.
   */
  private final String htmlBody;

  public HtmlMessageProducer(String title, String htmlBody) {
    this.title = title;
    this.htmlBody = htmlBody;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String getMessage() {
    return htmlBody;
  }
}
