package org.zeroturnaround.jrebel.client.feature.external;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.zeroturnaround.javarebel.reporting.model.MessageBuilder;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * The rebel.xml generation event: the action, the number of changed modules, the module counts and
 * the available build tool counts (asked for when the message is built).
 */
class RebelXmlConfigMessageBuilder implements MessageBuilder {

  static final String EVENT = "ide.rebel-xml-config";

  private final RebelXmlAction action;
  private final int changedModules;
  private final Map<String, Object> moduleCounts;
  private final Supplier<Map<String, Object>> availableCounts;

  RebelXmlConfigMessageBuilder(RebelXmlAction action, int changedModules, Map<String, Object> moduleCounts,
                               Supplier<Map<String, Object>> availableCounts) {
    this.action = action;
    this.changedModules = changedModules;
    this.moduleCounts = moduleCounts;
    this.availableCounts = availableCounts;
  }

  @Override
  public ReportMessage build() {
    Map<String, Object> properties = new LinkedHashMap<>();
    // E.g. CONVERT_TO_EXTERNAL becomes "convert_to_external"; ENGLISH keeps locale case rules such
    // as the Turkish dotless i out.
    properties.put("action", action.name().toLowerCase(Locale.ENGLISH));
    properties.put("projects-changed", changedModules);
    // Put after the fixed keys, so a count named action or projects-changed replaces them;
    // available counts override module counts.
    properties.putAll(moduleCounts);
    // Asked only now, when the message is built.
    properties.putAll(availableCounts.get());
    return new ReportMessage(EVENT, properties);
  }
}
