package com.talnolio.jrebel.remoting.metrics.provider;

import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;

/**
 * Gives the callback told of each stats event the intake accepted (may be null).
 */
public interface MessagingCallbackProvider {

  /**
   * Null means nobody is told of the accepted event.
   */
  MessageInterceptor get();
}
