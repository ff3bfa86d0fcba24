package org.zeroturnaround.jrebel.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Sends an NPS score to the metrics intake.
 */
public class NPSSender {

  static final String EVENT = "nps";

  /**
   * Sent on the shared scheduler, as this is called from the UI thread; failures are logged.
   *
   * @param ide IDE type and plugin version infix, e.g. "intellij212134"
   */
  public void report(int score, int activeRemoteServers, String ide) {
    // Keeps the properties in the order put: score, active-remote-servers, ide.
    Map<String, Object> properties = new LinkedHashMap<>();
    properties.put("score", score);
    properties.put("active-remote-servers", activeRemoteServers);
    properties.put("ide", ide);
    // The map is not changed after this, so the task can read it on the scheduler thread.
    SharedScheduler.getExecutor().execute(
        () -> IdeMetricsInstance.getInstance().sendMessage(() -> new ReportMessage(EVENT, properties)));
  }
}
