package testsupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.function.Executable;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Looks into the metrics intake stand-in and the shared scheduler for tests.
 */
public final class Probes {

  /** The properties of the events of that name the intake stored, oldest first. */
  public static List<JSONObject> events(String name) {
    List<JSONObject> result = new ArrayList<>();
    try {
      // stubs() starts the server if it is not running.
      for (JSONObject event : TestHost.stubs().getMetricsIntake().events()) {
        if (name.equals(event.getString("event"))) result.add(event.getJSONObject("properties"));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return result;
  }

  /** Runs the action while the intake cannot store events (a folder is where its file goes), so it answers 500. */
  public static void whileIntakeRefuses(Executable action) throws Throwable {
    // A folder at the events file's path makes the append fail. A file already there is moved
    // aside and put back even when the action throws.
    Path file = TestHost.stubs().getMetricsIntake().getEventsFile().toPath();
    Path saved = file.resolveSibling(file.getFileName() + ".saved");
    boolean existed = Files.exists(file);
    if (existed) Files.move(file, saved);
    Files.createDirectory(file);
    try {
      action.execute();
    } finally {
      Files.delete(file);
      if (existed) Files.move(saved, file);
    }
  }

  /** The tasks that the call added to the shared scheduler, taken out of its queue so that only the test runs them. */
  public static List<RunnableScheduledFuture<?>> scheduledBy(Runnable call) {
    // This cast holds only while the shared executor is a ScheduledThreadPoolExecutor.
    BlockingQueue<Runnable> queue = ((ScheduledThreadPoolExecutor) SharedScheduler.getExecutor()).getQueue();
    List<Runnable> before = new ArrayList<>(queue);
    call.run();
    List<RunnableScheduledFuture<?>> added = new ArrayList<>();
    for (Runnable task : new ArrayList<>(queue)) {
      // remove returns false when a worker already took the task, and such a task is left out of
      // the result.
      if (!before.contains(task) && queue.remove(task)) added.add((RunnableScheduledFuture<?>) task);
    }
    return added;
  }

  /** Runs a task of {@link #scheduledBy} now; a periodic one is taken out of the queue again. */
  public static void runNow(RunnableScheduledFuture<?> task) {
    task.run();
    ((ScheduledThreadPoolExecutor) SharedScheduler.getExecutor()).getQueue().remove(task);
    // a task that cancelled itself interrupted its runner; the scheduler's worker clears that too
    Thread.interrupted();
  }

  /**
   * Polls every 20 ms for up to 5 s. The AssertionError on timeout is what LicenseDataPanelTest
   * catches.
   */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
      Thread.sleep(20);
    }
  }
}
