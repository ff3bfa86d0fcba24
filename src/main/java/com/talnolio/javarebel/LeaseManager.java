package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

final class LeaseManager {
  private final static LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");
  private final w client;

  public interface LicenseService {
    String SUCCESS = "SUCCESS";
    String SEATS_EXHAUSTED = "SEATS_EXHAUSTED";
    String OFFLINE_LEASES_FORBIDDEN = "OFFLINE_LEASES_FORBIDDEN";
    String SIGNATURE_ERROR = "SIGNATURE_ERROR";
    String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
    String MISSING_CREDENTIALS = "MISSING_CREDENTIALS";
    String EMAIL_REQUIRED = "EMAIL_REQUIRED";
    String INVALID_SUBNET = "INVALID_SUBNET";
    String OPTIMISTIC_LOCKING_EXCEPTION = "OPTIMISTIC_LOCKING_EXCEPTION";
    String LEASE_EXPIRED = "LEASE_EXPIRED";
    String INVALID_EMAIL = "INVALID_EMAIL";
    String SEAT_RESERVED = "SEAT_RESERVED";
    String SEAT_RESERVED_LESS_THAN_A_HOUR_AGO = "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO";
    String SEAT_RESERVED_OFFLINE_LEASE_EXISTS = "SEAT_RESERVED_OFFLINE_LEASE_EXISTS";
    String EMAILS_DONT_MATCH = "EMAILS_DONT_MATCH";
    String REBEL_USER_BLOCKED = "REBEL_USER_BLOCKED";

    String REBEL_CLIENT_PENDING = "REBEL_CLIENT_PENDING";
    String REBEL_CLIENT_CONFIRMED = "REBEL_CLIENT_CONFIRMED";
    String REBEL_CLIENT_TIMED_OUT = "REBEL_CLIENT_TIMED_OUT";
    String REBEL_CLIENT_ACTIVATED = "REBEL_CLIENT_ACTIVATED";
    String REBEL_CLIENT_NEW = "REBEL_CLIENT_NEW";
    String CONFIRMATION_EMAIL_FAILED = "CONFIRMATION_EMAIL_FAILED";
    String REBEL_CLIENTS_LIMIT_EXCEEDED = "REBEL_CLIENTS_LIMIT_EXCEEDED";

    t getLease();

    boolean isValid();

    void deactivate();

    void refresh();

    ai getSeatInfo();

    void clear();
  }

  LeaseManager(w client) {
    this.client = client;
  }

  public final t getLease(t existingLease) throws g, Licensing.ActivationException {
    t activeLease = findLocalLease();
    if (activeLease != null) {
      return activeLease;
    }
    activeLease = clearIfLost(existingLease);
    LOG.info("Trying to update lease with the License Server. {}", activeLease);
    long start = System.currentTimeMillis();
    t updatedLease = LeaseHolder.ofUnverified(activeLease)
        .update(this::updateWithServer)
        .update(this::recoverFirst)
        .update(this::recoverSecond)
        .update(this::fallbackToExisting)
        .getLease();

    LOG.info("Lease updated in {}ms (lease = {}).", System.currentTimeMillis() - start, updatedLease);
    return updatedLease;
  }

  private static t clearIfLost(t lease) {
    if (lease != null && lease.k()) {
      LOG.info("Offline lease information lost - will get new lease");
      return null;
    }
    return lease;
  }

  private t updateWithServer(t lease) throws Licensing.ActivationException {
    if (lease == null) {
      return null;
    }
    try {
      return client.a(lease);
    } catch (g e) {
      LOG.info("Lease update failed for '{}', {}", lease, e.getMessage());
      au.a(TimeUnit.SECONDS.toMillis(3));
      return null;
    }
  }

  private t recoverFirst(t lease) throws Licensing.ActivationException {
    return recoverLease(lease, 1);
  }

  private t recoverSecond(t lease) throws Licensing.ActivationException {
    return recoverLease(lease, 2);
  }

  private t recoverLease(t lease, int attempt) throws Licensing.ActivationException {
    if (lease != null) {
      LOG.info("Lease update failed (lease = '{}'). Trying to recover by requesting a new lease .. {}", lease, attempt);
    }
    try {
      return acquireLease();
    } catch (Licensing.ActivationException e) {
      if (e.getFaultCode() == Licensing.ActivationException.OFFLINE_LEASES_FORBIDDEN) {
        LOG.info("Offline leases forbidden - switching off keep-offline");
        at.a().a(false);
        return null;
      }
      throw e;
    } catch (g e) {
      LOG.info("First lease create failed: {}", e.getMessage());
      au.a(TimeUnit.SECONDS.toMillis(5));
      return null;
    }
  }

  private t fallbackToExisting(t lease) throws Licensing.ActivationException, g {
    try {
      return acquireLease();
    } catch (g e) {
      if (lease != null && lease.t()) {
        LOG.warn("Lease updates failed, but existing lease was still valid - using that one.");
        return lease;
      } else {
        LOG.warn("Lease update FAILED! License Server licensing will now expire!");
        throw e;
      }
    }
  }

  private t acquireLease() throws g, Licensing.ActivationException {
    return isOfflineAllowed() ? acquireOfflineLease() : acquireOnlineLease();
  }

  private static boolean isOfflineAllowed() {
    return at.a().k();
  }

  private t acquireOfflineLease() throws g, Licensing.ActivationException {
    t offlineLease = client.a(offlineLeaseDuration(), true);
    offlineLease.u();
    LOG.info("Offline lease successfully acquired. Lease: {}", offlineLease);
    return offlineLease;
  }

  private static int offlineLeaseDuration() {
    int days = RebelConf.getInteger("rebel.ide.offline_lease_duration", 7);
    return Math.min(Math.max(days, 1), 15);
  }

  private t acquireOnlineLease() throws g, Licensing.ActivationException {
    t lease = client.a();
    LOG.info("Online lease successfully acquired. Lease: {}", lease);
    return lease;
  }

  private static t findLocalLease() {
    t leaseHolder = t.v();
    if (leaseHolder != null) {
      if (leaseHolder.t()) {
        LOG.info("Lease : {}", leaseHolder);
        return leaseHolder;
      } else {
        at.a().d();
      }
    } else {
      LOG.trace("No offline lease found from local storage");
    }
    return null;
  }

  static final class LeaseHolder {
    private final t lease;
    private final boolean verified;

    private static LeaseHolder ofVerified(t lease) {
      return new LeaseHolder(lease, true);
    }

    private static LeaseHolder ofUnverified(t lease) {
      return new LeaseHolder(lease, false);
    }

    private LeaseHolder(t lease, boolean verified) {
      this.lease = lease;
      this.verified = verified;
    }

    private boolean isVerified() {
      return verified;
    }

    private t getLease() {
      return lease;
    }

    private LeaseHolder update(LeaseUpdate update) throws g, Licensing.ActivationException {
      if (verified) {
        return this;
      }
      t updated = update.update(lease);
      return updated != null ? ofVerified(updated) : this;
    }
  }

  private interface LeaseUpdate {
    t update(t lease) throws g, Licensing.ActivationException;
  }
}
