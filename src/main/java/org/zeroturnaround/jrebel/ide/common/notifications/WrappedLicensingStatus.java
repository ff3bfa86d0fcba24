package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Calendar;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

/**
 * Wraps {@link LicensingStatus}.
 */
public class WrappedLicensingStatus {

  private final LicensingStatus wrapped;

  WrappedLicensingStatus(LicensingStatus wrapped) {
    this.wrapped = wrapped;
  }

  boolean hasValidLicenseType() {
    return wrapped.hasValidLicenseType();
  }

  public boolean isValid() {
    return wrapped.isValid();
  }

  /**
   * Gets the expiration date of the license, taking into account that we may
   * have license from several license servers.
   */
  Calendar getLicenseEndDate() {
    if (wrapped.hasServerLicense()) {
      Calendar shortestLicenseValidUntil = wrapped.license.getLicenseServerLicenseValidUntilShortest();
      if (shortestLicenseValidUntil != null) {
        return shortestLicenseValidUntil;
      }
      return wrapped.license.getLicenseServerLicenseValidUntil();
    }

    return wrapped.license.getValidUntil();
  }

  /**
   * Gets the start date of the license, taking into account that we may
   * have license from several license servers.
   */
  Calendar getLicenseStartDate() {
    if (wrapped.hasServerLicense()) {
      Calendar shortestLicenseValidUntil = wrapped.license.getLicenseServerLicenseValidFromShortest();
      if (shortestLicenseValidUntil != null) {
        return shortestLicenseValidUntil;
      }
      return wrapped.license.getLicenseServerLicenseValidFrom();
    }

    return wrapped.license.getValidFrom();
  }

  /**
   * Returns true if license has expiration date set.
   */
  boolean licenseHasExpirationDate() {
    // Null means the end date could not be resolved from either the server or the local license.
    return getLicenseEndDate() != null;
  }

  /**
   * True if has at least one license coming from a license server.
   */
  public boolean hasServerLicense() {
    return wrapped.hasServerLicense();
  }

  public boolean isEvaluation() {
    return wrapped.isEvaluation();
  }

  public LicensingStatus getWrapped() {
    return wrapped;
  }

}
