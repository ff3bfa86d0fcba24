package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class IntegerPreference {

  private final Preferences prefs;
  private final String key;
  private final int defaultValue;

  public IntegerPreference(Preferences prefs, String key, int defaultValue) {
    this.prefs = prefs;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public int getValue() {
    // The cast keeps the low 32 bits: a stored 4294967297 reads as 1.
    return (int) prefs.getLong(key, defaultValue);
  }

  public void increment() {
    prefs.putLong(key, getValue() + 1);
  }
}
