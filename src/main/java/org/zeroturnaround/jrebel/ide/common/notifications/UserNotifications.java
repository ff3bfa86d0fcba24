package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;

/**
 * Sends the library's notifications to the host: a notification that is due and allowed is
 * passed with NotificationEvent.SHOWN to its state listeners and to the host's listeners, which
 * display it.
 */
public class UserNotifications {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(UserNotifications.class);

  private static final UserNotifications INSTANCE = new UserNotifications();

  /**
   * Notifications without a delay of their own wait this long, so that those sent close
   * together are shown together.
   */
  private static final long BATCH_DELAY = TimeUnit.SECONDS.toMillis(3);

  /**
   * Ids start at 1 and only grow, so each notification of this run gets its own id.
   */
  private final AtomicLong lastId = new AtomicLong();
  /**
   * Copy-on-write, so a listener added while another thread runs the loop in show does not break
   * that loop.
   */
  private final List<UserNotificationEventListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<String, NotificationLinkListener> linkClickListeners = new ConcurrentHashMap<>();
  /**
   * Guarded by synchronizing on itself, since schedule and the scheduled showBatch run on
   * different threads.
   */
  private final List<Notification> batch = new ArrayList<>();

  public static UserNotifications getInstance() {
    return INSTANCE;
  }

  /** Repeat.ONCE, the only repeat, shows the notification once. */
  public Notification startNotification(Repeat repeat, Area area, Level level) {
    return new Notification(this, String.valueOf(lastId.incrementAndGet()), area, level);
  }

  /**
   * The host's listener, which displays every shown notification.
   */
  public void addListener(UserNotificationEventListener listener) {
    listeners.add(listener);
  }

  /**
   * The host's handler for a link of its own in a notification's body.
   */
  public void registerLinkClickListener(String link, NotificationLinkListener listener) {
    linkClickListeners.put(link, listener);
  }

  /**
   * @return the listener registered for the link, or null
   */
  public NotificationLinkListener getLinkClickListener(String link) {
    return linkClickListeners.get(link);
  }

  /**
   * A delay of 0 shows at once on the calling thread, a positive one after that many milliseconds,
   * and a negative one joins the batch shown BATCH_DELAY after its first member.
   */
  void schedule(Notification notification) {
    long delay = notification.getDelay();
    if (delay == 0) {
      show(notification);
    } else if (delay > 0) {
      SharedScheduler.getExecutor().schedule(() -> show(notification), delay, TimeUnit.MILLISECONDS);
    } else {
      synchronized (batch) {
        batch.add(notification);
        // The first notification of a batch schedules it; later ones join it.
        if (batch.size() == 1) {
          SharedScheduler.getExecutor().schedule(this::showBatch, BATCH_DELAY, TimeUnit.MILLISECONDS);
        }
      }
    }
  }

  /**
   * Copies and clears under the lock, then shows outside it, so a listener that sends a
   * notification starts a new batch instead of joining this one.
   */
  private void showBatch() {
    List<Notification> due;
    synchronized (batch) {
      due = new ArrayList<>(batch);
      batch.clear();
    }
    for (Notification notification : due) {
      show(notification);
    }
  }

  /**
   * Skips a notification whose type the user blocked or whose condition says no at this moment.
   */
  private void show(Notification notification) {
    NotificationType type = notification.getType();
    if (type != null && NotificationPermissions.isBlocked(type)) {
      log.debug("Notification {} of blocked type {} not shown", notification.getId(), type);
      return;
    }
    UserNotificationCondition condition = notification.getCondition();
    if (condition != null && !condition.canShow(this, notification)) {
      log.debug("Notification {} not shown: its condition is not met", notification.getId());
      return;
    }
    // A notification's own state listeners hear SHOWN before the host's listeners display it.
    for (UserNotificationEventListener listener : notification.getStateListeners()) {
      listener.onNotificationEvent(NotificationEvent.SHOWN, this, notification);
    }
    for (UserNotificationEventListener listener : listeners) {
      listener.onNotificationEvent(NotificationEvent.SHOWN, this, notification);
    }
  }
}
