package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;

/**
 * For tests only: hands the Watcher a status with a license built behind the signature check, as
 * if a license check had given it. Watcher.getInstance().refresh() brings back the real status.
 */
public final class WatcherFixtures {

  /**
   * Returns the status it handed over, so a test can compare it with getLastLicensingStatus().
   */
  public static LicensingStatus publish(Licensing.SDKLicenseInfo license) {
    LicensingStatus status = new LicensingStatus(license, null);
    Watcher.getInstance().update(status);
    return status;
  }
}
