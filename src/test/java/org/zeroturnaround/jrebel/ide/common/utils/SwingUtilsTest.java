package org.zeroturnaround.jrebel.ide.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import testsupport.TestHost;

class SwingUtilsTest {
  static { TestHost.install(); }

  @Test
  void blockingRunsOnTheSwingThreadAndHandsBackItsFailure() {
    AtomicBoolean onSwingThread = new AtomicBoolean();
    SwingUtils.safeSwingOperationBlocking(() -> onSwingThread.set(SwingUtilities.isEventDispatchThread()));
    assertTrue(onSwingThread.get());

    // A failure in the task is thrown again in the caller with its own type and message.
    IllegalStateException failure = assertThrows(IllegalStateException.class,
        () -> SwingUtils.safeSwingOperationBlocking(() -> { throw new IllegalStateException("task failed"); }));
    assertEquals("task failed", failure.getMessage());
  }
}
