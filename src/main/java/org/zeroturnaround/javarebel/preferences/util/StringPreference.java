package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class StringPreference {

  private final Preferences prefs;
  private final String key;

  public StringPreference(Preferences prefs, String key) {
    this.prefs = prefs;
    this.key = key;
  }

  public void setValue(String value) {
    // A null value removes the key.
    prefs.put(key, value);
  }
}
