package org.zeroturnaround.javarebel.reporting.model;

import java.util.Map;

import org.json.JSONObject;

/**
 * A metrics event: its name and properties.
 */
public class ReportMessage {

  private final String event;
  private final Map<String, Object> properties;

  public ReportMessage(String event, Map<String, Object> properties) {
    this.event = event;
    // The map is kept as given, not copied.
    this.properties = properties;
  }

  public String getEvent() {
    return event;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public JSONObject toJson() {
    // Properties become a nested JSON object; JSONObject drops entries whose value is null.
    return new JSONObject().put("event", event).put("properties", new JSONObject(properties));
  }
}
