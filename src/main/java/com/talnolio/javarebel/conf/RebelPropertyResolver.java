package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Resolves the properties of <home>/jrebel.properties, overridden by the system properties. Read
 * on each call, so later changes to either are seen.
 */
public class RebelPropertyResolver {

  public Properties getProperties() {
    Properties result = new Properties();
    // Read from the preferred metadata folder.
    File file = new File(RebelFileLayout.getPreferredMetaDataDir(), "jrebel.properties");
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        result.load(in);
      } catch (IOException e) {
        // an unreadable file contributes nothing
      }
    }
    // Added last, so a system property replaces a file value with the same key.
    result.putAll(System.getProperties());
    return result;
  }

  public String getProperty(String key) {
    return getProperties().getProperty(key);
  }
}
