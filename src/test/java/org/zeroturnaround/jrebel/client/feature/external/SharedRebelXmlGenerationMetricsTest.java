package org.zeroturnaround.jrebel.client.feature.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RunnableScheduledFuture;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGenerationMetrics.BuildToolCount;
import org.zeroturnaround.jrebel.client.feature.external.SharedRebelXmlGenerationMetrics.BuildToolCountProvider;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;
import testsupport.Probes;
import testsupport.TestHost;

class SharedRebelXmlGenerationMetricsTest {
  static { TestHost.install(); }

  private static final String EVENT = "ide.rebel-xml-config";
  /**
   * The preference holding the time of the last weekly status send.
   */
  private static final String PREF_LAST_SENT = "ide.rebel-xml-config.last-send-time";

  private final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
  /**
   * BuildToolCount(3, 5) shows up as projects-maven-available 3 and projects-gradle-available 5 in
   * every payload.
   */
  private final BuildToolCountProvider provider = () -> new BuildToolCount(3, 5);

  /**
   * Component names match IdeModule's getters, so the record's accessors implement the interface.
   */
  record Module(String getName, boolean isJRebelEnabled, BuildTool getSavedRebelXmlBuildTool,
                long getLastAutoconvertCheckTime) implements IdeModule {
  }

  /** The host's modules: two external ones, two of IDE generation (one checked just now), one without JRebel. */
  private static void host(boolean autoconvertDisabled) {
    // Four modules have JRebel on: m and g use external generation (Maven, Gradle), checked and
    // new use IDE generation; off is left out of every count.
    List<Module> modules = List.of(new Module("m", true, BuildTool.MAVEN, 0), new Module("g", true, BuildTool.GRADLE, 0),
        new Module("checked", true, null, System.currentTimeMillis()), new Module("new", true, null, 0),
        new Module("off", false, null, 0));
    IdeInstance.setInstance(new IdeInstance() {
      public List<Module> getModules() {
        return modules;
      }

      public boolean isExternalAutoconvertDisabled() {
        return autoconvertDisabled;
      }
    });
  }

  /**
   * Expected payload: total 4, two IDE and two external, one Maven and one Gradle; the caller
   * gives the counts that vary by action.
   */
  private static Map<String, Object> counts(String action, int changed, int noAutoconvert, int notProcessed,
                                            int noPlugin, boolean globalOff) {
    return new JSONObject().put("action", action).put("projects-changed", changed).put("projects-total", 4)
        .put("ide.rebel-xml.projects-ide", 2).put("ide.rebel-xml.projects-external", 2)
        .put("ide.rebel-xml.projects-gradle", 1).put("ide.rebel-xml.projects-maven", 1)
        .put("projects-no-autoconvert", noAutoconvert).put("projects-not-processed", notProcessed)
        .put("projects-no-external-plugin", noPlugin).put("global-no-autoconvert", globalOff)
        .put("ide.rebel-xml.projects-gradle-available", 5).put("ide.rebel-xml.projects-maven-available", 3).toMap();
  }

  /**
   * Returns the one event this send adds; the size check fails if it sent none or more than one.
   */
  private Map<String, Object> sendConvert(RebelXmlAction action, int changed) {
    int before = Probes.events(EVENT).size();
    new SharedRebelXmlGenerationMetrics().sendConvertMessage(action, changed, provider);
    List<JSONObject> events = Probes.events(EVENT);
    assertEquals(before + 1, events.size());
    return events.get(before).toMap();
  }

  @Test
  void convertMessageCarriesModuleAndAvailableCounts() {
    host(false);
    // With autoconvert on globally, no IDE module counts as no-autoconvert; changed is echoed from
    // the argument.
    assertEquals(counts("convert_to_external", 2, 0, 1, 1, false), sendConvert(RebelXmlAction.CONVERT_TO_EXTERNAL, 2));
  }

  @Test
  void globallyDisabledAutoconvertCountsEveryIdeModuleAsNoAutoconvert() {
    host(true);
    // With autoconvert off globally, both IDE modules count as no-autoconvert and none as not
    // processed or lacking the plugin.
    assertEquals(counts("convert_to_ide", 1, 2, 0, 0, true), sendConvert(RebelXmlAction.CONVERT_TO_IDE, 1));
  }

  @Test
  void weeklyStatusSentOncePerWeekAndTimeStoredOnlyAfterIntakeAnswered() throws Throwable {
    host(false);
    prefs.remove(PREF_LAST_SENT);
    List<RunnableScheduledFuture<?>> tasks =
        Probes.scheduledBy(() -> new SharedRebelXmlGenerationMetrics().scheduleStatusMessage(provider));
    // Exactly one repeating task is scheduled; the test runs it by hand instead of waiting.
    assertEquals(1, tasks.size());
    RunnableScheduledFuture<?> daily = tasks.get(0);

    // A send the intake refuses must not store the time, so the next run tries again.
    Probes.whileIntakeRefuses(() -> Probes.runNow(daily));
    assertNull(prefs.get(PREF_LAST_SENT));

    int before = Probes.events(EVENT).size();
    Probes.runNow(daily);
    // Two runs in a row send only one status, because the first stored its time.
    Probes.runNow(daily);
    List<JSONObject> events = Probes.events(EVENT);
    assertEquals(before + 1, events.size());
    assertEquals(counts("status", 0, 0, 1, 1, false), events.get(before).toMap());

    long mondayMidnight = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    // A last send stamped exactly at this Monday's local midnight does not block a new send.
    prefs.putLong(PREF_LAST_SENT, mondayMidnight);
    Probes.runNow(daily);
    assertEquals(before + 2, Probes.events(EVENT).size());
  }
}
