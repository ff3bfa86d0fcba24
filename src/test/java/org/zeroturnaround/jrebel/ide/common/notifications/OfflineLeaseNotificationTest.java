package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.javarebel.LicenseFixtures;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.licensing.WatcherFixtures;
import testsupport.Probes;
import testsupport.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OfflineLeaseNotificationTest {
  static { TestHost.install(); }

  /**
   * Read once at class load so each test can put the URL back after redirecting it.
   */
  private static final String LS = System.getProperty("rebel.license.url");
  private static final List<Notification> shown = new CopyOnWriteArrayList<>();

  static {
    UserNotifications.getInstance().addListener((event, source, notification) -> {
      if (event == NotificationEvent.SHOWN && notification.getType() != null
          && notification.getType().name().startsWith("OFFLINE_LEASE")) {
        shown.add(notification);
      }
    });
  }

  @BeforeAll
  static void start() {
    TestHost.stubs();
    // init runs once for the whole class. The stubs make the license server answer.
    OfflineLeaseNotification.init();
  }

  @AfterEach
  void restore() {
    System.setProperty("rebel.license.url", LS);
    // Refreshing drops the lease fixture published by the test.
    Watcher.getInstance().refresh();
    shown.clear();
  }

  /** The checks that the Watcher's new status schedules: a lease as if the License Server had answered. */
  private static List<RunnableScheduledFuture<?>> lease(boolean offline, long hoursLeft, long hoursTotal) {
    long now = System.currentTimeMillis();
    long hour = TimeUnit.HOURS.toMillis(1);
    // validFrom is placed so the lease lasts hoursTotal hours. For example, (12, 26) gives now-14h
    // to now+12h.
    return Probes.scheduledBy(() -> WatcherFixtures.publish(LicenseFixtures.serverLicense(new JSONObject()
        .put("validFrom", now - (hoursTotal - hoursLeft) * hour).put("validUntil", now + hoursLeft * hour)
        .put("offline", offline).put("email", "dev@example.com"))));
  }

  @Test
  void checkScheduledOnlyForOfflineLeaseLongerThan25Hours() {
    // An online lease gets no check, a 25-hour offline lease gets none, and a 26-hour one gets
    // one.
    assertEquals(0, lease(false, 14, 72).size());
    assertEquals(0, lease(true, 13, 25).size());
    assertEquals(1, lease(true, 12, 26).size());
  }

  @Test
  void withinADayOfExpiryShowsOnlineVariantOrOfflineVariantAfterTwoFailedChecks() throws Exception {
    // 30 hours left is more than a day, so the check shows nothing.
    Probes.runNow(lease(true, 30, 72).get(0));
    assertTrue(shown.isEmpty());

    RunnableScheduledFuture<?> check = lease(true, 12, 72).get(0);
    // 12 hours left with the server reachable shows the online variant with a Renew link, and the
    // check cancels itself.
    Probes.runNow(check);
    assertEquals(1, shown.size());
    assertEquals(NotificationType.OFFLINE_LEASE_LS_ONLINE, shown.get(0).getType());
    assertTrue(shown.get(0).getMessage().getMessage().contains("<a href=\"#prolongOfflineSeat\">Renew</a>"));
    assertTrue(check.isCancelled());

    check = lease(true, 11, 72).get(0);
    // The socket only reserves a free port and is closed at once, so the URL points where nothing
    // listens.
    try (ServerSocket socket = new ServerSocket(0)) {
      System.setProperty("rebel.license.url", "http://127.0.0.1:" + socket.getLocalPort() + "/ls");
    }
    // The first failed check shows nothing; the second shows the offline variant and cancels the
    // check.
    Probes.runNow(check);
    assertEquals(1, shown.size());
    Probes.runNow(check);
    assertEquals(NotificationType.OFFLINE_LEASE_LS_OFFLINE, shown.get(1).getType());
    assertTrue(check.isCancelled());
  }
}
