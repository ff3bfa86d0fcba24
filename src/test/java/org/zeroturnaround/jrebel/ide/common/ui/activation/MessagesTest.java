package org.zeroturnaround.jrebel.ide.common.ui.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnolio.javarebel.LicenseFixtures;

import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import testsupport.TestHost;

class MessagesTest {
  static { TestHost.install(); }

  /**
   * Month index 2 is March, because GregorianCalendar counts months from 0.
   */
  private static JSONObject details(int year) {
    return new JSONObject().put("firstName", "Ada").put("lastName", "Lovelace")
        .put("validUntil", new GregorianCalendar(year, 2, 5, 12, 0).getTimeInMillis());
  }

  @Test
  void activatedTrialAndExpiredTextsFromLicensesBuiltBehindTheCheck() {
    // A file license with licenseType PERSONAL and a future end gets an expiry sentence and a
    // licensee line.
    LicensingStatus personal = new LicensingStatus(LicenseFixtures.fileLicense(details(2040).put("licenseType", "PERSONAL")), null);
    assertEquals("Your JRebel license expires on March 5, 2040.\nLicensed to Ada Lovelace.", Messages.getLicenseActivatedMessage(personal));
    // a License Server license gets no expiry sentence
    assertEquals("Licensed to Ada Lovelace.", Messages.getLicenseActivatedMessage(new LicensingStatus(LicenseFixtures.serverLicense(details(2040)), null)));

    // For a server license, evaluationLicense marks it as a trial.
    LicensingStatus trial = new LicensingStatus(LicenseFixtures.serverLicense(details(2040).put("evaluationLicense", true)), null);
    assertEquals("Your JRebel trial ends on March 5, 2040.", Messages.getTrialActivatedMessage(trial));
    // For a file license, licenseType EVALUATION marks the trial. A past validUntil selects the
    // "ended" or "expired" wording.
    LicensingStatus endedTrial = new LicensingStatus(LicenseFixtures.fileLicense(details(2020).put("licenseType", "EVALUATION")), null);
    assertEquals("Your JRebel trial ended on March 5, 2020.", Messages.getTrialExpiredMessage(endedTrial));
    LicensingStatus expired = new LicensingStatus(LicenseFixtures.fileLicense(details(2020).put("licenseType", "PERSONAL")), null);
    assertEquals("Your JRebel license expired on March 5, 2020.", Messages.getLicenseExpiredMessage(expired));
  }
}
