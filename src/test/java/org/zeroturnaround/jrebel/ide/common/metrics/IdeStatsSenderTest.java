package org.zeroturnaround.jrebel.ide.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import testsupport.Probes;
import testsupport.TestHost;

class IdeStatsSenderTest {
  static { TestHost.install(); }

  private static final String PREF_SENT = "send-stats-from-ide";

  private final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
  private final List<ReportMessage> accepted = new CopyOnWriteArrayList<>();

  /** The host's remoting side: both providers name "shared", and a callback records accepted events. */
  private final RemotingContext context = () -> new RemotingMetrics() {
    public MessagingCallbackProvider getMessagingCallbackProvider() {
      return () -> accepted::add;
    }

    public AdditionalMetricsPropertiesProvider getPropertiesProvider() {
      return () -> Map.of("ide-property", "x", "shared", "ide");
    }

    public AdditionalMetricsPropertiesProvider getRemoteServerStatsProvider() {
      return () -> Map.of("remote-servers", 2, "shared", "server");
    }
  };

  @BeforeEach
  void clean() {
    // The preference store is shared by every test, so the sent time from an earlier run is
    // removed first.
    prefs.remove(PREF_SENT);
    // The second test turns usage reporting off; it is cleared here so the next test starts with
    // reporting on.
    System.clearProperty("rebel.usage_reporting");
  }

  @Test
  void scheduledSendPostsMergedPropertiesAndStoresTime() {
    // init must schedule exactly one task. The test runs that task itself instead of waiting for
    // its delay.
    List<RunnableScheduledFuture<?>> tasks = Probes.scheduledBy(new IdeStatsSender(context)::init);
    assertEquals(1, tasks.size());
    // The "stats" event log is shared across tests, so only events after this count are checked.
    int before = Probes.events("stats").size();
    long start = System.currentTimeMillis();

    Probes.runNow(tasks.get(0));

    List<JSONObject> events = Probes.events("stats");
    assertEquals(before + 1, events.size());
    // Where both providers give "shared", the server stats value wins. "from-ide" is always added
    // as true.
    assertEquals(Map.of("ide-property", "x", "remote-servers", 2, "shared", "server", "from-ide", true),
        events.get(before).toMap());
    assertEquals(1, accepted.size());
    // The stored value is the send time, so it cannot be earlier than the test start.
    assertTrue(prefs.getLong(PREF_SENT, -1) >= start);
  }

  @Test
  void reportingOffSchedulesNothingAndSecondInitThrows() {
    // With reporting off, init schedules nothing but still counts as done, so a second init
    // throws.
    System.setProperty("rebel.usage_reporting", "false");
    IdeStatsSender sender = new IdeStatsSender(context);
    assertTrue(Probes.scheduledBy(sender::init).isEmpty());
    assertThrows(IllegalStateException.class, sender::init);
  }

  @Test
  void failedSendStoresNothing() throws Throwable {
    // When the intake refuses the event, no sent time is stored and no accepted event is reported.
    Probes.whileIntakeRefuses(new IdeStatsSender(context).createStatsSendRunnable()::run);
    assertNull(prefs.get(PREF_SENT));
    assertTrue(accepted.isEmpty());
  }
}
