package org.zeroturnaround.jrebel.ide.common.nps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Timer;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSSender;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * NPS Notification shower class.
 * NPS Notification can be shown after defined time. After every reason which
 * we can't show message, showing will be rescheduled after {@value IdeNPSShower#RETRY_DELAY_IN_MS}
 */
public class IdeNPSShower implements NPSStartup.NPSShower {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeNPSShower.class);

  /**
   * Holds the single shower; init sets it once and later calls only log a warning.
   */
  private static final AtomicReference<IdeNPSShower> INSTANCE = new AtomicReference<>();
  private final Controller controller;


  /**
   * Group 1 captures a run of digits with an optional leading dot; group 2 matches any non-digit
   * run, which ends extraction.
   */
  private static final Pattern VERSION = Pattern.compile("(?:\\.?([\\d]+))|([\\D]+)");
  private static final int RETRY_DELAY_IN_MS = 60000;

  /**
   * The first call wins; NPSStartup is handed the shower either at once or after the extra delay,
   * via a one-shot Swing timer on the event thread.
   */
  public static synchronized void init(int extraDelayInMilliseconds, Controller controller) {

    final IdeNPSShower newShower = new IdeNPSShower(controller);

    if (INSTANCE.compareAndSet(null, newShower)) {
      final Runnable task = new Runnable() {
        @Override
        public void run() {
          NPSStartup.init(newShower);
          log.info("NPS Shower instance has been inited");
        }
      };

      if (extraDelayInMilliseconds > 0) {
        //This will trigger showing after <code>extraDelayInMilliseconds</code> after specified time from NPSStartup.
        Timer timer = new Timer(extraDelayInMilliseconds, e -> task.run());
        timer.setRepeats(false);
        timer.start();
      } else {
        task.run();
      }
    } else {
      log.warn("Detected attempt to re-init NPS Shower!");
    }

  }

  private IdeNPSShower(Controller controller) {
    this.controller = controller;
  }

  public static IdeNPSShower getInstance() {
    return INSTANCE.get();
  }

  @Override
  public void showNotification(long showAfterMilliseconds) {

    log.info("Request to show NPS in " + showAfterMilliseconds + "ms");

    // The delay is cast to int, so values above Integer.MAX_VALUE milliseconds would wrap. The
    // timer fires once on the Swing event thread.
    Timer timer = new Timer((int)showAfterMilliseconds, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        log.info("Creating NPS");
        if (!controller.canShow()) {
          log.info("Cannot show NPS, rescheduling showing");
          // When the controller refuses, a new one-shot timer is scheduled with the 60 second
          // retry delay, and this repeats until showing is allowed.
          showNotification(RETRY_DELAY_IN_MS);
          return;
        }

        controller.doShow(new NPSListener() {
          @Override
          public void onShow() {
            log.info("NPS form is shown");
            NPSStartup.onNotificationDisplayed();
          }

          @Override
          public void onCancel() {
            log.info("NPS form canceled by user");
            NPSStartup.onNotificationClosed();
          }

          @Override
          public void onSelected(int score) {
            log.info("Selected NPS score : {}", score);
            try {
              new NPSSender().report(score, controller.getActiveRemoteServerCount(), getIdeType() + extractVersion());
            } finally {
              NPSStartup.onNotificationClosed();
            }
            log.info("NPS score has been sent");
          }

        });
      }
    });
    timer.setRepeats(false);
    timer.start();
  }

  private String getIdeType() {
    return JRebelClientAdapter.getInstance().getClientSettings().getIdeName().toLowerCase(Locale.ENGLISH);
  }

  /**
   * Turns the plugin version into a digits-only infix, stopping at the first non-numeric part,
   * e.g. "1.2-beta" gives "12".
   */
  private String extractVersion() {
    String versionText = JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion();
    if (versionText == null || versionText.isEmpty()) {
      //nothing to extract
      return "";
    }

    //3.10 -> 310
    //3.10.1 -> 3101
    //212.13401 -> 21213401
    //0.9.123 -> 09123
    final StringBuilder buffer = new StringBuilder();
    final Matcher matcher = VERSION.matcher(versionText.trim());
    while (matcher.find()) {
      String num = matcher.group(1);
      // A non-digit match means a suffix has been reached; anything after it is ignored.
      if (num == null) {
        break;
      }
      buffer.append(num);
    }
    final String result = buffer.toString();
    log.info("Prepared NPS infix : " + result + " (from " + versionText + ")");
    return result;
  }

  public interface Controller {

    /**
     * @return count of active remote servers.
     */
    int getActiveRemoteServerCount();

    /**
     * Create and show NPS form. Implementation should show NPS form and report
     * about any changes using callbacks {@link org.zeroturnaround.jrebel.ide.common.nps.NPSListener}
     *
     * @param listener current listener.
     */
    void doShow(NPSListener listener);

    /**
     * This condition purposed to just check if NPS form can be shown.
     * May be it will be shown now, some later.
     *
     * @return true, is NPS can be shown
     */
    boolean canShow();

  }

}
