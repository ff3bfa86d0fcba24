package org.zeroturnaround.jrebel.client.spi;

/**
 * The IDE's progress indicator for a long task.
 */
public interface ProgressMonitor {

  boolean isCancelled();

  void subTask(String name);
}
