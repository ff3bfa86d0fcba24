/*
 * Builds trial-state snapshots for the activation UI from one shared instance that caches whether
 * trial registration can be reached. createTrialInfo combines three values: the cached
 * availability flag, whether a trial footprint exists, and whether the detected trial end date has
 * passed. Once availability has been seen as true, it stays true. While it is false and the last
 * licensing status is invalid, a one-shot check is scheduled on the shared executor a minute
 * later. That check reruns the same logic, so retries chain until the API becomes available or the
 * license becomes valid.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Calendar;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class LiveTrialInfo {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LiveTrialInfo.class);

  /** representation of Trial Info that's updated live */
  private static LiveTrialInfo instance = new LiveTrialInfo();

  /**
   * Sticky cache: once true, the API is never queried again for this instance.
   */
  private final AtomicBoolean trialRegistrationAPIAvailable = new AtomicBoolean(false);
  /**
   * Guards against more than one pending retry being queued at a time.
   */
  private final AtomicBoolean isScheduled = new AtomicBoolean(false);
  private final long delayMs = TimeUnit.MINUTES.toMillis(1);
  private final ScheduledExecutorService executorService = SharedScheduler.getExecutor();

  //region public interface

  public static TrialInfo createTrialInfo() {
    return new SimpleTrialInfo(instance.isTrialRegistrationAPIAvailable(), LicenseUtils.hasFootprintOfTrial(), instance.isTrialLicenseExpired());
  }

  LiveTrialInfo() {
  }

  /**
   * Initialize the cache.
   */
  public static void loadCache() {
    instance.isTrialRegistrationAPIAvailable();
  }

  //endregion

  //region package-private interface

  static void reset() {
    // Starts a fresh cache; a retry already scheduled still runs against the replaced instance.
    instance = new LiveTrialInfo();
  }

  //endregion

  //region private impl

  private boolean isTrialLicenseExpired() {
    Calendar detectedTrialUntil = LicenseUtils.getDetectedTrialEndDate();
    // A missing end date counts as not expired.
    return detectedTrialUntil != null && detectedTrialUntil.before(Calendar.getInstance());
  }

  private boolean isTrialRegistrationAPIAvailable() {
    if (trialRegistrationAPIAvailable.get()) {
      return true;
    }

    boolean apiAvailable = checkTrialRegistrationAPIAvailable();
    log.trace("trialRegistrationAPIAvailable={}", apiAvailable);

    // The cheap get() filters most callers; compareAndSet below lets only one of any racing
    // threads actually schedule.
    if (!apiAvailable && !isScheduled.get()) {
      // Client has no valid license & trial registration unavailable.
      // Register scheduled task to check periodically until trial registration is available.
      LicensingStatus status = Watcher.getInstance().getLastLicensingStatus();
      if (!status.isValid() && isScheduled.compareAndSet(false, true)) {
        executorService.schedule(this::runScheduledTrialRegistrationAPICheck, delayMs, TimeUnit.MILLISECONDS);
      }
    }

    // A false result is cached too, but the early return only triggers on true, so the next call
    // queries again.
    trialRegistrationAPIAvailable.set(apiAvailable);
    return apiAvailable;
  }

  private void runScheduledTrialRegistrationAPICheck() {
    // The flag is cleared before re-checking so that a still-false result can schedule the next
    // retry.
    isScheduled.set(false);
    isTrialRegistrationAPIAvailable();
  }

  private boolean checkTrialRegistrationAPIAvailable() {
    return Watcher.getInstance().getLicensing().isTrialRegistrationAvailable();
  }
  //endregion
}
