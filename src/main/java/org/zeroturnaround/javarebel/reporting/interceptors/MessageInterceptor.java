package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Told of a metrics event that the intake accepted.
 */
public interface MessageInterceptor {

  /**
   * Called only after the intake answered with a 2xx status.
   */
  void onSent(ReportMessage message);
}
