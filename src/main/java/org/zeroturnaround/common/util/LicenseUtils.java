package org.zeroturnaround.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class LicenseUtils {

  /** Set once a trial license has been used here. */
  public static final String PREF_TRIAL_FOOTPRINT = "licensing.trial.footprint";
  /** The end of the detected trial, epoch millis. */
  public static final String PREF_TRIAL_END = "licensing.trial.end";

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  public static boolean hasFootprintOfTrial() {
    // Anything but "true" (ignoring case), including no value, counts as no footprint.
    return Boolean.parseBoolean(prefs().get(PREF_TRIAL_FOOTPRINT));
  }

  /** Null when no trial end was detected. */
  public static Calendar getDetectedTrialEndDate() {
    // Checked first because getLong alone cannot tell a missing key from a stored 0.
    if (prefs().get(PREF_TRIAL_END) == null) {
      return null;
    }
    Calendar end = Calendar.getInstance();
    // A stored value that is not a number reads as 0, the epoch start.
    end.setTimeInMillis(prefs().getLong(PREF_TRIAL_END, 0));
    return end;
  }

  /** For example "March 5, 2025". */
  public static String getExpiryDateDisplayStringForDedicatedLicense(Date date) {
    // English month names whatever the default locale; the day has no leading zero.
    return String.format(Locale.ENGLISH, "%1$tB %1$te, %1$tY", date);
  }

  /** For example "March 5, 2025 14:30". */
  public static String getExpiryDateDisplayStringForOfflineLease(Date date) {
    return String.format(Locale.ENGLISH, "%1$tB %1$te, %1$tY %1$tR", date);
  }
}
