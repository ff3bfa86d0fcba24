/*
 * Handles reload-callback notifications from the core by possibly showing a one-off encouragement
 * popup. A stored boolean preference records that the callback has been handled. Any other message
 * type gets false so it can go elsewhere.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class ReloadCallbackHandler extends AbstractHandler {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ReloadCallbackHandler.class);

  @Override
  public boolean handle(NotificationMessage message, String serverId) {
    if (isSameType(IDENotifications.IDENotificationType.RELOAD_CALLBACK, message)) {
      showFirstReloadNotification(serverId);

      return true;
    }

    return false;
  }

  private void showFirstReloadNotification(String serverId) {
    // The preference is read with false as its default argument.
    BooleanPreference seenFirstReloadNotification = PreferencesWrapper.getInstance()
        .getBooleanPref("ide.hasSeenFirstReloadNotification", false);

    // Boolean.TRUE.equals also treats a null value as not yet seen.
    Boolean seenFirstReloadNotificationValue = seenFirstReloadNotification.getValue();

    if (Boolean.TRUE.equals(seenFirstReloadNotificationValue)) {// If value present and set to false, then show this message
      return;
    }

    log.debug("Received reloadcallback from core, pref value: {}", seenFirstReloadNotificationValue);

    // The popup appears only when the preference reports isPresent. Either way the value is then
    // stored as true, so every later callback returns early at the check above.
    if (seenFirstReloadNotification.isPresent()) {
      // The condition turns false while the setup guide is open, which suppresses the popup at
      // that time.
      showNotification(Level.INFO,
          new HtmlMessageProducer("JRebel", "First redeploy prevented! You're on the right track! Keep on!"),
          null,
          serverId,
          (source, notification) -> !JRebelClientAdapter.getInstance().isSetupGuideOpened());
    }

    seenFirstReloadNotification.setValue(true);
  }
}
