package org.zeroturnaround.jrebel.client.startup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The one scheduled executor of the library; its threads are daemons.
 */
public class SharedScheduler {

  /**
   * Two threads, all named "rebel-shared-scheduler". As daemons, pending tasks do not keep the JVM
   * running.
   */
  private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, runnable -> {
    Thread thread = new Thread(runnable, "rebel-shared-scheduler");
    thread.setDaemon(true);
    return thread;
  });

  public static ScheduledExecutorService getExecutor() {
    return EXECUTOR;
  }
}
