package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.javarebel.LicensingImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.ui.activation.Messages;
import testsupport.TestHost;

class HeadlessTrialAPITest {
  static { TestHost.install(); }

  /**
   * Stubs are started before each test because one test stops them.
   */
  @BeforeEach
  void stubs() {
    TestHost.stubs();
  }

  private static LicensingStatus register(String firstName, String email) {
    TrialRegistrationFormData form = new TrialRegistrationFormData(firstName, "Lovelace", email, "+44 20 7946 0000", "Analytical Engines", "ide-plugin");
    return new HeadlessTrialAPI().registerTrial(form, new LicensingImpl(), Watcher.getInstance().getLicensing());
  }

  @Test
  void registrationIsAvailableOnlyWhileTheStandInListens() {
    // Availability is kept between calls, so the flag is reset before each check.
    HeadlessTrialAPI.resetFlag();
    assertTrue(HeadlessTrialAPI.isTrialRegistrationAvailable());
    TestHost.stopStubs();
    try {
      HeadlessTrialAPI.resetFlag();
      assertFalse(HeadlessTrialAPI.isTrialRegistrationAvailable());
    } finally {
      // Restart the stubs and reset the flag so later tests see registration available.
      TestHost.stubs();
      HeadlessTrialAPI.resetFlag();
    }
  }

  @Test
  void registeredTrialTokenIsRefusedByTheLicenseServer() {
    // Cleared so the check below sees the value this registration writes.
    PreferencesWrapper.getInstance().getPrefs().remove("registered-via");
    // A random address avoids the already-used refusal left by earlier runs.
    LicensingStatus status = register("Ada", UUID.randomUUID() + "@example.com");
    // the token reached the License Server stand-in, which asks for an e-mail (the standard trial sends none)
    assertEquals("An e-mail address is required to get a license.", status.errorMessage.getText());
    assertFalse(status.isValid());
    assertEquals("ide-plugin", PreferencesWrapper.getInstance().getPrefs().get("registered-via"));
    // The returned status is also the one the Watcher publishes.
    assertEquals(status, Watcher.getInstance().getLastLicensingStatus());
  }

  @Test
  void registrationFailuresNameTheField() {
    List<String> fields = new ArrayList<>();
    // An empty first name is refused, and processMessage reports the field first_name.
    assertEquals(Messages.ERR_TRIAL_ACTIVATION_FIRSTNAME_MISSING, Messages.processMessage(register("", "a@example.com").errorMessage.getText(), fields::add));

    String email = UUID.randomUUID() + "@example.com";
    // The first registration uses up the address, so the second with it is refused as already used
    // and reports the field email.
    register("Ada", email);
    assertEquals(Messages.ERR_TRIAL_ACTIVATION_EMAIL_ALREADY_USED, Messages.processMessage(register("Ada", email).errorMessage.getText(), fields::add));
    assertEquals(List.of("first_name", "email"), fields);
  }
}
