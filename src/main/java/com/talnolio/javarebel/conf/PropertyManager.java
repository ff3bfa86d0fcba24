package com.talnolio.javarebel.conf;

public class PropertyManager {

  private final RebelPropertyResolver resolver;

  public PropertyManager(RebelPropertyResolver resolver) {
    this.resolver = resolver;
  }

  public RebelPropertyResolver getPropertyResolver() {
    return resolver;
  }

  /**
   * @param key the property name.
   * @return the property value, or null if there's no such property.
   */
  public String getProperty(String key) {
    return getPropertyResolver().getProperty(key);
  }

  public String getString(String key, String defVal) {
    String prop = getProperty(key);
    if (prop == null) return defVal;
    return prop;
  }

  public int getInteger(String key, int defVal) {
    String prop = getProperty(key);
    if (prop == null) return defVal;
    try {
      return Integer.parseInt(prop);
    } catch (NumberFormatException e) {
      return defVal;
    }
  }

  public long getLong(String key, long defVal) {
    String prop = getProperty(key);
    if (prop == null) return defVal;
    try {
      return Long.parseLong(prop);
    } catch (NumberFormatException e) {
      return defVal;
    }
  }

  public boolean getBoolean(String key) {
    return toBoolean(getProperty(key));
  }

  public boolean getBooleanOrDefault(String key, boolean defaultValue) {
    String value = getProperty(key);
    if (value == null) {
      return defaultValue;
    }
    return getBoolean(key);
  }

  private static boolean toBoolean(String value) {
    if (value != null) {
      value = value.trim();
    }
    return "true".equalsIgnoreCase(value);
  }
}
