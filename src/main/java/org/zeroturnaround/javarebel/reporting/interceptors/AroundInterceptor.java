package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public abstract class AroundInterceptor implements MessageInterceptor {

  @Override
  public final void onSent(ReportMessage message) {
    afterSending(message);
  }

  /** Runs only after the intake answered with a 2xx status. */
  protected abstract void afterSending(ReportMessage message);
}
