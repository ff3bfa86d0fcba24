/*
 * Queues an info notification that points the user to the support dialog after a one hour delay,
 * five seconds in test mode. It records each display in persistent preferences. The same
 * suppression rules are checked before queuing and again through the notification's condition, so
 * a click or dialog opening during the delay still prevents the display. The result is at most two
 * displays at least 14 days apart, and none once the support dialog has been opened or the
 * notification clicked.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

import static org.zeroturnaround.common.util.HtmlUtils.link;
import static org.zeroturnaround.common.util.HtmlUtils.whiteSpace;

public class SupportDialogOnboardingNotifier {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportDialogOnboardingNotifier.class);

  /**
   * Public so other code can set these flags; recordSupportDialogOpened sets the first, while this
   * class only reads the second.
   */
  public static final String PREF_IDE_SUPPORT_DIALOG_OPENED =  "ide-support.dialog-opened";
  public static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED = "ide-support.onboarding-notification-clicked";
  private static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN = "ide-support.onboarding-notification-nr-times-shown";
  private static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_LAST_TIME_SHOWN = "ide-support.onboarding-notification-last-time-shown";

  /**
   * The two limits mean the notification is shown no more than twice and waits at least 14 days
   * between showings.
   */
  private static final int IDE_SUPPORT_ONBOARDING_NOTIFICATION_MAX_TIMES_SHOWN = 2;
  private static final int IDE_SUPPORT_ONBOARDING_NOTIFICATION_DAYS_UNTIL_RESHOW = 14;

  private final IntegerPreference nrTimesSupportDialogNotificationShownPref =
      PreferencesWrapper.getInstance().getIntegerPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN, 0);
  /**
   * A default of 0 means never shown, so the 14 day rule does not block the first display.
   */
  private final LongPreference lastTimeSupportDialogNotificationShownPref =
      PreferencesWrapper.getInstance().getLongPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_LAST_TIME_SHOWN, 0L);

  SupportDialogOnboardingNotifier() {
  }

  public static void show() {
    // A fresh instance per call, so the preference objects are fetched again each time.
    new SupportDialogOnboardingNotifier().showSupportDialogOnboardingNotification();
  }

  private void showSupportDialogOnboardingNotification() {
    if (shouldSuppressNotification()) {
      return;
    }

    //the onboarding message is shown after 1 hour
    long showDelay = TimeUnit.HOURS.toMillis(1);
    if (RebelConf.getBooleanOrDefault("rebel.ide.test.fast_support_notification", false)) {
      //speed up showing the notification for testing purposes
      showDelay = TimeUnit.SECONDS.toMillis(5);
    }

    String title = "Need help with JRebel?";

    String body;
    // VS Code users get the menu path of its JRebel view and other IDEs get the Help menu path;
    // both use the same link commands.
    if (Product.VSCODE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct())) {
      body = "Issues with JRebel? Get in touch using <b>JRebel View > Dashboard > Request Support</b>.<br><br>" +
              link("openSupportDialog", "Request support now") + whiteSpace(5) +
              link("dismissSupportDialogOnboarding", "Don't show this again");
    } else {
      body = "Issues with JRebel? Get in touch using <b>Help > JRebel > Submit a Support Ticket</b>.<br><br>" +
              link("openSupportDialog", "Open the dialog now") + whiteSpace(5) +
              link("dismissSupportDialogOnboarding", "Don't show this again");
    }

    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
            .setDelayBeforeFirstShow(showDelay)
            .setMessage(new HtmlMessageProducer(title, body))
            .addStateListener(new UserNotificationEventListener() {
              @Override
              public void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
                // Only SHOWN events update the count and timestamp, so a notification blocked by
                // its condition does not use up one of the two showings.
                if (NotificationEvent.SHOWN.equals(event)) {
                  nrTimesSupportDialogNotificationShownPref.increment();
                  lastTimeSupportDialogNotificationShownPref.setValue(System.currentTimeMillis());
                }
              }})
            .setCondition((source, notification) -> !shouldSuppressNotification())
            .send();
  }

  /**
   * Returns true on the first rule that matches: notification clicked, shown twice, shown within
   * 14 days, or support dialog opened.
   */
  boolean shouldSuppressNotification() {
    BooleanPreference hasClickedSupportDialogNotificationPref =
            PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED, false);
    BooleanPreference hasOpenedSupportDialogPref =
            PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_SUPPORT_DIALOG_OPENED, false);

    if (hasClickedSupportDialogNotificationPref.getValue()) {
      log.trace("The onboarding notification has been clicked already, skipping...");
      return true;
    }

    if (nrTimesSupportDialogNotificationShownPref.getValue() >= IDE_SUPPORT_ONBOARDING_NOTIFICATION_MAX_TIMES_SHOWN) {
      log.trace("The onboarding notification has been shown twice already, skipping...");
      return true;
    }

    // For example, a last display 10 days ago is less than 14 days and suppresses the
    // notification; one 15 days ago allows it.
    if (System.currentTimeMillis() - lastTimeSupportDialogNotificationShownPref.getValue()
        < TimeUnit.DAYS.toMillis(IDE_SUPPORT_ONBOARDING_NOTIFICATION_DAYS_UNTIL_RESHOW)) {
      log.trace("Showed the onboarding notification less than 2 weeks ago, skipping...");
      return true;
    }

    if (hasOpenedSupportDialogPref.getValue()) {
      log.trace("The Support Dialog has been opened already, skipping...");
      return true;
    }

    log.trace("Scheduling onboarding notification.");
    return false;
  }

  public static void recordSupportDialogOpened() {
    log.trace("Support Dialog opened, must not show onboarding notification anymore...");
    // Once this flag is set, shouldSuppressNotification always returns true, including for a
    // notification already queued.
    PreferencesWrapper.getInstance().getBooleanPref(PREF_IDE_SUPPORT_DIALOG_OPENED, false).setValue(true);
  }
}
