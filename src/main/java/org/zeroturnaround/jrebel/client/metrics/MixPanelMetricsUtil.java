package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.Environment;
import com.talnolio.javarebel.conf.EnvironmentConf;

public class MixPanelMetricsUtil {

  /**
   * "protocol://host" in the production environment; the environment's headless URL in any
   * other, so that every vendor service of a test profile goes to that one address.
   */
  public static String translateToStagingProtocolAndHost(String protocol, String host) {
    Environment environment = EnvironmentConf.getActiveEnvironment();
    // Compared by name; every other name, null included, is treated as non-production.
    if ("production".equals(environment.getName())) {
      return protocol + "://" + host;
    }
    return environment.getHeadlessUrl();
  }
}
