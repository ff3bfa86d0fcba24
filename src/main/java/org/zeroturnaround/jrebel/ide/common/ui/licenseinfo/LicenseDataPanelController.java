/*
 * Callback the license panel invokes to open the activation dialog.
 */
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

public interface LicenseDataPanelController {

  void doOpenActivationDialog();

}
