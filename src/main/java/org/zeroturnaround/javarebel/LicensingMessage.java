package org.zeroturnaround.javarebel;

import java.io.Serializable;
import java.net.URI;

/**
 * A licensing text shown to the user, with an optional call to action and web link.
 */
public class LicensingMessage implements Serializable {
  /**
   * Changing this stops older serialized instances from being read back.
   */
  private static final long serialVersionUID = 1L;

  private final String text;
  private final String callToAction;
  private final WebLink webLink;

  public LicensingMessage(String text) {
    this(text, null, null);
  }

  public LicensingMessage(String text, String callToAction, WebLink webLink) {
    this.text = text;
    this.callToAction = callToAction;
    this.webLink = webLink;
  }

  public String getText() {
    return text;
  }

  /**
   * Same as getText; no separate description is kept.
   */
  public String getDescription() {
    return text;
  }

  public String getCallToAction() {
    return callToAction;
  }

  public WebLink getWebLink() {
    return webLink;
  }

  /**
   * Null, empty or whitespace-only text counts as blank.
   */
  public boolean isBlank() {
    return text == null || text.isBlank();
  }

  @Override
  public String toString() {
    // Only the text; the call to action and link are left out.
    return text;
  }

  public static class WebLink implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String description;
    private final URI link;

    public WebLink(String description, URI link) {
      this.description = description;
      this.link = link;
    }

    public String getDescription() {
      return description;
    }

    public URI getLink() {
      return link;
    }

    public String getHtml() {
      // Link and description are placed into the markup without escaping.
      return "<a href=\"" + link + "\">" + description + "</a>";
    }
  }
}
