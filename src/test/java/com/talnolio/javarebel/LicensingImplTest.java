package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingConstants;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import testsupport.TestHost;

/**
 * TestHost.install() runs in a static initializer, so the host is set up before any test in the
 * class builds a LicensingImpl.
 */
class LicensingImplTest {
  static { TestHost.install(); }

  /**
   * Trial footprint and trial end live in shared preferences, so they are removed after each test
   * to keep later tests from seeing a trial.
   */
  @AfterEach
  void clean() {
    PreferencesWrapper.getInstance().getPrefs().remove(LicenseUtils.PREF_TRIAL_FOOTPRINT);
    PreferencesWrapper.getInstance().getPrefs().remove(LicenseUtils.PREF_TRIAL_END);
  }

  @Test
  void licenseFileNotSignedByTheVendorIsRefused(@TempDir Path dir) throws Exception {
    File file = dir.resolve("jrebel.lic").toFile();
    // Well-formed license JSON with a signature field whose signature was not made by the vendor
    // key; activation must fail with INVALID_LICENSE.
    Files.writeString(file.toPath(), new JSONObject().put("licenseType", "FULL").put("firstName", "Ada")
        .put("signature", "c2lnbmVk").toString());
    ActivationException e = assertThrows(ActivationException.class, () -> new LicensingImpl().activateFromFile(file));
    assertEquals(ActivationException.INVALID_LICENSE, e.getFaultCode());
    // A refused file must not be copied into the user home as the license file.
    assertFalse(new File(JRebelConfiguration.getUserHomeDir(), LicensingConstants.LICENSE_FILE_NAME).exists());
  }

  @Test
  void trialLicenseLeavesFootprintAndTrialEnd() {
    LicensingImpl licensing = new LicensingImpl();
    // Remembering a default license must leave no trial footprint.
    licensing.remember(new SDKLicenseInfoImpl());
    assertFalse(LicenseUtils.hasFootprintOfTrial());

    // The stored trial end must be licenseValidUntil, one day ahead (86,400,000 ms), not
    // validUntil, one hour ahead (3,600,000 ms).
    long end = System.currentTimeMillis() + 86_400_000L;
    licensing.remember(LicenseFixtures.serverLicense(new JSONObject().put("evaluationLicense", true)
        .put("validUntil", System.currentTimeMillis() + 3_600_000L).put("licenseValidUntil", end)));
    assertTrue(LicenseUtils.hasFootprintOfTrial());
    assertEquals(end, LicenseUtils.getDetectedTrialEndDate().getTimeInMillis());
  }
}
