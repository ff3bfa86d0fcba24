package org.zeroturnaround.jrebel.ide.common.utils;

import com.talnolio.javarebel.conf.EnvironmentConf;

import java.awt.Desktop;
import java.net.URI;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;

/**
 * Web pages of the vendor, on the active environment's web address, and opening them.
 */
public class WebLink {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(WebLink.class);

  /**
   * Opens the link in the system browser off the calling thread; a failure is only logged.
   */
  public static void browseAsync(String link) {
    Thread thread = new Thread(() -> {
      try {
        // An unsupported Desktop and a malformed link both end in the catch, so the caller never
        // sees them.
        Desktop.getDesktop().browse(URI.create(link));
      } catch (Exception e) {
        log.warn("Could not open " + link, e);
      }
    }, "rebel-browse");
    // Daemon, so a browser launch that hangs does not keep the JVM running.
    thread.setDaemon(true);
    thread.start();
  }

  public static String getViewPurchaseOptionsLink(Product product) {
    // A product named X_Y gives the web address followed by /buy/?product=x_y.
    return getWebUrl() + "/buy/?product=" + product.name().toLowerCase();
  }

  /** The renewal page of the license's order, or the plain buy page when it has none. */
  public static String getJrebelBuyALicenseLink(LicensingStatus status) {
    String orderId = status.license == null ? null : status.license.getOrderId();
    // With order 123 this is the web address plus /buy/?renew=123; without an order, plus /buy/.
    return getWebUrl() + "/buy/" + (orderId == null ? "" : "?renew=" + orderId);
  }

  private static String getWebUrl() {
    return EnvironmentConf.getActiveEnvironment().getZeroturnaroundComUrl();
  }
}
