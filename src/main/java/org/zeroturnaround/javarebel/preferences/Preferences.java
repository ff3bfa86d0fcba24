package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

/**
 * A string key/value store kept in a properties file, written on each change.
 */
public class Preferences {

  private final File file;
  private final Properties values = new Properties();

  /**
   * A missing file starts empty; a file that cannot be read throws.
   */
  public Preferences(File file) {
    this.file = file;
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        values.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /**
   * Synchronized with run, so a read never sees a transaction half applied.
   */
  public synchronized String get(String key) {
    return values.getProperty(key);
  }

  /**
   * Falls back to the default both for a missing key and for a non-numeric value.
   */
  public long getLong(String key, long defaultValue) {
    String value = get(key);
    try {
      return value == null ? defaultValue : Long.parseLong(value);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public void put(String key, String value) {
    run(new PreferencesTransaction().put(key, value));
  }

  public void putLong(String key, long value) {
    put(key, String.valueOf(value));
  }

  public void remove(String key) {
    // Run treats a null value as removal.
    put(key, null);
  }

  /** Applies all puts of the transaction and writes the file once; a null value removes the key. */
  public synchronized void run(PreferencesTransaction transaction) {
    // One value per key, the last one put, so a later put of the same key wins.
    for (Map.Entry<String, String> entry : transaction.values.entrySet()) {
      if (entry.getValue() == null) {
        values.remove(entry.getKey());
      } else {
        values.setProperty(entry.getKey(), entry.getValue());
      }
    }
    // Creates the folder on the first write.
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      // Rewrites the whole file on every change; store also writes a date comment line.
      values.store(out, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
