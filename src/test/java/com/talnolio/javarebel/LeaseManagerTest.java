package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import testsupport.TestHost;

class LeaseManagerTest {
  static { TestHost.install(); }

  private static final long HOUR = TimeUnit.HOURS.toMillis(1);
  /**
   * The server named by the rebel.license.url property is expected to refuse this user, as the
   * first test checks.
   */
  private final LeaseManager standIn = new LeaseManager(new w(System.getProperty("rebel.license.url"), "dev@example.com"));

  /**
   * Runs before and after every test, so each test starts and leaves with the same stubs and
   * state.
   */
  @BeforeEach
  @AfterEach
  void clean() {
    TestHost.stubs();
    at.a().a(false);
    at.a().d();
  }

  /** A lease built behind the check, as if the License Server had answered. */
  static t lease(boolean offline, long validUntil) {
    // validFrom an hour back makes the lease already started; the tests vary only offline and
    // validUntil.
    return new t(new JSONObject().put("statusCode", "SUCCESS").put("id", 7).put("offline", offline)
        .put("validFrom", System.currentTimeMillis() - HOUR).put("validUntil", validUntil).toString(), "nonce");
  }

  static String unreachableUrl() throws Exception {
    // Port 0 picks a free port; once the socket closes nothing listens there, so connections to it
    // are refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      return "http://127.0.0.1:" + socket.getLocalPort() + "/ls";
    }
  }

  @Test
  void standInRefusalEndsInActivationExceptionWrittenToLicensingLog() throws Exception {
    // null: there is no current lease to fall back on.
    ActivationException e = assertThrows(ActivationException.class, () -> standIn.getLease(null));
    assertEquals(ActivationException.INVALID_LICENSE, e.getFaultCode());
    assertEquals("No license for dev@example.com on this License Server.", e.getErrorText());
    // The server's own status must reach the licensing log, even though the exception carries a
    // different text.
    String log = Files.readString(new File(JRebelConfiguration.getUserHomeDir(), "jrebel-licensing.log").toPath());
    assertTrue(log.contains("refused the lease: INVALID_CREDENTIALS"), log);
  }

  @Test
  void offlineLeasesForbiddenSwitchesKeepOfflineOffAndAsksOnline() {
    at.a().a(true);
    ActivationException e = assertThrows(ActivationException.class, () -> standIn.getLease(null));
    assertEquals(ActivationException.INVALID_LICENSE, e.getFaultCode());
    assertFalse(at.a().k());
  }

  @Test
  void storedOfflineLeaseIsUsedOnlyWhileItVerifiesAndIsValid() throws Exception {
    t valid = lease(true, System.currentTimeMillis() + HOUR);
    valid.u();
    // With the server unreachable, getLease must return the very object valid, not a rebuilt
    // lease.
    assertSame(valid, new LeaseManager(new w(unreachableUrl(), "dev@example.com")).getLease(null));

    // An edited preference: the stored lease is fine but for its signature, which the vendor did not make.
    at.a().d();
    // Any value that is not a genuine signature must make the lease fail verification.
    String edited = new JSONObject(valid.answer).put("signature", "c2lnbmVk").toString();
    PreferencesWrapper.getInstance().getPrefs().put(at.PREF_OFFLINE_LEASE, new JSONObject().put("answer", edited).put("nonce", "nonce").toString());
    assertThrows(ActivationException.class, () -> standIn.getLease(null));
    // A lease that fails verification is removed from storage, not only refused.
    assertNull(at.a().storedOfflineLease());

    // Expired by one millisecond: the signature is good, but validUntil has passed, and this lease
    // is dropped too.
    lease(true, System.currentTimeMillis() - 1).u();
    assertThrows(ActivationException.class, () -> standIn.getLease(null));
    assertNull(at.a().storedOfflineLease());
  }

  @Test
  void unreachableServerKeepsStillValidLeaseElseEndsInG() throws Exception {
    LeaseManager unreachable = new LeaseManager(new w(unreachableUrl(), "dev@example.com"));
    t existing = lease(false, System.currentTimeMillis() + HOUR);
    // Each call waits out LeaseManager's back-offs (up to 13 s), so the four run side by side.
    ExecutorService pool = Executors.newFixedThreadPool(4);
    try {
      Future<t> kept = pool.submit(() -> unreachable.getLease(existing));
      Future<t> none = pool.submit(() -> unreachable.getLease(null));
      Future<t> ended = pool.submit(() -> unreachable.getLease(lease(false, System.currentTimeMillis() - 1)));
      // an offline lease whose stored copy is gone counts as lost
      Future<t> lost = pool.submit(() -> unreachable.getLease(lease(true, System.currentTimeMillis() + HOUR)));
      assertSame(existing, kept.get());
      for (Future<t> failed : Arrays.asList(none, ended, lost)) {
        // A failure inside the pool arrives wrapped in ExecutionException, so the check is on its
        // cause.
        assertInstanceOf(g.class, assertThrows(ExecutionException.class, failed::get).getCause());
      }
    } finally {
      // shutdownNow interrupts calls still waiting in a back-off when an assertion fails first.
      pool.shutdownNow();
    }
  }

  @Test
  void statusCodesMapToFaultCodes() {
    assertEquals(25, w.faultCode("OFFLINE_LEASES_FORBIDDEN"));
    assertEquals(9, w.faultCode("LEASE_EXPIRED"));
    assertEquals(23, w.faultCode("REBEL_USER_BLOCKED"));
    assertEquals(21, w.faultCode("SEAT_RESERVED_OFFLINE_LEASE_EXISTS"));
    assertEquals(22, w.faultCode("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO"));
    assertEquals(12, w.faultCode("REBEL_CLIENT_PENDING"));
    assertEquals(15, w.faultCode("CONFIRMATION_EMAIL_FAILED"));
    assertEquals(17, w.faultCode("REBEL_CLIENT_NEW"));
    // A missing status maps to 3, the same as SEATS_EXHAUSTED.
    assertEquals(3, w.faultCode("SEATS_EXHAUSTED"));
    assertEquals(3, w.faultCode(null));
  }
}
