package org.zeroturnaround.jrebel.client.config;

import ch.qos.logback.classic.Level;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.File;

import org.zeroturnaround.javarebel.LicensingConstants;

/**
 * The settings of the home folder and the rebel.* properties, read on each call.
 */
public class JRebelConfiguration {

  /**
   * Shared and stateless, because every setting is read again on each call.
   */
  private static final JRebelConfiguration DEFAULT = new JRebelConfiguration();

  public static JRebelConfiguration getDefault() {
    return DEFAULT;
  }

  public static File getUserHomeDir() {
    return RebelFileLayout.getPreferredMetaDataDir();
  }

  public Setting<File> logFile() {
    String path = RebelConf.getProperty("rebel.log.file");
    // Default is jrebel.log in the user home folder; getValue is null when rebel.log.file is
    // unset.
    return new Setting<>(path == null ? null : new File(path), new File(getUserHomeDir(), "jrebel.log"));
  }

  /** Never null: INFO when unset. */
  public Setting<Level> logLevel() {
    // An unknown level name also gives INFO, so getValue is never null.
    return new Setting<>(Level.toLevel(RebelConf.getProperty("rebel.log.level"), Level.INFO), Level.INFO);
  }

  public Setting<Integer> offlineLeaseDuration() {
    String value = RebelConf.getProperty(LicensingConstants.PROP_OFFLINE_LEASE_DURATION);
    // Surrounding whitespace is trimmed; a non-number throws NumberFormatException.
    return new Setting<>(value == null ? null : Integer.valueOf(value.trim()), LicensingConstants.DEFAULT_OFFLINE_DAYS_DURATION);
  }

  public Setting<Boolean> usageReportingEnabled() {
    String value = RebelConf.getProperty("rebel.usage_reporting");
    // Text other than "true" (ignoring case) reads as false; unset falls back to enabled.
    return new Setting<>(value == null ? null : Boolean.valueOf(value.trim()), true);
  }

  public static final class Setting<T> {
    private final T value;
    private final T defaultValue;

    Setting(T value, T defaultValue) {
      this.value = value;
      this.defaultValue = defaultValue;
    }

    /** The configured value, or null when unset. */
    public T getValue() {
      return value;
    }

    public T getValueOrDefault() {
      return value == null ? defaultValue : value;
    }
  }
}
