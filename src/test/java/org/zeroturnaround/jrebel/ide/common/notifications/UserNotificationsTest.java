package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import testsupport.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserNotificationsTest {
  static { TestHost.install(); }

  /**
   * One static listener records every shown notification. Each test filters by its own tag.
   */
  private static final List<Notification> shown = new CopyOnWriteArrayList<>();

  static {
    UserNotifications.getInstance().addListener((event, source, notification) -> {
      if (event == NotificationEvent.SHOWN) {
        shown.add(notification);
      }
    });
  }

  /**
   * JUnit creates a new instance per test method, so every test gets a fresh tag.
   */
  private final String tag = UUID.randomUUID().toString();

  @Test
  void immediateDelayedAndBatchedNotificationsAreEachShownOnce() throws Exception {
    // Two batched notifications, one delayed by 200 ms and one immediate. Only the immediate one
    // may appear at send time.
    String batched = start().send();
    String batchedToo = start().send();
    String delayed = start().setDelayBeforeFirstShow(200).send();
    String immediate = start().immediate().send();
    assertEquals(List.of(immediate), shownIds());
    awaitShown(batchedToo);
    // The delayed one comes before the batched ones, which keep their send order.
    assertEquals(List.of(immediate, delayed, batched, batchedToo), shownIds());
  }

  @Test
  void conditionFalseAtShowTimeSuppresses() throws Exception {
    AtomicBoolean allowed = new AtomicBoolean(true);
    // The condition is checked at show time, not at send time. Turning it off before the 100 ms
    // pass suppresses this notification.
    start().setDelayBeforeFirstShow(100).setCondition((source, notification) -> allowed.get()).send();
    allowed.set(false);
    // Waiting for this 300 ms one ensures the suppressed one's time has passed.
    String later = start().setDelayBeforeFirstShow(300).send();
    awaitShown(later);
    assertEquals(List.of(later), shownIds());
  }

  @Test
  void blockedTypeIsNotShown() {
    NotificationType blocked = NotificationType.OFFLINE_LEASE_LS_ONLINE;
    try {
      // The type's own command is a block command; closeNotification is not.
      assertTrue(NotificationPermissions.isBlockCommand(blocked.command));
      assertFalse(NotificationPermissions.isBlockCommand("closeNotification"));
      NotificationPermissions.blockNotificationByCommand(blocked.command);
      start().setType(blocked).immediate().send();
      String other = start().setType(NotificationType.OFFLINE_LEASE_LS_OFFLINE).immediate().send();
      assertEquals(List.of(other), shownIds());
    } finally {
      // The block is stored as a preference. It is removed so the type is shown in other tests.
      PreferencesWrapper.getInstance().getPrefs().remove("ide.notifications.blocked." + blocked.name());
    }
  }

  private Notification start() {
    return UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(new HtmlMessageProducer("Title", "Body"))
        .addProperty("test", tag);
  }

  private List<String> shownIds() {
    return shown.stream().filter(n -> tag.equals(n.getProperty("test"))).map(Notification::getId).collect(Collectors.toList());
  }

  private void awaitShown(String id) throws InterruptedException {
    // Fails after 10 seconds instead of hanging.
    long end = System.currentTimeMillis() + 10_000;
    while (!shownIds().contains(id)) {
      assertTrue(System.currentTimeMillis() < end, "not shown in time");
      Thread.sleep(20);
    }
  }
}
