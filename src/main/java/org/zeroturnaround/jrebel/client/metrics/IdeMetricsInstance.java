package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.javarebel.reporting.Metrics;

/**
 * The plugin's one Metrics, made when the class loads.
 */
public class IdeMetricsInstance {

  private static final Metrics INSTANCE = new Metrics();

  public static Metrics getInstance() {
    return INSTANCE;
  }
}
