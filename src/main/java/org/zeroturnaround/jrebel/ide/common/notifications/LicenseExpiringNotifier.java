/*
 * Warns the user when the current license nears its end date. init subscribes reset to real
 * license status updates. Each reset cancels the running timer and, when the license type is valid
 * and has an end date, schedules a task that calls show with the latest status, first after one
 * minute and then daily. show wraps the status in a LicenseServerStrategy, which allows a warning
 * only in the last 20% of the license period. It also spaces warnings at least 5% of the period
 * apart, tracking the last shown time in preferences.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.Clock;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.common.util.SystemClock;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Periodically checks the current license and shows a notification when it is about to expire.
 */
public class LicenseExpiringNotifier {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseExpiringNotifier.class);

    /**
     * Static and replaceable; every time reading in this class goes through it.
     */
    static Clock CLOCK = new SystemClock();
    private static final String NOTIFICATION_LAST_TIME = "ide.notifications.licenseExpire.lastTime";
    private static final String NOTIFICATION_DONE = "DONE";

    /**
     * Validity seen at the previous reset; starts false, so the first reset never clears the
     * stored last-shown time.
     */
    private boolean isLastLicenseValid;
    private ScheduledFuture<?> timer;

    public void init() {
        Watcher.getInstance().listenForRealLicenseStatus(this::reset);
    }

    void reset(LicensingStatus licenseStatus) {
        resetWrapped(wrap(licenseStatus));
    }

    void resetWrapped(WrappedLicensingStatus licenseStatus) {
        log.info("Reset - lastLicense {} | license = {}", isLastLicenseValid, licenseStatus);
        // Cancelling first keeps at most one scheduled task per notifier, however often the status
        // changes.
        stopTimer();


        // Two valid statuses in a row clear the last-shown time, so the next qualifying check
        // shows the warning again as "nr 1".
        if (isLastLicenseValid && (licenseStatus.isValid())) {
            log.info("Resetting LicenseExpiringNotification preferences");
            PreferencesWrapper.getInstance().getPrefs().remove(NOTIFICATION_LAST_TIME);
        }

        if (licenseStatus.hasValidLicenseType() && licenseStatus.licenseHasExpirationDate()) {
             startTimer();
        }
        isLastLicenseValid = licenseStatus.isValid();
    }

    /**
     * @return shown notification id
     */
    @Nullable
    String show(LicensingStatus licenseStatus) {
        // Returns the id from the notification send call, or null when no popup was shown.
        return showWrapped(wrapToStrategy(licenseStatus));
    }

    String showWrapped(Strategy strategy) {
        log.info("LicenseExpiringNotifier show {}", strategy.licenseStatus);
        if (strategy.canShow()) {
            return checkLicenseExpirationDateAndShowPopupIfNeeded(strategy);
        } else {
            return null;
        }
    }

    @Nullable
    private String checkLicenseExpirationDateAndShowPopupIfNeeded(Strategy strategy) {
        WrappedLicensingStatus licenseStatus = strategy.licenseStatus;
        // Rejects missing or invalid statuses even when canShow passed.
        if (licenseStatus == null || !licenseStatus.isValid()) return null;
        if (strategy.isWithinNotifyRange(licenseStatus) && strategy.shouldShowNotification(licenseStatus)) {
            return strategy.showLicenseAboutToExpirePopup(licenseStatus);
        } else {
            return null;
        }
    }

    static long getNow() {
        return CLOCK.currentTimeMillis();
    }

    private static class LicenseExpiringTask implements Runnable {
        private final LicenseExpiringNotifier notifier;

        LicenseExpiringTask(LicenseExpiringNotifier notifier) {
            this.notifier = notifier;
        }

        @Override
        public void run() {
            // Uses the status the Watcher holds when the task runs, not the one that triggered
            // reset.
            notifier.show(Watcher.getInstance().getLastLicensingStatus());
        }
    }

    private void startTimer() {
        log.trace("starting timer");
        timer = SharedScheduler.getExecutor().scheduleWithFixedDelay(
                new LicenseExpiringTask(this),
                TimeUnit.MINUTES.toMillis(1),
                TimeUnit.DAYS.toMillis(1),
                TimeUnit.MILLISECONDS
        );
    }

    private void stopTimer() {
        if (timer != null) {
            // Passing true interrupts a run in progress, and clearing the field lets startTimer
            // replace it.
            timer.cancel(true);
            timer = null;
        }

    }


    private static Product getProduct() {
        return JRebelClientAdapter.getInstance().getClientSettings().getProduct();
    }

    /* Helpers */

    private static WrappedLicensingStatus wrap(LicensingStatus orig) {
        return new WrappedLicensingStatus(orig);
    }

    private static Strategy wrapToStrategy(LicensingStatus orig) {
        WrappedLicensingStatus wrapped = wrap(orig);
        // Every status is checked with the same strategy; the server and non-server cases only
        // diverge when the popup is built.
        return new LicenseServerStrategy(wrapped);
    }


    /** Strategy to LicenseExpiringNotification for LS */
    private static abstract class Strategy {
        final WrappedLicensingStatus licenseStatus;

        Strategy(WrappedLicensingStatus status) {
            licenseStatus = status;
        }

        /**
         * Null-safe guard applied by showWrapped before any date arithmetic, which needs both the
         * license type and an end date.
         */
        boolean canShow() {
            return licenseStatus != null
                    && licenseStatus.hasValidLicenseType()
                    && licenseStatus.licenseHasExpirationDate();
        };

        abstract boolean isWithinNotifyRange(WrappedLicensingStatus licenseStatus);

        abstract boolean shouldShowNotification(WrappedLicensingStatus licenseStatus);

        @Nullable
        abstract String showLicenseAboutToExpirePopup(WrappedLicensingStatus licenseStatus);
    };

    private static class LicenseServerStrategy extends Strategy {

        LicenseServerStrategy(WrappedLicensingStatus status) {
            super(status);
        }

        @Override
        boolean isWithinNotifyRange(WrappedLicensingStatus licenseStatus) {
            // Always true; the real range check is the 20% test inside shouldShowNotification.
            return true;
        }

        @Override
        boolean shouldShowNotification(WrappedLicensingStatus licenseStatus) {
            log.trace("current time is " + new Date((CLOCK.currentTimeMillis())));
            // the step is 5% of the total license period
            int hoursTotal = getHoursTotal(licenseStatus);

            int hoursLeft = getHoursLeftBeforeExpiration(licenseStatus);
            // Integer division: a 100-day license has 2400 hours, so fivePercent = 120. Warnings
            // then start when at most 480 hours (20 days) remain. If the period is under 20 hours,
            // fivePercent is 0, so only an expired end date passes, and then every run passes the
            // spacing check.
            int fivePercent = hoursTotal / 20;
            log.trace("fivePercent=" + fivePercent);

            // check if we are within the last 20% of the period
            if (hoursLeft > fivePercent * 4) return false;

            // notify at most once per 5% of the license period

            Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
            String notificationLastTime = prefs.get(NOTIFICATION_LAST_TIME);
            if (notificationLastTime == null) {
                prefs.put(NOTIFICATION_LAST_TIME, String.valueOf(getNow()));
                log.info("Show LicenseExpiringNotification nr 1 ({})", getNow());
                return true;
            } else if (StringUtils.isNumeric(notificationLastTime) && -getHoursFromNow(Long.valueOf(notificationLastTime)) >= fivePercent) {
                prefs.put(NOTIFICATION_LAST_TIME, String.valueOf(getNow()));
                log.info("Show LicenseExpiringNotification nr 1+N ({})", getNow());
                return true;
            } else {
                log.info("Skipping LicenseExpiringNotification - shown already (last: {})", notificationLastTime);
            }

            return false;
        }

        @Override
        String showLicenseAboutToExpirePopup(WrappedLicensingStatus licenseStatus) {
            // License server users get a generic warning with a "don't show again" link carrying
            // the LS notification type's command; other users get a day count and renew links.
            if (licenseStatus.hasServerLicense()) {
                return showLicenseAboutToExpirePopupLs(licenseStatus);
            } else {
                return showLicenseAboutToExpirePopupNonLs(licenseStatus);
            }
        }

        String showLicenseAboutToExpirePopupLs(WrappedLicensingStatus licenseStatus) {
            String title = "One of JRebel licenses is about to expire.";
            String message =
                    "Contact your license admin or sales@vendor.example"
                            + "<br><br>"
                            + HtmlUtils.link(NotificationType.LS_LICENSE_ABOUT_TO_EXPIRE.command, "Don't show this again");

            return UserNotifications.getInstance()
                    .startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
                    .immediate()
                    .setType(NotificationType.LS_LICENSE_ABOUT_TO_EXPIRE)
                    .setMessage(new HtmlMessageProducer(title, message))
                    .send();
        }

        String showLicenseAboutToExpirePopupNonLs(WrappedLicensingStatus licenseStatus) {
            // Integer division truncates toward zero: 47 hours left gives 1 ("in 1 day"), and
            // anything from -23 to 23 hours gives 0 ("today").
            int daysLeft = getHoursLeftBeforeExpiration(licenseStatus)/24;
            boolean isEval = licenseStatus.isEvaluation();

            String title = String.format(
                    "JRebel %s will expire %s",
                    isEval ? "trial" : "license",
                    daysLeft == 0 ? "today" : "in " + daysLeft + (daysLeft > 1 ? " days" : " day")
            );

            // Evaluation users are sent to purchase options for the product; others get a buy link
            // built from the underlying licensing status.
            String renewLinkTarget = isEval ?
                    WebLink.getViewPurchaseOptionsLink(getProduct()) :
                    WebLink.getJrebelBuyALicenseLink(licenseStatus.getWrapped());
            String message = "<a href=\"" + renewLinkTarget + "\">Renew</a> " +
                    "or <a href=\"" + "openLicenseActivationEnterLicense" + "\">enter license.</a>";

            return UserNotifications.getInstance()
                    .startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
                    .setMessage(new HtmlMessageProducer(title, message))
                    .send();
        }


        private int getHoursLeftBeforeExpiration(WrappedLicensingStatus licenseStatus) {
            Calendar validUntil = licenseStatus.getLicenseEndDate();
            log.trace("getHoursLeftBeforeExpiration " + validUntil.getTime());
            int hoursFromNow = getHoursFromNow(validUntil.getTimeInMillis());
            log.trace("hoursFromNow " + hoursFromNow);
            return hoursFromNow;
        }

        private int getHoursTotal(WrappedLicensingStatus licenseStatus) {
            Calendar validFrom = licenseStatus.getLicenseStartDate();
            log.trace("getHoursTotal " + validFrom.getTime());
            // Whole hours between start and end date, truncated and narrowed to int.
            int totalHours = (int) TimeUnit.MILLISECONDS.toHours(licenseStatus.getLicenseEndDate().getTimeInMillis() - licenseStatus.getLicenseStartDate().getTimeInMillis());
            log.trace("totalHours " + totalHours);
            return totalHours;
        }

        private int getHoursFromNow(long timestamp) {
            // Positive for future timestamps, negative for past ones, with partial hours truncated
            // toward zero.
            return (int) TimeUnit.MILLISECONDS.toHours(timestamp - getNow());
        }

    }


}
