/*
 * Sends usage statistics from the IDE on a fixed schedule, but only when usage reporting is
 * enabled in the configuration. The constructor builds a properties provider that merges the
 * general metrics properties with remote server stats, and takes the messaging callback provider
 * from the remoting context. init, which may run only once, schedules the runnable from
 * createStatsSendRunnable on the shared scheduler. Each run sends one stats message, then records
 * the send time in preferences.
 */
package org.zeroturnaround.jrebel.ide.common.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class IdeStatsSender {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeStatsSender.class);
  /**
   * Read once when the class loads; when true the schedule below counts in seconds instead of
   * minutes (first run after 1s, then every 60s).
   */
  private static final Boolean TEST_MODE = RebelConf.getBooleanOrDefault("rebel.ide.test.fast_stats", false);

  private final AdditionalMetricsPropertiesProvider propertiesProvider;
  private final MessagingCallbackProvider callbackProvider;
  private final RemotingContext context;

  /**
   * Guarded by the synchronized init; set even when reporting is disabled, so a second init call
   * always throws.
   */
  private boolean started = false;

  public synchronized void init() {
    if (started) {
      throw new IllegalStateException("Instance has already been initialized");
    }
    if (JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault()) {
      log.debug("Scheduling stats sending");
      Runnable runnable = createStatsSendRunnable();
      // First send after 1 minute, then 60 minutes after each run finishes, so slow sends never
      // overlap.
      SharedScheduler.getExecutor()
              .scheduleWithFixedDelay(runnable, 1, 60, TEST_MODE ? TimeUnit.SECONDS : TimeUnit.MINUTES);
    } else {
      log.info("Not sending stats as usage reporting is disabled");
    }

    started = true;
  }

  public IdeStatsSender(RemotingContext context) {
    this.context = context;
    propertiesProvider = createPropertiesProvider();
    callbackProvider = context.getMetrics().getMessagingCallbackProvider();
  }

  private AdditionalMetricsPropertiesProvider createPropertiesProvider() {
    AdditionalMetricsPropertiesProvider propertiesProvider = context.getMetrics().getPropertiesProvider(); 
    AdditionalMetricsPropertiesProvider serverStatsProvider = context.getMetrics().getRemoteServerStatsProvider();

    AdditionalMetricsPropertiesProvider propertiesProviderWithRemoteStats = new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        // Built fresh on every get; server stats are added second, so on a duplicate key the
        // server stats value replaces the general one.
        Map<String, Object> result = new LinkedHashMap<>();
        result.putAll(propertiesProvider.get());
        result.putAll(serverStatsProvider.get());

        log.debug("IDE provided additional properties: {}", result);
        return result;
      }
    };

    return propertiesProviderWithRemoteStats;
  }

  /**
   * Metrics and preferences are looked up once here and captured by the runnable, not re-fetched
   * on each run.
   */
  Runnable createStatsSendRunnable() {
    Metrics metrics = IdeMetricsInstance.getInstance();

    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    return new Runnable() {
      @Override
      public void run() {
        try {
          metrics.sendStatsMessage(true, propertiesProvider.get(), callbackProvider.get());
          // Only reached when the send did not throw, so the stored timestamp marks the last
          // successful send.
          prefs.putLong("send-stats-from-ide", System.currentTimeMillis());
          log.debug("Sent ide stats");
        } catch (Exception e) {
          log.debug("Sending stats failed", e);
        }
      }
    };
  }

}
