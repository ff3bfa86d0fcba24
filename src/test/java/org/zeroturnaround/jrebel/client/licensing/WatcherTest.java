package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import testsupport.TestHost;

class WatcherTest {
  static { TestHost.install(); }

  /**
   * Saved once so each test can get back the License Server URL that some tests remove or repoint.
   */
  private static final String LS = System.getProperty("rebel.license.url");

  @BeforeAll
  static void stubs() {
    TestHost.stubs();
  }

  @AfterEach
  void restore() {
    System.setProperty("rebel.license.url", LS);
    System.clearProperty("rebel.license.email");
  }

  @Test
  void withoutLicenseServerStatusIsUnlicensedWithoutError() {
    // With no License Server URL, refresh gives an unlicensed status that is neither an error nor
    // valid.
    System.clearProperty("rebel.license.url");
    Watcher.getInstance().refresh();
    LicensingStatus status = Watcher.getInstance().getLastLicensingStatus();
    assertEquals(LicenseType.UNLICENSED, status.license.getLicenseType());
    assertFalse(status.hasError());
    assertFalse(status.isValid());
  }

  @Test
  void statusCarriesTheStandInsRefusal() {
    // The stub License Server refuses a request without an e-mail, so the status carries that
    // refusal and no license.
    Watcher.getInstance().refresh();
    LicensingStatus status = Watcher.getInstance().getLastLicensingStatus();
    assertEquals("An e-mail address is required to get a license.", status.errorMessage.getText());
    assertFalse(status.isValid());
    assertFalse(status.hasLicense());
  }

  @Test
  void refusedGoOfflineThrowsAndReachesListeners() {
    // With an e-mail set, the request gets past that refusal and goOffline(3) is refused with
    // OFFLINE_LEASES_FORBIDDEN.
    System.setProperty("rebel.license.email", "dev@example.com");
    List<LicensingStatus> changes = new CopyOnWriteArrayList<>();
    List<LicensingStatus> real = new CopyOnWriteArrayList<>();
    Watcher.Listener changeListener = changes::add;
    Watcher.getInstance().listenForLicenseChange(changeListener);
    Watcher.getInstance().listenForRealLicenseStatus(real::add);
    try {
      ActivationException e = assertThrows(ActivationException.class, () -> Watcher.getInstance().getLicensing().goOffline(3));
      assertEquals(ActivationException.OFFLINE_LEASES_FORBIDDEN, e.getFaultCode());
      LicensingStatus refused = Watcher.getInstance().getLastLicensingStatus();
      // The failure is also published as the Watcher's status, with the same message.
      assertEquals(e.getErrorMessage(), refused.errorMessage);
      assertEquals(List.of(refused), changes);
      assertEquals(List.of(refused), real);

      // the same status again is news only for the real-status listeners
      Watcher.getInstance().refresh();
      Watcher.getInstance().refresh();
      // The first refresh differs from the goOffline status and is a change; the second repeats
      // it, so changes holds 2 while real holds 1 plus 2.
      assertEquals(2, changes.size());
      assertEquals(3, real.size());
    } finally {
      Watcher.getInstance().removeLicenseChangeListener(changeListener);
    }
  }

  @Test
  void licenseServerAvailabilityPassesOnlyWhenSomethingAnswers() throws Exception {
    assertDoesNotThrow(() -> Watcher.getInstance().getLicensing().checkLicenseServerAvailability());
    // Binding port 0 and closing the socket leaves a local port with nothing listening, so the
    // check must throw.
    try (ServerSocket socket = new ServerSocket(0)) {
      System.setProperty("rebel.license.url", "http://127.0.0.1:" + socket.getLocalPort() + "/ls");
    }
    assertThrows(IllegalStateException.class, () -> Watcher.getInstance().getLicensing().checkLicenseServerAvailability());
  }
}
