package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnolio.javarebel.LicenseFixtures;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;
import testsupport.Probes;
import testsupport.TestHost;

class LicenseDataPanelTest {
  static { TestHost.install(); }

  /**
   * The URL is read when the class loads, before the test clears the property, so it can be
   * restored afterwards.
   */
  private static final String LS = System.getProperty("rebel.license.url");

  /** The texts of the panel's labels in order, without markup. */
  private static String texts(Container container) {
    List<String> texts = new ArrayList<>();
    // Labels are read on the Swing thread.
    SwingUtils.safeSwingOperationBlocking(() -> collect(container, texts));
    return String.join("|", texts);
  }

  private static void collect(Container container, List<String> texts) {
    for (Component child : container.getComponents()) {
      // Tags are stripped, and nested containers are walked depth first, so the text follows the
      // panel's order.
      if (child instanceof JLabel) texts.add(((JLabel) child).getText().replaceAll("<[^>]*>", ""));
      if (child instanceof Container) collect((Container) child, texts);
    }
  }

  private static void await(LicenseDataPanel panel, String expected) throws InterruptedException {
    try {
      // Waits until no update is running and the text matches. On timeout, assertEquals reports
      // the actual text instead of a bare timeout.
      Probes.await(() -> LicenseDataPanel.CURRENT_EXECUTING.get() == null && expected.equals(texts(panel)));
    } catch (AssertionError e) {
      assertEquals(expected, texts(panel));
    }
  }

  /** A License Server license built behind the signature check, as if the server had answered. */
  private static void activate(JSONObject details) {
    // These are the fields that the rows below expect for every server license.
    details.put("firstName", "Ada").put("lastName", "Lovelace").put("serverVersion", "3.1");
    Watcher.getInstance().getLicensing().doActivationAction(key -> LicenseFixtures.serverLicense(details), "key");
  }

  @Test
  void panelFollowsTheLicenseAndItsLinkOpensActivationUntilDisposed() throws Exception {
    TestHost.stubs();
    // Without a license URL the panel reports that nothing is activated.
    System.clearProperty("rebel.license.url");
    Watcher.getInstance().refresh();
    LicenseDataPanel panel = new LicenseDataPanel();
    AtomicInteger opened = new AtomicInteger();
    panel.setController(opened::incrementAndGet);
    try {
      await(panel, "JRebel is not activated. |Activate now");
      SwingUtils.safeSwingOperationBlocking(() -> {
        // The link is the second child of the panel's second component, so a layout change breaks
        // this lookup.
        JHyperLabel link = (JHyperLabel) ((Container) panel.getComponent(1)).getComponent(1);
        link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
      });
      assertEquals(1, opened.get());

      System.setProperty("rebel.license.url", LS);
      Watcher.getInstance().refresh();
      // With the URL set, the server refuses a lease without an e-mail, and the panel shows its
      // message.
      await(panel, "An e-mail address is required to get a license.|Activate now");

      // a trial from the License Server shows the license's end, not the seat's
      activate(new JSONObject().put("evaluationLicense", true).put("validUntil", System.currentTimeMillis() + 3_600_000)
          .put("licenseValidUntil", new GregorianCalendar(2041, 2, 5).getTimeInMillis()));
      String rows = "License: |VALID|License type: |Trial|License source: |License Server|Licensed to: |Ada Lovelace|";
      // validUntil is an hour away, but Expires shows licenseValidUntil.
      await(panel, rows + "Expires: |March 5, 2041|Change license|License Server: |" + LS + "|License Server version: |3.1|Seat: |Online");

      // An offline seat shows as Managed with the expiry time, and the License Server row is gone.
      activate(new JSONObject().put("offline", true).put("validUntil", new GregorianCalendar(2041, 2, 5, 14, 30).getTimeInMillis()));
      String offline = rows.replace("Trial", "Managed") + "Offline seat expires: |March 5, 2041 14:30|Change license|"
          + "License Server version: |3.1|Seat: |Offline seat";
      await(panel, offline);

      panel.dispose();
      Watcher.getInstance().refresh();
      // An empty blocking task flushes pending Swing work, so the check below sees any late
      // update.
      SwingUtils.safeSwingOperationBlocking(() -> { });
      // Once disposed, the panel no longer follows refreshes.
      await(panel, offline);
    } finally {
      panel.dispose();
      System.setProperty("rebel.license.url", LS);
      Watcher.getInstance().refresh();
    }
  }
}
