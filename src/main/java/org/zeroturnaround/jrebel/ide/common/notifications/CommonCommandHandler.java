/*
 * Interprets the link commands clicked inside notifications. shouldDismissNotification decides
 * whether the clicked notification closes. handle performs the command and returns true when the
 * link was consumed here; false leaves the link to the caller. In handle, fixed commands are
 * checked first, then block commands, then listeners registered for the link.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class CommonCommandHandler {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CommonCommandHandler.class);

  /**
   * "closeNotification" always dismisses; a registered listener marked DoNotCloseOnClick keeps the
   * notification open; any other link, including one with no listener, dismisses.
   */
  public static boolean shouldDismissNotification(@NotNull String link) {
    if ("closeNotification".equals(link)) {
      return true;
    }
    NotificationLinkListener listener = UserNotifications.getInstance().getLinkClickListener(link);
    if (listener instanceof NotificationLinkListener.DoNotCloseOnClick) {
      return false;
    }
    return true;
  }

  public static boolean handle(@NotNull String link) {
    if ("closeNotification".equals(link)) {
      return true;
    }
    if ("dismissSupportDialogOnboarding".equals(link)) {
      PreferencesWrapper.getInstance()
              .getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      return true;
    }
    // Records the onboarding click like the previous branch but returns false, so the caller still
    // has to act on the link.
    if ("openSupportDialog".equals(link)) {
      PreferencesWrapper.getInstance()
              .getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      return false;
    }
    // Takes an offline seat for the configured lease duration; on failure it logs and posts a
    // one-time licensing error notification, yet still reports the link as handled.
    if ("#prolongOfflineSeat".equals(link)) {
      try {
        int duration = JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
        Watcher.getInstance().getLicensing().goOffline(duration);
      } catch (Exception e) {
        log.warn("Failed to acquire offline seat from License Server.", e);
        UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.ERROR)
                .setMessage(new HtmlMessageProducer("JRebel offline license failed", "Failed to acquire offline seat from License Server. Check the log for details.")).send();
      }
      return true;
    }
    if (NotificationPermissions.isBlockCommand(link)) {
      NotificationPermissions.blockNotificationByCommand(link);
      return true;
    }
    if (handleCustomLinkClickListener(link)) {
      return true;
    }
    return false;
  }

  /**
   * Invokes the listener registered for the link, if any, and returns true only when one exists.
   */
  private static boolean handleCustomLinkClickListener(String link) {
    NotificationLinkListener listener = UserNotifications.getInstance().getLinkClickListener(link);
    if (listener != null) {
      listener.onClick();
    }
    return listener != null;
  }
}
