package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class BooleanPreference {

  private final Preferences prefs;
  private final String key;
  private final boolean defaultValue;

  public BooleanPreference(Preferences prefs, String key, boolean defaultValue) {
    this.prefs = prefs;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public Boolean getValue() {
    String value = prefs.get(key);
    // Stored text other than "true" (ignoring case) reads as false; only a missing key gives the
    // default.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /**
   * Tells a stored value apart from the default.
   */
  public boolean isPresent() {
    return prefs.get(key) != null;
  }

  public void setValue(boolean value) {
    prefs.put(key, String.valueOf(value));
  }
}
