package org.zeroturnaround.jrebel.ide.common.utils;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Runs work on the Swing thread from any thread.
 */
public class SwingUtils {

  /** Runs the task at once on the Swing thread, else queues it there without waiting. */
  public static void safeSwingOperation(Runnable task) {
    if (SwingUtilities.isEventDispatchThread()) {
      // On the Swing thread the task has run before this returns; elsewhere it runs later.
      task.run();
    } else {
      SwingUtilities.invokeLater(task);
    }
  }

  /**
   * Runs the task on the Swing thread and waits for it to complete; a failure of the task is
   * thrown again in the calling thread.
   */
  public static void safeSwingOperationBlocking(Runnable task) {
    if (SwingUtilities.isEventDispatchThread()) {
      // invokeAndWait may not be called from the Swing thread itself, so the task runs directly.
      task.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(task);
    } catch (InterruptedException e) {
      // The interrupt is restored and the method returns, possibly before the task ran.
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      // A checked throwable cannot be thrown again unchanged, so it is wrapped.
      throw new IllegalStateException(cause);
    }
  }
}
