package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;

/**
 * The host's remoting side, as far as metrics need it.
 */
public interface RemotingContext {

  /**
   * The hooks the host adds to the periodic stats event.
   */
  RemotingMetrics getMetrics();
}
