/*
 * Reports the outcome of switching modules between IDE and external rebel.xml generation, as
 * console log lines and as IDE notifications. The two notify methods pick between a success path,
 * used when at least one module was updated, and a failure path, used when nothing was updated but
 * modules were given. When both are empty, nothing is logged or shown. Every message asks
 * getIdeModuleWord for its noun, so the wording follows the client product at the moment of the
 * call.
 */
package org.zeroturnaround.jrebel.client.feature.external;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class SharedRebelXmlGeneration {
  private static final Log consoleLog = ConsoleLog.getInstance(SharedRebelXmlGeneration.class);

  /**
   * A positive updated count logs the summary and shows a success notice. A count of zero or
   * below, with a non-empty list, shows a failure notice naming the list size. An empty list with
   * zero updates does nothing.
   */
  public static void notifyExternalConvertSummary(List<? extends IdeModule> modules, int updated) {
    if (updated > 0) {
      logConvertedSummary(updated, false);
      sendBulkUpdateNotificationSuccess(updated, false);
    } else if (modules.size() > 0) sendBulkUpdateNotificationFail(modules.size());
  }

  /**
   * Same branching as notifyExternalConvertSummary, but it reports the switch to IDE generation.
   */
  public static void notifyIdeConvertSummary(List<? extends IdeModule> modules, int updated) {
    if (updated > 0) {
      logConvertedSummary(updated, true);
      sendBulkUpdateNotificationSuccess(updated, true);
    } else if (modules.size() > 0) sendBulkUpdateNotificationFail(modules.size());
  }

  /**
   * Only the first letter of the noun is capitalized here, so the sentence starts with "Module" or
   * "Project".
   */
  public static void logConvertedModule(IdeModule module, boolean isIdeGeneration) {
    consoleLog.info("{} {} switched to {} rebel.xml generation.", StringUtils.capitalize(getIdeModuleWord()),
      module.getName(), isIdeGeneration ? "IDE" : "external");
  }

  public static void logFailedToConvertModule(IdeModule module, boolean isIdeGeneration) {
    consoleLog.warn("Failed to switch {} {} to {} rebel.xml generation.", getIdeModuleWord(),
      module.getName(), isIdeGeneration ? "IDE" : "external");
  }

  /**
   * Plural suffix example: a count of 1 gives "1 module switched", and 3 gives "3 modules
   * switched".
   */
  public static void logConvertedSummary(int count, boolean toIdeGeneration) {
    consoleLog.info("{} {}{} switched to {} rebel.xml generation.", count, getIdeModuleWord(),
      count == 1 ? "" : "s", toIdeGeneration ? "IDE" : "external");
  }

  private static void sendBulkUpdateNotificationSuccess(int updated, boolean toIdeGeneration) {
    String title = "JRebel " + getIdeModuleWord() + " settings updated";
    String body = getNotificationBodySuccess(updated, toIdeGeneration);
    HtmlMessageProducer message = new HtmlMessageProducer(title, body);
    // An INFO-level, IDE-area notice that is sent right away and repeats only once.
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
      .setMessage(message)
      .immediate()
      .send();
  }

  private static String getNotificationBodySuccess(int updated, boolean toIdeGeneration) {
    // For 1 the text reads "1 module was successfully configured", and for 2 it reads "2 modules
    // were". The body is HTML, so the break tags and link render in the notice.
    return updated + " " + getIdeModuleWord() + (updated == 1 ? " was" : "s were")
      + " successfully configured to use " + (toIdeGeneration ? "IDE" : "external") + " rebel.xml generation."
      + "<br><br>" + HtmlUtils.link("openJRebelConsole", "More details");
  }

  private static void sendBulkUpdateNotificationFail(int moduleCount) {
    String title = "JRebel " + getIdeModuleWord() + " settings not updated";
    String body = getNotificationBodyFail(moduleCount);
    HtmlMessageProducer message = new HtmlMessageProducer(title, body);
    // Same chain as the success notice but at ERROR level.
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
      .setMessage(message)
      .immediate()
      .send();
  }

  private static String getNotificationBodyFail(int moduleCount) {
      return "Failed to update rebel.xml generation settings for " + moduleCount + " " + getIdeModuleWord() + (moduleCount == 1 ? "" : "s") + ".<br><br>"
        + HtmlUtils.link("openJRebelConsole", "More details");
  }

  private static String getIdeModuleWord() {
    // The product is read again from the client settings on each call rather than cached.
    boolean isIntellij = JRebelClientAdapter.getInstance().getClientSettings().getProduct() == Product.INTELLIJ;
    return isIntellij ? "module" : "project";
  }
}
