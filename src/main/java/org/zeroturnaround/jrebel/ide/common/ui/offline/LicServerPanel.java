package org.zeroturnaround.jrebel.ide.common.ui.offline;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanelController;

/**
 * The License Server part of the license panel: the server's address and version, and whether the
 * seat is an offline one or online. Rows whose value the license does not give are left out (an
 * offline seat names no address).
 */
public class LicServerPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  /** @param controller the license panel's; nothing here needs it */
  public LicServerPanel(LicenseDataPanelController controller, LicensingStatus status) {
    // Any number of rows, two columns: caption then value, 15 pixels apart.
    super(new GridLayout(0, 2, 15, 0));
    // Read with no null check, so the status has to carry a license.
    Licensing.SDKLicenseInfo license = status.license;
    if (license.getLicenseLocation() != null) {
      addRow("License Server: ", license.getLicenseLocation().toString());
    }
    if (license.getLicenseServerVersion() != null) {
      addRow("License Server version: ", license.getLicenseServerVersion());
    }
    // Always added, so the panel is never empty.
    addRow("Seat: ", license.isOfflineLease() ? "Offline seat" : "Online");
  }

  private void addRow(String caption, String value) {
    add(new JLabel(HtmlUtils.html(HtmlUtils.fat(caption)), JLabel.RIGHT));
    add(new JLabel(value));
  }
}
