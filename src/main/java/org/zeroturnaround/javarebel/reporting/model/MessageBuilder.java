package org.zeroturnaround.javarebel.reporting.model;

/**
 * Builds a metrics event when it is sent.
 */
public interface MessageBuilder {

  /**
   * Metrics.sendMessage calls this inside its try, so an exception is logged, not raised.
   */
  ReportMessage build();
}
