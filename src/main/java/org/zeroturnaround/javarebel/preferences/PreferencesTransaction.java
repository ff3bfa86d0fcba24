package org.zeroturnaround.javarebel.preferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Puts that Preferences.run applies together.
 */
public class PreferencesTransaction {

  /**
   * Insertion ordered; a key put twice keeps its last value, and null means remove.
   */
  final Map<String, String> values = new LinkedHashMap<>();

  public PreferencesTransaction put(String key, String value) {
    values.put(key, value);
    return this;
  }

  public PreferencesTransaction putInt(String key, int value) {
    return put(key, String.valueOf(value));
  }

  public PreferencesTransaction putBool(String key, boolean value) {
    return put(key, String.valueOf(value));
  }
}
