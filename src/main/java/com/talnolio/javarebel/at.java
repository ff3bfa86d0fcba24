package com.talnolio.javarebel;

import java.util.UUID;

import org.zeroturnaround.javarebel.LicensingConstants;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The licensing state kept in preferences: the keep-offline flag, the stored offline lease and the
 * GUID of this installation.
 */
final class at {
  static final String PREF_OFFLINE_LEASE = "licensing.ls.offline-lease";
  private static final String PREF_GUID = "licensing.guid";
  /**
   * One shared instance holds the in-memory copy of the lease.
   */
  private static final at INSTANCE = new at();

  /** The offline lease stored in this run; it was verified when it arrived. */
  private volatile t storedLease;

  static at a() {
    return INSTANCE;
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  /** Whether leases are asked for as offline leases. */
  boolean k() {
    // A missing preference parses as false.
    return Boolean.parseBoolean(prefs().get(LicensingConstants.PREF_KEEP_LS_OFFLINE));
  }

  void a(boolean keepOffline) {
    prefs().put(LicensingConstants.PREF_KEEP_LS_OFFLINE, String.valueOf(keepOffline));
  }

  /** Removes the stored offline lease. */
  void d() {
    storedLease = null;
    prefs().remove(PREF_OFFLINE_LEASE);
  }

  void storeOfflineLease(t lease, String stored) {
    // The in-memory lease and its stored text are set together.
    storedLease = lease;
    prefs().put(PREF_OFFLINE_LEASE, stored);
  }

  /** The stored form of the offline lease, or null. */
  String storedOfflineLease() {
    return prefs().get(PREF_OFFLINE_LEASE);
  }

  /** The offline lease stored in this run while its stored form is still there, or null. */
  t keptOfflineLease() {
    // Once the preference is removed, the memory copy is no longer returned, even if it is still
    // set.
    return storedOfflineLease() != null ? storedLease : null;
  }

  void keep(t lease) {
    storedLease = lease;
  }

  /** The GUID of this installation, made on first use. */
  synchronized String guid() {
    // Synchronized so two first calls cannot store different GUIDs.
    String guid = prefs().get(PREF_GUID);
    if (guid == null) {
      guid = UUID.randomUUID().toString();
      prefs().put(PREF_GUID, guid);
    }
    return guid;
  }
}
