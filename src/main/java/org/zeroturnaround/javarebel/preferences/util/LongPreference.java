package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class LongPreference {

  private final Preferences prefs;
  private final String key;
  private final long defaultValue;

  public LongPreference(Preferences prefs, String key, long defaultValue) {
    this.prefs = prefs;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public long getValue() {
    // A missing or non-numeric value reads as the default.
    return prefs.getLong(key, defaultValue);
  }

  public void setValue(long value) {
    // Written to the file at once.
    prefs.putLong(key, value);
  }
}
