package org.zeroturnaround.jrebel.client.metrics;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Decides when the NPS survey is due and asks the shower to show it: never when the user opted
 * out, not before {@value #FIRST_SHOW_DAYS} days after the first start, and not within
 * {@value #SHOW_INTERVAL_DAYS} days of the last display.
 */
public class NPSStartup {

  private static final int FIRST_SHOW_DAYS = 7;
  private static final int SHOW_INTERVAL_DAYS = 90;

  static final String PREF_FIRST_START = "nps.first-start-time";
  static final String PREF_LAST_DISPLAY = "nps.last-display-time";
  static final String PREF_NEVER_SHOW = "nps.never-show";

  private static volatile NPSShower shower;

  /** Records the first start if none is recorded yet, then asks the shower once due. */
  public static void init(NPSShower npsShower) {
    // Volatile, as askWhenDue also runs on the scheduler thread; a later init replaces the shower.
    shower = npsShower;
    // Null when nothing is stored, so the first start is never overwritten.
    if (prefs().get(PREF_FIRST_START) == null) {
      prefs().putLong(PREF_FIRST_START, System.currentTimeMillis());
    }
    askWhenDue();
  }

  public static void onNotificationDisplayed() {
    // With this set, the next due time is at least 90 days later.
    prefs().putLong(PREF_LAST_DISPLAY, System.currentTimeMillis());
  }

  /** Asks again for the next due time, unless the user opted out. */
  public static void onNotificationClosed() {
    askWhenDue();
  }

  public static BooleanPreference getPrefNeverShow() {
    return PreferencesWrapper.getInstance().getBooleanPref(PREF_NEVER_SHOW, false);
  }

  private static void askWhenDue() {
    NPSShower current = shower;
    if (current == null || getPrefNeverShow().getValue()) {
      return;
    }
    // Without a display the second term is 90 days after 1970, long past, so due is first start
    // plus 7 days. After a display at D, due is the later of first start plus 7 days and D plus 90
    // days.
    long due = Math.max(prefs().getLong(PREF_FIRST_START, 0) + TimeUnit.DAYS.toMillis(FIRST_SHOW_DAYS),
        prefs().getLong(PREF_LAST_DISPLAY, 0) + TimeUnit.DAYS.toMillis(SHOW_INTERVAL_DAYS));
    // Zero when already due: shown without delay.
    long delay = Math.max(0, due - System.currentTimeMillis());
    // Integer.MAX_VALUE ms is about 24.8 days, which the 90-day interval can exceed.
    if (delay > Integer.MAX_VALUE) {
      // The shower's timer takes an int delay: check again when due.
      SharedScheduler.getExecutor().schedule(NPSStartup::askWhenDue, delay, TimeUnit.MILLISECONDS);
    } else {
      current.showNotification(delay);
    }
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  /**
   * Shows the survey form.
   */
  public interface NPSShower {

    void showNotification(long showAfterMilliseconds);
  }
}
