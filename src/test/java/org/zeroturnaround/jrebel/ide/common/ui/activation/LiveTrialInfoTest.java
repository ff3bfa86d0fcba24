package org.zeroturnaround.jrebel.ide.common.ui.activation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.licensing.HeadlessTrialAPI;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import testsupport.TestHost;

class LiveTrialInfoTest {
  static { TestHost.install(); }

  private final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();

  @AfterEach
  void clean() {
    // Preferences outlive the test class, so both trial keys are removed after each test.
    prefs.remove(LicenseUtils.PREF_TRIAL_FOOTPRINT);
    prefs.remove(LicenseUtils.PREF_TRIAL_END);
  }

  @Test
  void trialInfoReportsRegistrationFootprintAndEndedTrial() {
    // This starts the local server on its first call, so the registration API can be reached.
    TestHost.stubs();
    // Cached trial state is reset so that createTrialInfo works from the current preferences.
    // clean() runs here as well because it is only an @AfterEach.
    HeadlessTrialAPI.resetFlag();
    LiveTrialInfo.reset();
    clean();
    TrialInfo fresh = LiveTrialInfo.createTrialInfo();
    assertTrue(fresh.isTrialRegistrationAPIAvailable());
    assertFalse(fresh.hasFootprintOfTrial());
    assertFalse(fresh.isTrialLicenseExpired());

    // as LicensingImpl leaves them after a trial license
    prefs.put(LicenseUtils.PREF_TRIAL_FOOTPRINT, "true");
    // An end one minute ahead counts as not expired. One minute behind counts as expired.
    prefs.putLong(LicenseUtils.PREF_TRIAL_END, System.currentTimeMillis() + 60_000);
    assertTrue(LiveTrialInfo.createTrialInfo().hasFootprintOfTrial());
    assertFalse(LiveTrialInfo.createTrialInfo().isTrialLicenseExpired());
    prefs.putLong(LicenseUtils.PREF_TRIAL_END, System.currentTimeMillis() - 60_000);
    assertTrue(LiveTrialInfo.createTrialInfo().isTrialLicenseExpired());
  }
}
