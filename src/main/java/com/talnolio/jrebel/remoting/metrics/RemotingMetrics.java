package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;

/**
 * What the host adds to the periodic stats event.
 */
public interface RemotingMetrics {

  /**
   * Gives the callback told once the intake accepted the stats event; that callback may be null.
   */
  MessagingCallbackProvider getMessagingCallbackProvider();

  /** The IDE's own properties. */
  AdditionalMetricsPropertiesProvider getPropertiesProvider();

  /** Stats of the remote servers. */
  AdditionalMetricsPropertiesProvider getRemoteServerStatsProvider();
}
