package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.Map;

/**
 * Properties added to a metrics event; asked on every send.
 */
public interface AdditionalMetricsPropertiesProvider {

  /**
   * Asked again on each send, so values may differ between events.
   */
  Map<String, Object> get();
}
