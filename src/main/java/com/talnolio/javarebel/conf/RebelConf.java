package com.talnolio.javarebel.conf;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RebelConf implements RebelProperties {

  private static final Logger log = LoggerFactory.getLogger("ConfigProperties");

  private static final PropertyManager propertyManager = new PropertyManager(new RebelPropertyResolver());

  private static final boolean featureFlagEnabled = propertyManager.getBoolean("rebel.ide.featureflag");

  private static String rebelVersion;
  private static final String rebelUser = propertyManager.getString("rebel.user", System.getProperty("user.name"));

  private static final int turnaroundTime = propertyManager.getInteger("rebel.stats.time", 146);

  public static boolean isFeatureFlagEnabled() {
    return featureFlagEnabled;
  }

  public static int turnaroundTime() {
    return turnaroundTime;
  }

  public static boolean useTestStorage() {
    String configuredEnvironment = getPropertyManager().getString("rebel.profile", "production");
    if (!configuredEnvironment.equals("production")) {
      log.info("Configured environment is not production. Implying JRebel test metrics property. All metrics will be redirected to a test project.");
      return true;
    } else if (getPropertyManager().getBoolean("rebel.metrics.use_test_storage")) {
      log.info("Using JRebel test metrics property. All metrics will be redirected to a test project.");
      return true;
    }
    return false;
  }

  public static String getRebelUser() {
    return rebelUser;
  }

  public static synchronized String getRebelVersion() {
    if (rebelVersion == null) {
      rebelVersion = RebelConf.class.getPackage().getSpecificationVersion();
      if (rebelVersion == null) {
        rebelVersion = "Unknown";
      }
    }
    return rebelVersion;
  }

  public static boolean hasAnyLicensingProperty() {
    String[] keys = {
        "rebel.license.url",
        "rebel.license.email",
        "rebel.license"
    };
    return Arrays.stream(keys).anyMatch(key -> getProperty(key) != null);
  }

  /**
   * @param key the property name.
   * @return the property value, or null if there's no such property.
   */
  public static String getProperty(String key) {
    return getPropertyManager().getProperty(key);
  }

  public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
    return getPropertyManager().getBooleanOrDefault(key, defaultValue);
  }

  public static String getString(String key, String defaultValue) {
    return getPropertyManager().getString(key, defaultValue);
  }

  public static int getInteger(String key, int defaultValue) {
    return getPropertyManager().getInteger(key, defaultValue);
  }

  public static long getLong(String key, long defaultVal) {
    return getPropertyManager().getLong(key, defaultVal);
  }

  public static PropertyManager getPropertyManager() {
    return propertyManager;
  }

  public static RebelPropertyResolver getPropertyResolver() {
    return getPropertyManager().getPropertyResolver();
  }

}
