package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import testsupport.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SupportDialogOnboardingNotifierTest {
  static { TestHost.install(); }

  private static final String TIMES_SHOWN = "ide-support.onboarding-notification-nr-times-shown";
  private static final String LAST_SHOWN = "ide-support.onboarding-notification-last-time-shown";
  private static final List<Notification> shown = new CopyOnWriteArrayList<>();

  static {
    UserNotifications.getInstance().addListener((event, source, notification) -> {
      if (event == NotificationEvent.SHOWN && "Need help with JRebel?".equals(notification.getMessage().getTitle())) {
        shown.add(notification);
      }
    });
  }

  private final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();

  @BeforeEach
  @AfterEach
  void clean() {
    // These preferences are shared by all tests and decide suppression, so they are cleared before
    // and after each test.
    for (String key : new String[] { TIMES_SHOWN, LAST_SHOWN, SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_DIALOG_OPENED,
        SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED }) {
      prefs.remove(key);
    }
    shown.clear();
  }

  @Test
  void showSchedulesTheNoticeAndRecordsItsShowing() throws Exception {
    // the file's test mode: 5 seconds instead of an hour
    System.setProperty("rebel.ide.test.fast_support_notification", "true");
    // The property is cleared in finally so later tests get the normal delay.
    try {
      long start = System.currentTimeMillis();
      SupportDialogOnboardingNotifier.show();
      // The notice is scheduled, not shown at once. The test polls for up to 15 seconds, well
      // above the 5-second test delay.
      while (shown.isEmpty()) {
        assertTrue(System.currentTimeMillis() - start < 15_000, "not shown in time");
        Thread.sleep(50);
      }
    } finally {
      System.clearProperty("rebel.ide.test.fast_support_notification");
    }
    assertEquals(Area.JREBEL, shown.get(0).getArea());
    assertTrue(shown.get(0).getMessage().getMessage().contains("<a href=\"openSupportDialog\">"));
    // Showing the notice raises the count from 0 to 1 and stores the time of showing.
    assertEquals(1, prefs.getLong(TIMES_SHOWN, 0));
    assertTrue(System.currentTimeMillis() - prefs.getLong(LAST_SHOWN, 0) < TimeUnit.MINUTES.toMillis(1));
  }

  @Test
  void shownAtMostTwice14DaysApartAndNeverAfterClickOrDialog() {
    SupportDialogOnboardingNotifier notifier = new SupportDialogOnboardingNotifier();
    // With all preferences cleared, the notice is allowed.
    assertFalse(notifier.shouldSuppressNotification());
    prefs.putLong(TIMES_SHOWN, 1);
    // After one showing the notice is suppressed until 14 days have passed: suppressed at 13 days,
    // allowed at 15.
    prefs.putLong(LAST_SHOWN, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(13));
    assertTrue(notifier.shouldSuppressNotification());
    prefs.putLong(LAST_SHOWN, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15));
    assertFalse(notifier.shouldSuppressNotification());
    // Two showings suppress it no matter how long ago.
    prefs.putLong(TIMES_SHOWN, 2);
    assertTrue(notifier.shouldSuppressNotification());

    // The count is back to 1 with the last showing 15 days ago. From here, only the click or the
    // opened dialog can cause suppression.
    prefs.putLong(TIMES_SHOWN, 1);
    prefs.put(SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED, "true");
    assertTrue(notifier.shouldSuppressNotification());
    prefs.remove(SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED);
    SupportDialogOnboardingNotifier.recordSupportDialogOpened();
    assertTrue(notifier.shouldSuppressNotification());
  }
}
