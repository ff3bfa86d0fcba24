package org.zeroturnaround.jrebel.client.preferences;

import java.io.File;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * The preferences of the home folder, with typed handles that read through to the store.
 */
public class PreferencesWrapper {

  /**
   * Made when the class loads; the file path is fixed then.
   */
  private static final PreferencesWrapper INSTANCE = new PreferencesWrapper();

  private final Preferences prefs = new Preferences(new File(JRebelConfiguration.getUserHomeDir(), "prefs.properties"));

  public static PreferencesWrapper getInstance() {
    return INSTANCE;
  }

  public Preferences getPrefs() {
    return prefs;
  }

  public BooleanPreference getBooleanPref(String key, boolean defaultValue) {
    // A new handle on each call; handles of one key share the store.
    return new BooleanPreference(prefs, key, defaultValue);
  }

  public IntegerPreference getIntegerPref(String key, int defaultValue) {
    return new IntegerPreference(prefs, key, defaultValue);
  }

  public LongPreference getLongPref(String key, long defaultValue) {
    return new LongPreference(prefs, key, defaultValue);
  }

  /** The default is not kept: only setValue is used on this handle. */
  public StringPreference getStringPref(String key, String defaultValue) {
    return new StringPreference(prefs, key);
  }
}
