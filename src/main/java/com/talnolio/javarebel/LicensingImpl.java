package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;

import org.json.JSONObject;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingConstants;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The licensing of this installation. A License Server license (the server activated from a key,
 * else rebel.license.url with rebel.license.email) comes from LeaseManager; otherwise the signed
 * license file of the home folder; otherwise no license.
 */
public class LicensingImpl implements Licensing {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  /** The License Server of the last activation from a key, if any. */
  private volatile w activated;
  /**
   * The lease held so far, passed to getLease on the next check; null asks for a fresh one.
   */
  private volatile t lease;
  private volatile SDKLicenseInfo lastLicense;
  private volatile ActivationException pendingStatus;

  /** Null when no License Server is set. */
  private w server() {
    // A server activated from a key wins over rebel.license.url, and rebel.license.email may be
    // null.
    if (activated != null) {
      return activated;
    }
    String url = RebelConf.getProperty("rebel.license.url");
    return url == null ? null : new w(url, RebelConf.getProperty("rebel.license.email"));
  }

  private w requireServer() throws ActivationException {
    w server = server();
    if (server == null) {
      throw new ActivationException(ActivationException.LS_NOT_CONFIGURED, null);
    }
    return server;
  }

  private static File licenseFile() {
    return new File(JRebelConfiguration.getUserHomeDir(), LicensingConstants.LICENSE_FILE_NAME);
  }

  @Override
  public SDKLicenseInfo getCurrentLicense() throws ActivationException {
    // A License Server, when set, wins even over a license file in the home folder.
    w server = server();
    if (server != null) {
      return remember(serverLicense(server));
    }
    File file = licenseFile();
    // A missing file gives the UNLICENSED info rather than an exception; a present file that does
    // not verify throws.
    return remember(file.isFile() ? SDKLicenseInfoImpl.fromFile(file) : new SDKLicenseInfoImpl());
  }

  private SDKLicenseInfo serverLicense(w server) throws ActivationException {
    try {
      lease = new LeaseManager(server).getLease(lease);
    } catch (g e) {
      throw new ActivationException(ActivationException.LS_CONNECT_FAILURE, e);
    }
    return new SDKLicenseInfoImpl(LicenseSource.SERVER, new JSONObject(lease.answer), URI.create(server.url), null);
  }

  /** Keeps the license, and for a trial its footprint and end. */
  SDKLicenseInfo remember(SDKLicenseInfo license) {
    // Set before the trial steps, because getTrialEnd reads lastLicense.
    lastLicense = license;
    if (license.getLicenseType() == LicenseType.EVALUATION) {
      wasEvalHere();
      getTrialEnd();
    }
    return license;
  }

  /** A key that is a URL names the License Server; any other key goes to the configured one. */
  @Override
  public SDKLicenseInfo activateFromKey(String key, String email) throws ActivationException {
    boolean isUrl = key != null && (key.startsWith("http://") || key.startsWith("https://"));
    String url = isUrl ? key : RebelConf.getProperty("rebel.license.url");
    if (url == null) {
      throw new ActivationException(ActivationException.LS_NOT_CONFIGURED, null);
    }
    w server = new w(url, email, isUrl ? null : key);
    try {
      // Dropped so that the new server is asked for a fresh lease, not a renewal of another
      // server's lease.
      lease = null;
      SDKLicenseInfo license = serverLicense(server);
      // activated and pendingStatus change only on success; after a failure the previous server
      // stays active.
      activated = server;
      pendingStatus = null;
      return remember(license);
    } catch (ActivationException e) {
      // The exception is kept only when it reports a pending managed license; any other failure
      // clears the pending status.
      pendingStatus = ActivationException.isManagedLicensePendingException(e) ? e : null;
      throw e;
    }
  }

  /** Copies a license file whose signature verifies to the home folder. */
  @Override
  public SDKLicenseInfo activateFromFile(File file) throws ActivationException {
    if (file == null || !file.isFile()) {
      throw new ActivationException(ActivationException.FILE_DOES_NOT_EXIST, null);
    }
    SDKLicenseInfoImpl license = SDKLicenseInfoImpl.fromFile(file);
    // An expired or not yet valid file is rejected before anything is copied.
    if (!license.isValid()) {
      throw new ExpiredLicenseException(license);
    }
    try {
      // The canonical paths are compared so the home file is never copied onto itself.
      if (!file.getCanonicalFile().equals(licenseFile().getCanonicalFile())) {
        Files.copy(file.toPath(), licenseFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException e) {
      throw new ActivationException(ActivationException.LICENSE_FILE_WRITE, e);
    }
    // Clearing activated lets server() fall back to rebel.license.url, which, if set, still wins
    // over the file.
    activated = null;
    // Read again from the home folder so the info points at the copied file.
    return remember(SDKLicenseInfoImpl.fromFile(licenseFile()));
  }

  /** Returns the offline seat: takes an online lease and drops the stored offline one. */
  @Override
  public void goOnline() throws ActivationException {
    w server = requireServer();
    try {
      lease = server.a();
    } catch (g e) {
      throw new ActivationException(ActivationException.LS_CONNECT_FAILURE_GO_ONLINE_FAILED, e);
    }
    // The keep-offline flag and the stored lease change only after the online lease arrives; a
    // failure leaves both as they were.
    at.a().a(false);
    at.a().d();
  }

  @Override
  public void goOffline(int days) throws ActivationException {
    w server = requireServer();
    try {
      t offlineLease = server.a(days, true);
      // Stored first; the keep-offline flag is set only after the server granted the lease.
      offlineLease.u();
      lease = offlineLease;
    } catch (g e) {
      throw new ActivationException(ActivationException.LS_CONNECT_FAILURE, e);
    }
    at.a().a(true);
  }

  /** Stores an offline lease for a later start; a failure is only logged. */
  @Override
  public void goOfflineAuto(int days) {
    try {
      // Neither the lease in memory nor the keep-offline flag is changed here.
      requireServer().a(days, true).u();
    } catch (g | ActivationException e) {
      LOG.info("Automatic offline lease failed: {}", e.getMessage());
    }
  }

  @Override
  public ActivationException getPendingStatus() {
    return pendingStatus;
  }

  @Override
  public void wasEvalHere() {
    prefs().put(LicenseUtils.PREF_TRIAL_FOOTPRINT, "true");
  }

  /** Stores the end of the current trial license, if the current license is a trial. */
  @Override
  public void getTrialEnd() {
    SDKLicenseInfo license = lastLicense;
    if (license == null || license.getLicenseType() != LicenseType.EVALUATION) {
      return;
    }
    // The License Server license's end is preferred over the lease's own end.
    Calendar end = license.getLicenseServerLicenseValidUntil() != null ? license.getLicenseServerLicenseValidUntil() : license.getValidUntil();
    if (end != null) {
      prefs().putLong(LicenseUtils.PREF_TRIAL_END, end.getTimeInMillis());
    }
  }

  private static Preferences prefs() {
    return PreferencesWrapper.getInstance().getPrefs();
  }

  @Override
  public String getGuid() {
    // This is the same GUID that is sent in every lease request.
    return at.a().guid();
  }

  /** Throws an IllegalStateException when no License Server is set or it does not answer. */
  @Override
  public void checkLicenseServerAvailability() {
    w server = server();
    if (server == null) {
      throw new IllegalStateException("License Server not configured");
    }
    try {
      server.ping();
    } catch (g e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** Drops the lease kept in memory; the next check asks the License Server anew. */
  @Override
  public void stopLeaseManager() {
    // The offline state and the stored offline lease are kept.
    lease = null;
  }
}
