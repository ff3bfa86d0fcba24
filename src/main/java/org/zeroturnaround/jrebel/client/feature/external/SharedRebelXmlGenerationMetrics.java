/*
 * Gathers counts of how JRebel-enabled modules produce rebel.xml and sends them as metrics
 * messages. One message goes out right after a conversion, and a status message is sent at most
 * once per calendar week. getMetrics splits the enabled modules into IDE-generated and external
 * sets and tallies build tools among the external ones. For standalone events it also breaks the
 * IDE set down by autoconvert state. The weekly limit rests on a timestamp kept in preferences,
 * which is written only from an interceptor hook after the status message is sent. Counts of
 * available build-tool projects come from a caller-supplied provider, passed on as a supplier.
 */
package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public class SharedRebelXmlGenerationMetrics {

  /**
   * Preference holding the epoch-millisecond time of the last status send; -1 is read when it is
   * absent.
   */
  private static final String PREF_LAST_SENT = "ide.rebel-xml-config.last-send-time";

  private final Metrics metrics = IdeMetricsInstance.getInstance();
  private final ScheduledExecutorService executor = SharedScheduler.getExecutor();

  public void sendConvertMessage(RebelXmlAction action, int changedModules, BuildToolCountProvider provider) {
    // The available-project counts are wrapped in a supplier, not computed here, so the provider
    // is queried only if the builder calls it.
    RebelXmlConfigMessageBuilder message = new RebelXmlConfigMessageBuilder(action, changedModules, getMetrics(true), () -> getAvailableProjectCounts(provider));
    metrics.sendMessage(message);
  }

  public static Map<String, Object> getAdditionalMetrics() {
    return getMetrics(false);
  }

  /**
   * The false form gives five keys, and the true form adds five more. Example: 10 enabled modules,
   * 6 of them IDE-generated, gives projects-total 10, projects-ide 6 and projects-external 4.
   */
  private static Map<String, Object> getMetrics(boolean isSeparateEvent) {
    List<IdeModule> modules = getJRebelModules();
    Map<String, Object> result = new LinkedHashMap<>();

    result.put("projects-total", modules.size());

    List<IdeModule> ideGenModules = SharedExternalAutoConvert.filterToIdeGenerationModules(modules);
    result.put("ide.rebel-xml.projects-ide", ideGenModules.size());

    // subtract matches by equals, so the external set is every enabled module that the IDE filter
    // did not keep.
    List<IdeModule> externalGenModules = subtract(modules, ideGenModules);
    result.put("ide.rebel-xml.projects-external", externalGenModules.size());

    // Only external-generation modules are tallied, and tools other than Gradle or Maven are not
    // counted. The two tallies can therefore add up to less than projects-external.
    result.putAll(getBuildToolCounts(externalGenModules));

    if (isSeparateEvent) {
      List<IdeModule> autoConvertModules = SharedExternalAutoConvert.filterToAutoconvertEnabledModules(ideGenModules);
      List<IdeModule> noAutoConvertModules = subtract(ideGenModules, autoConvertModules);
      result.put("projects-no-autoconvert", noAutoConvertModules.size());

      // Autoconvert-enabled modules that pass the recently-checked filter are counted as not
      // processed. The rest count as lacking the external plugin.
      List<IdeModule> notProcessedModules = SharedExternalAutoConvert.filterRecentlyCheckedModules(autoConvertModules);
      result.put("projects-not-processed", notProcessedModules.size());

      List<IdeModule> noExternalPluginModules = subtract(autoConvertModules, notProcessedModules);
      result.put("projects-no-external-plugin", noExternalPluginModules.size());
      result.put("global-no-autoconvert", IdeInstance.getInstance().isExternalAutoconvertDisabled());
    }

    return result;
  }

  private static List<IdeModule> getJRebelModules() {
    List<IdeModule> result = new ArrayList<>();
    for (IdeModule module : IdeInstance.getInstance().getModules()) {
      if (module.isJRebelEnabled()) result.add(module);
    }
    return result;
  }

  private static Map<String, Object> getBuildToolCounts(List<IdeModule> externalGenModules) {
    Map<String, Object> result = new LinkedHashMap<>();

    int gradle = 0;
    int maven = 0;
    for (IdeModule module : externalGenModules) {
      BuildTool tool = module.getSavedRebelXmlBuildTool();
      if (tool == BuildTool.GRADLE) {
        gradle++;
      } else if (tool == BuildTool.MAVEN) {
        maven++;
      }
    }
    result.put("ide.rebel-xml.projects-gradle", gradle);
    result.put("ide.rebel-xml.projects-maven", maven);

    return result;
  }

  /**
   * Returns a copy of list1 without any element equal to one in list2, with duplicates removed
   * too. Neither input list is modified.
   */
  private static <T> List<T> subtract(List<T> list1, List<T> list2) {
    ArrayList<T> result = new ArrayList<>(list1);
    result.removeAll(list2);
    return result;
  }

  public void scheduleStatusMessage(BuildToolCountProvider provider) {
    SharedRebelXmlGenerationMetrics metrics = new SharedRebelXmlGenerationMetrics();
    Runnable task = () -> metrics.trySendStatus(provider);
    // The first run comes one minute after scheduling, then 1440 minutes after each run ends.
    // Because trySendStatus checks the weekly timestamp, most daily runs send nothing.
    executor.scheduleWithFixedDelay(task, 1, TimeUnit.DAYS.toMinutes(1), TimeUnit.MINUTES);
  }

  private void trySendStatus(BuildToolCountProvider provider) {
    long lastSent = prefs().getLong(PREF_LAST_SENT, -1);
    if (canNotSendStatusEvent(lastSent)) return;
    // The timestamp is set in afterSending, not before sending, so the week is marked only once
    // the send step has run.
    MessageInterceptor interceptor = new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage message) {
        prefs().putLong(PREF_LAST_SENT, System.currentTimeMillis());
      }
    };
    RebelXmlConfigMessageBuilder message = new RebelXmlConfigMessageBuilder(RebelXmlAction.STATUS, 0, getMetrics(true), () -> getAvailableProjectCounts(provider));
    metrics.sendMessage(message, Collections.singletonList(interceptor));
  }

  /**
   * Example: on a Wednesday the week starts at Monday 00:00. A send on Tuesday blocks this one,
   * but a send on the previous Sunday allows it. A send at exactly Monday midnight also allows it,
   * because the test is strictly greater.
   */
  private boolean canNotSendStatusEvent(long lastSent) {
    //has not been sent yet
    if (lastSent == -1) return false;
    return lastSent > startOfCurrentWeek();
  }

  private long startOfCurrentWeek() {
    // Truncation sets the time to midnight, and the loop then steps back at most six days to
    // Monday.
    Calendar cal = DateUtils.truncate(Time.calendar(), Calendar.DATE);
    while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
      cal.add(Calendar.DATE, -1);
    }
    return cal.getTimeInMillis();
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  /**
   * Calls the provider once and reports its Gradle and Maven counts under the "available" keys.
   */
  public static Map<String, Object> getAvailableProjectCounts(BuildToolCountProvider provider) {
    BuildToolCount count = provider.getCount();
    Map<String, Object> result = new LinkedHashMap<>();

    result.put("ide.rebel-xml.projects-gradle-available", count.getGradleCount());
    result.put("ide.rebel-xml.projects-maven-available", count.getMavenCount());

    return result;
  }

  public interface BuildToolCountProvider {

    BuildToolCount getCount();
  }

  /**
   * Immutable pair of counts. Note that the constructor takes maven first, then gradle.
   */
  public static class BuildToolCount {
    private final int maven;
    private final int gradle;

    public BuildToolCount(int maven, int gradle) {
      this.maven = maven;
      this.gradle = gradle;
    }

    public int getMavenCount() {
      return maven;
    }

    public int getGradleCount() {
      return gradle;
    }
  }

}
