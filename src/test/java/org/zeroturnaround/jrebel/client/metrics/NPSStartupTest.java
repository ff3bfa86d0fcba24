package org.zeroturnaround.jrebel.client.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import testsupport.TestHost;

class NPSStartupTest {
  static { TestHost.install(); }

  private static final long DAY = TimeUnit.DAYS.toMillis(1);

  private final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
  /** The delays the shower was asked to show the survey after. */
  private final List<Long> asked = new CopyOnWriteArrayList<>();

  /**
   * Runs before and after each test so no survey preference carries over.
   */
  @BeforeEach
  @AfterEach
  void clean() {
    prefs.remove(NPSStartup.PREF_FIRST_START);
    prefs.remove(NPSStartup.PREF_LAST_DISPLAY);
    prefs.remove(NPSStartup.PREF_NEVER_SHOW);
  }

  @Test
  void asksWhenDueAfterFirstStartAndLastDisplay() {
    long now = System.currentTimeMillis();
    NPSStartup.init(asked::add);
    // init records the first start, no earlier than the test's start.
    assertTrue(prefs.getLong(NPSStartup.PREF_FIRST_START, -1) >= now);
    // With no display yet, the first ask comes 7 days after first start; the 1000 ms delta allows
    // for elapsed time.
    assertEquals(7 * DAY, asked.get(0), 1000);

    // First start 100 days ago and last display 80 days ago give a delay of 10 days, 90 days after
    // the last display.
    prefs.putLong(NPSStartup.PREF_FIRST_START, now - 100 * DAY);
    prefs.putLong(NPSStartup.PREF_LAST_DISPLAY, now - 80 * DAY);
    NPSStartup.onNotificationClosed();
    assertEquals(10 * DAY, asked.get(1), 1000);

    NPSStartup.onNotificationDisplayed();
    // After a display, closing asks nothing new.
    NPSStartup.onNotificationClosed();
    assertEquals(2, asked.size());

    prefs.remove(NPSStartup.PREF_LAST_DISPLAY);
    // Without a last display, a first start 100 days back is long past due, so the delay is 0.
    NPSStartup.onNotificationClosed();
    assertEquals(List.of(0L), asked.subList(2, asked.size()));
  }

  @Test
  void neverShowStopsAsking() {
    prefs.putLong(NPSStartup.PREF_FIRST_START, System.currentTimeMillis() - 100 * DAY);
    // Never-show stops asking even when the survey is overdue.
    NPSStartup.getPrefNeverShow().setValue(true);
    NPSStartup.init(asked::add);
    NPSStartup.onNotificationClosed();
    assertTrue(asked.isEmpty());
  }
}
