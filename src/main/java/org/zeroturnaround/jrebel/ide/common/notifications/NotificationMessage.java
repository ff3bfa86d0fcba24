package org.zeroturnaround.jrebel.ide.common.notifications;

import org.json.JSONObject;
import org.zeroturnaround.javarebel.IDENotifications;

/**
 * A message the agent sends to the IDE: its type and subtype are those of
 * IDENotifications.IDENotificationType, its level one of the IDENotificationLevel names.
 */
public class NotificationMessage {

  private final String type;
  private final String subType;
  private final Level level;
  private final String title;
  private final String message;

  private NotificationMessage(String type, String subType, Level level, String title, String message) {
    this.type = type;
    this.subType = subType;
    this.level = level;
    this.title = title;
    this.message = message;
  }

  /**
   * Reads the agent's JSON (type, subtype, level, title, message); only the level is required.
   *
   * @throws org.json.JSONException when the text is not a JSON object or has no level
   * @throws IllegalArgumentException when the level is not a level name
   */
  public static NotificationMessage fromJson(String json) {
    JSONObject object = new JSONObject(json);
    // optString with a null default gives null for a missing key.
    return new NotificationMessage(
        object.optString("type", null),
        object.optString("subtype", null),
        toLevel(object.getString("level")),
        object.optString("title", null),
        object.optString("message", null));
  }

  /**
   * The agent's WARN (also sent for WARN_QUIET) is WARNING; INFO, ERROR and OFF keep their names.
   */
  private static Level toLevel(String name) {
    // The name WARNING also parses, through valueOf below.
    if (IDENotifications.IDENotificationLevel.WARN.name.equals(name)) {
      return Level.WARNING;
    }
    // Case-sensitive: "info" throws IllegalArgumentException.
    return Level.valueOf(name);
  }

  public String getType() {
    return type;
  }

  public String getSubType() {
    return subType;
  }

  public Level getLevel() {
    return level;
  }

  public String getTitle() {
    return title;
  }

  public String getMessage() {
    return message;
  }
}
