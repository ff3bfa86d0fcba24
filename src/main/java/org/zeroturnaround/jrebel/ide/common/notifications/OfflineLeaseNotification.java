/*
 * Watches real license status changes and, for an offline lease longer than 25 hours, schedules a
 * repeating check on the shared scheduler that warns once when less than one day of the lease
 * remains. The warning offers renewal if the license server answers; otherwise it is shown in a
 * plain offline form after a second unreachable check. updateState cancels any earlier timer
 * before scheduling, so each status change leaves at most one check running. The timer field is
 * shared by the listener and the task, and the task stops it after warning or when the lease is no
 * longer offline.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

import static org.zeroturnaround.common.util.HtmlUtils.link;
import static org.zeroturnaround.common.util.HtmlUtils.whiteSpace;

/**
 * Shows notification about JRebel Offline seat expiration.
 */
public class OfflineLeaseNotification {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(OfflineLeaseNotification.class);

  /**
   * Test mode shortens the check period to two minutes and makes the task treat every offline
   * lease as already inside its last day.
   */
  private static final boolean TEST_MODE = RebelConf.getBooleanOrDefault("rebel.ide.test.offlineseatexpiring", false);

  private static final long INITIAL_DELAY = TimeUnit.SECONDS.toMillis(30);
  private static final long CHECK_PERIOD = TEST_MODE ? TimeUnit.MINUTES.toMillis(2) : TimeUnit.HOURS.toMillis(1);

  /**
   * Created by the first init call, which also registers it as the license status listener; later
   * init calls do nothing.
   */
  private static OfflineLeaseNotification instance;
  private ScheduledFuture<?> timer;

  public static void init() {
    if (instance == null) {
      instance = new OfflineLeaseNotification();
      Watcher.getInstance().listenForRealLicenseStatus(instance::updateState);
    }
  }

  void updateState(LicensingStatus status) {
    // Cancelling first means a status change that is not a long offline lease also stops any check
    // still running.
    stopTimer();

    SDKLicenseInfo licenseInfo = status.license;
    if (licenseInfo != null && licenseInfo.isOfflineLease()) {
      // Length of the whole lease, not the time left: for example, a 48 hour lease is 172,800,000
      // ms, above the 90,000,000 ms limit, so it is checked, while a 24 hour lease is never
      // checked.
      long offlineLeaseDuration = licenseInfo.getValidUntil().getTimeInMillis() - licenseInfo.getValidFrom().getTimeInMillis();
      if (offlineLeaseDuration > TimeUnit.HOURS.toMillis(25)) {
        log.debug("Have offline lease with duration {} ms - scheduling checking status", offlineLeaseDuration);
        // The first check runs after 30 seconds, and each later one runs one period after the
        // previous run ends.
        timer = SharedScheduler.getExecutor().scheduleWithFixedDelay(new LicenseCheckTask(),
            INITIAL_DELAY,
            CHECK_PERIOD,
            TimeUnit.MILLISECONDS);
      } else {
        log.debug("Lease is too short - {} ms - will not schedule checking", offlineLeaseDuration);
      }
    } else {
      log.debug("Not an offline lease - will not schedule checking");
    }
  }

  /**
   * Shows online or offline variant of notification.
   */
  private void showNotificationAboutExpiration(boolean licenseServerOnline) {
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
        .setType(getNotificationType(licenseServerOnline))
        .setMessage(new HtmlMessageProducer("JRebel offline seat expiring", getNotificationBody(licenseServerOnline)))
        .immediate()
        .send();
  }

  private NotificationType getNotificationType(boolean licenseServerOnline) {
    return licenseServerOnline ? NotificationType.OFFLINE_LEASE_LS_ONLINE : NotificationType.OFFLINE_LEASE_LS_OFFLINE;
  }

  private String getNotificationBody(boolean licenseServerOnline) {
    // The command behind "Don't show this again" comes from the notification type, so each variant
    // is dismissed separately.
    String command = getNotificationType(licenseServerOnline).command;
    if (licenseServerOnline) {
      return String.format("%s<br/><br/>%s%s%s%s%s",
          "JRebel offline seat is about to expire. Do you want to renew it?",
          link("#prolongOfflineSeat", "Renew"),
          whiteSpace(4),
          link("closeNotification", "Not now"),
          whiteSpace(4),
          link(command, "Don't show this again"));
    } else {
      return String.format("%s<br/><br/>%s%s%s",
          "JRebel offline seat is about to expire.",
          link("closeNotification", "Ok"),
          whiteSpace(4),
          link(command, "Don't show this again"));
    }
  }

  private void stopTimer() {
    if (timer != null) {
      // Passing true may interrupt a run in progress, which matters when the task stops its own
      // timer from inside run.
      timer.cancel(true);
      timer = null;
    }
  }

  class LicenseCheckTask implements Runnable {

    /**
     * Belongs to one task instance, so every status change starts a fresh task with a cleared
     * flag.
     */
    private boolean couldNotConnectLicenseServer = false;

    @Override
    public void run() {
      // Reads the latest license info on each run instead of the status given to updateState, so
      // lease changes between runs are seen.
      SDKLicenseInfo licenseInfo = Watcher.getInstance().getLastLicensingInfo();

      if (licenseInfo != null && licenseInfo.isOfflineLease()) {
        // Time until 24 hours before expiry: with 30 hours left this is 6 hours and the task
        // waits; with 20 hours left it is minus 4 hours and the warning may be shown.
        long timeUntilCanShowNotification = licenseInfo.getValidUntil().getTimeInMillis() - System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        if (TEST_MODE) {
          timeUntilCanShowNotification = -1;
        }

        if (timeUntilCanShowNotification < 0) {
          if (isLicenseServerAccessible()) {
            log.debug("LS is accessible - showing online variant");
            showNotificationAboutExpiration(true);
            stopTimer();
          } else if (couldNotConnectLicenseServer) {
            log.debug("Wasn't able to connect to LS - showing offline variant");
            showNotificationAboutExpiration(false);
            stopTimer();
          } else {
            // The first failed check only sets the flag; if the server is still unreachable one
            // period later, the offline variant is shown.
            log.debug("License Server was not accessible, waiting for another hour");
            couldNotConnectLicenseServer = true;
          }
        } else {
          log.debug("Need to wait {} ms longer until can show notification", timeUntilCanShowNotification);
        }
      } else {
        log.debug("Not on offline lease - cancelling timer");
        stopTimer();
      }
    }

    /**
     * Check whether we can connect to LS.
     */
    private boolean isLicenseServerAccessible() {
      try {
        Watcher.getInstance().getLicensing().checkLicenseServerAvailability();
        return true;
      } catch (Exception ex) {
        log.debug("LS is offline: {}", ex.getMessage());
        return false;
      }
    }
  }

}
