package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import testsupport.Probes;
import testsupport.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonCommandHandlerTest {
  static { TestHost.install(); }

  private static final NotificationType TYPE = NotificationType.LS_LICENSE_ABOUT_TO_EXPIRE;
  /**
   * Filled by one static listener that keeps only shown offline-license failures, so the test
   * counts exactly those.
   */
  private static final List<Notification> failures = new CopyOnWriteArrayList<>();

  static {
    UserNotifications.getInstance().addListener((event, source, notification) -> {
      if (event == NotificationEvent.SHOWN && "JRebel offline license failed".equals(notification.getMessage().getTitle())) {
        failures.add(notification);
      }
    });
  }

  private final BooleanPreference clicked = PreferencesWrapper.getInstance()
      .getBooleanPref(SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED, false);

  @AfterEach
  void clean() {
    PreferencesWrapper.getInstance().getPrefs().remove(SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED);
    PreferencesWrapper.getInstance().getPrefs().remove("ide.notifications.blocked." + TYPE.name());
  }

  @Test
  void handlesItsCommandsAndListenersAndLeavesTheRestToTheCaller() {
    // handle returns true for commands it deals with itself; false leaves the command to the
    // caller.
    assertTrue(CommonCommandHandler.handle("closeNotification"));
    assertTrue(CommonCommandHandler.handle("dismissSupportDialogOnboarding"));
    assertTrue(clicked.getValue());
    // Resets the clicked preference so the next step shows that openSupportDialog sets it too,
    // even though handle returns false for it.
    clean();
    assertFalse(CommonCommandHandler.handle("openSupportDialog"));
    assertTrue(clicked.getValue());

    // a listener under a block command is never run: the command blocks its type from then on
    AtomicInteger clicks = new AtomicInteger();
    UserNotifications.getInstance().registerLinkClickListener(TYPE.command, clicks::incrementAndGet);
    assertTrue(CommonCommandHandler.handle(TYPE.command));
    assertTrue(NotificationPermissions.isBlocked(TYPE));
    assertEquals(0, clicks.get());

    // Random names keep these listeners apart from any earlier registration on the shared
    // singleton.
    String link = "custom-" + UUID.randomUUID();
    String keepOpen = "keepOpen-" + UUID.randomUUID();
    UserNotifications.getInstance().registerLinkClickListener(link, clicks::incrementAndGet);
    UserNotifications.getInstance().registerLinkClickListener(keepOpen, (NotificationLinkListener.DoNotCloseOnClick) clicks::incrementAndGet);
    assertTrue(CommonCommandHandler.handle(link));
    assertEquals(1, clicks.get());
    // A notification is dismissed after a link click unless its listener is DoNotCloseOnClick.
    // Commands that handle does not know are dismissed as well.
    assertTrue(CommonCommandHandler.shouldDismissNotification(link));
    assertFalse(CommonCommandHandler.shouldDismissNotification(keepOpen));
    assertTrue(CommonCommandHandler.shouldDismissNotification("closeNotification"));

    String unknown = "unknown-" + UUID.randomUUID();
    assertFalse(CommonCommandHandler.handle(unknown));
    assertTrue(CommonCommandHandler.shouldDismissNotification(unknown));
  }

  @Test
  void refusedOfflineSeatGivesOneErrorNotification() throws Exception {
    TestHost.stubs();
    failures.clear();
    // The offline seat request is made for this email. The finally block clears it and refreshes
    // the Watcher so later tests see the usual licensing status.
    System.setProperty("rebel.license.email", "dev@example.com");
    try {
      assertTrue(CommonCommandHandler.handle("#prolongOfflineSeat"));
      assertTrue(Watcher.getInstance().getLastLicensingStatus().hasError());
      // The error notification is shown asynchronously, so the test waits for it before counting.
      Probes.await(() -> !failures.isEmpty());
    } finally {
      System.clearProperty("rebel.license.email");
      Watcher.getInstance().refresh();
    }
    // Exactly one failure notification, even though the status already carries the error.
    assertEquals(1, failures.size());
    assertEquals(Area.LICENSING, failures.get(0).getArea());
    assertEquals(Level.ERROR, failures.get(0).getLevel());
  }
}
