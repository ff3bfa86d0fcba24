package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.javarebel.LicenseFixtures;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.common.util.SystemClock;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.licensing.WatcherFixtures;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import testsupport.Probes;
import testsupport.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseExpiringNotifierTest {
  static { TestHost.install(); }

  private static final long DAY = TimeUnit.DAYS.toMillis(1);
  private static final List<Notification> shown = new CopyOnWriteArrayList<>();

  static {
    UserNotifications.getInstance().addListener((event, source, notification) -> {
      if (event == NotificationEvent.SHOWN && notification.getType() == NotificationType.LS_LICENSE_ABOUT_TO_EXPIRE) {
        shown.add(notification);
      }
    });
  }

  @BeforeEach
  @AfterEach
  void restore() {
    // CLOCK is static and replaced by the test, so it is put back before and after each test along
    // with the last reminder time.
    LicenseExpiringNotifier.CLOCK = new SystemClock();
    PreferencesWrapper.getInstance().getPrefs().remove("ide.notifications.licenseExpire.lastTime");
    shown.clear();
  }

  @Test
  void remindsOncePerFivePercentStepInTheLastFifthOfTheLicensePeriod() {
    long now = System.currentTimeMillis();
    // a lease valid now of a 100-day License Server license with 10 days left, as if the server
    // had answered: steps of 5 days, reminders in the last 20 days
    LicensingStatus status = WatcherFixtures.publish(LicenseFixtures.serverLicense(new JSONObject()
        .put("validFrom", now - DAY).put("validUntil", now + DAY).put("email", "dev@example.com")
        .put("licenseValidFrom", now - 90 * DAY).put("licenseValidUntil", now + 10 * DAY)));
    try {
      LicenseExpiringNotifier notifier = new LicenseExpiringNotifier();
      // reset schedules one periodic check. The test runs it by hand against a clock it moves.
      List<RunnableScheduledFuture<?>> tasks = Probes.scheduledBy(() -> notifier.reset(status));
      assertEquals(1, tasks.size());
      // The last fifth of a 100-day license is 20 days. At 21 days left no reminder is due yet.
      long[] clock = { now - 11 * DAY }; // 21 days left
      LicenseExpiringNotifier.CLOCK = () -> clock[0];
      Probes.runNow(tasks.get(0));
      assertTrue(shown.isEmpty());
      // The four runs give two reminders, one for each 5-day step newly entered. Runs inside a
      // step already reminded show nothing.
      for (long days : new long[] { 2, 4, 1, 1 }) { // 19, 15, 14 and 13 days left
        clock[0] += days * DAY;
        Probes.runNow(tasks.get(0));
      }
      assertEquals(2, shown.size());
      Notification reminder = shown.get(0);
      assertEquals(Area.LICENSING, reminder.getArea());
      assertEquals(Level.WARNING, reminder.getLevel());
      assertEquals("One of JRebel licenses is about to expire.", reminder.getMessage().getTitle());
      // The message ends with the block link for its type's command, which turns further reminders
      // off.
      assertTrue(reminder.getMessage().getMessage()
          .endsWith(HtmlUtils.link(NotificationType.LS_LICENSE_ABOUT_TO_EXPIRE.command, "Don't show this again")));

      // a status without a license stops the check
      assertTrue(Probes.scheduledBy(() -> notifier.reset(new LicensingStatus(null, null))).isEmpty());
      // The earlier periodic task is cancelled by the new reset.
      assertTrue(tasks.get(0).isCancelled());
    } finally {
      // Refreshing replaces the published fixture status so it does not reach other tests.
      Watcher.getInstance().refresh();
    }
  }
}
