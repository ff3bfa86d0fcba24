package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A notification, filled through its chained setters and handed over with send(). Without
 * immediate() or setDelayBeforeFirstShow it is shown with the next batch. It is not changed after
 * send(), and the hand-over to the showing thread makes its fields visible there.
 */
public class Notification {

  /**
   * Delay value of a notification that waits for the next batch.
   */
  static final long BATCHED = -1;

  private final UserNotifications owner;
  private final String id;
  private final Area area;
  private final Level level;
  /**
   * Plain collections: filled only before send(), on the building thread.
   */
  private final Map<String, String> properties = new HashMap<>();
  private final List<UserNotificationEventListener> stateListeners = new ArrayList<>();
  private MessageProducer message;
  private NotificationType type;
  private UserNotificationCondition condition;
  /**
   * BATCHED until immediate() or setDelayBeforeFirstShow changes it.
   */
  private long delay = BATCHED;

  Notification(UserNotifications owner, String id, Area area, Level level) {
    this.owner = owner;
    this.id = id;
    this.area = area;
    this.level = level;
  }

  public Notification setMessage(MessageProducer message) {
    this.message = message;
    return this;
  }

  /**
   * The type lets the user block it; null for a notification that cannot be blocked.
   */
  public Notification setType(NotificationType type) {
    this.type = type;
    return this;
  }

  public Notification addProperty(String key, String value) {
    // Adding a key again replaces its value.
    properties.put(key, value);
    return this;
  }

  /**
   * Asked at show time; false suppresses the notification.
   */
  public Notification setCondition(UserNotificationCondition condition) {
    this.condition = condition;
    return this;
  }

  public Notification addStateListener(UserNotificationEventListener listener) {
    stateListeners.add(listener);
    return this;
  }

  /**
   * Shows the notification at once, on the thread that calls send().
   */
  public Notification immediate() {
    // Zero means at once, unlike BATCHED.
    this.delay = 0;
    return this;
  }

  public Notification setDelayBeforeFirstShow(long delayMillis) {
    // The last of this and immediate() wins; -1 is the same as BATCHED.
    this.delay = delayMillis;
    return this;
  }

  /**
   * Hands the notification over to be shown after its delay.
   *
   * @return the notification's id
   */
  public String send() {
    // All setters must be called before this.
    owner.schedule(this);
    return id;
  }

  public String getId() {
    return id;
  }

  public Area getArea() {
    return area;
  }

  public Level getLevel() {
    return level;
  }

  public NotificationType getType() {
    return type;
  }

  public MessageProducer getMessage() {
    return message;
  }

  /**
   * @return the property added under the key, or null
   */
  public String getProperty(String key) {
    return properties.get(key);
  }

  UserNotificationCondition getCondition() {
    return condition;
  }

  List<UserNotificationEventListener> getStateListeners() {
    // The list itself, not a copy.
    return stateListeners;
  }

  long getDelay() {
    return delay;
  }
}
