package com.talnolio.javarebel.conf;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentConf {

  private static final Logger LOG = LoggerFactory.getLogger(EnvironmentConf.class);

  private static final Environment ACTIVE_ENVIRONMENT = resolveActiveEnvironment();

  public static Environment getActiveEnvironment() {
    return ACTIVE_ENVIRONMENT;
  }

  private static String validateAndNormalizeEnvironmentName(String testEnvName) {
    String envName = testEnvName.toLowerCase(Locale.US);
    List<String> hardcodedEnvironments = Arrays.asList("local", "staging", "production");
    boolean testEnvExists = hardcodedEnvironments.contains(envName) || RebelConf.getPropertyManager().getPropertyResolver().getProperties().keySet().stream().map(Object::toString).anyMatch(e -> e.startsWith("rebel.profile." + envName + "."));
    if (testEnvExists) {
      return envName;
    }
    throw new RuntimeException("No such environment: " + testEnvName);
  }

  private static Environment resolveActiveEnvironment() {
    PropertyManager propertyManager = RebelConf.getPropertyManager();
    String testEnvConfiguredName = propertyManager.getString("rebel.profile", "production");
    if (testEnvConfiguredName == null) {
      return null;
    }
    String environmentName = validateAndNormalizeEnvironmentName(testEnvConfiguredName);

    String defaultHeadlessUrl = null;
    String defaultZeroturnaroundComUrl = null;
    switch (environmentName) {
      case "local":
        defaultHeadlessUrl = "http://headless-local.talnolio.com";
        defaultZeroturnaroundComUrl = "http://www-local.talnolio.com";
        break;
      case "staging":
        defaultHeadlessUrl = "http://headless-staging.talnolio.com";
        defaultZeroturnaroundComUrl = "http://www-staging.talnolio.com";
        break;
      case "production":
        defaultHeadlessUrl = "http://headless.talnolio.com";
        defaultZeroturnaroundComUrl = "http://jrebel.com";
        break;
    }
    String propertyHeadless = formatPropertyNameForEnvironment(environmentName, "headless.url");
    String propertyZeroturnaround = formatPropertyNameForEnvironment(environmentName, "zeroturnaround_com.url");
    String headlessUrl = propertyManager.getString(propertyHeadless, defaultHeadlessUrl);
    String zeroturnaroundComUrl = propertyManager.getString(propertyZeroturnaround, defaultZeroturnaroundComUrl);
    if (headlessUrl == null || zeroturnaroundComUrl == null) {
      LOG.error("Selected environment is partially configured.");
      LOG.error("{}={}", "rebel.profile", environmentName);
      LOG.error("{}={}", propertyHeadless, headlessUrl);
      LOG.error("{}={}", propertyZeroturnaround, zeroturnaroundComUrl);
      throw new RuntimeException("Invalid test environment configuration");
    }
    return new Environment(environmentName, headlessUrl, zeroturnaroundComUrl);
  }

  private static String formatPropertyNameForEnvironment(String envName, String propertySuffix) {
    return "rebel.profile." + envName + "." + propertySuffix;
  }

}
