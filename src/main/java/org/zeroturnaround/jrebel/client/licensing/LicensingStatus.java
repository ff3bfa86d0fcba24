package org.zeroturnaround.jrebel.client.licensing;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * The outcome of a license check or a licensing action: the license, if any, and the error of a
 * failed action.
 */
public class LicensingStatus {

  /** Null when there is none. */
  public final Licensing.SDKLicenseInfo license;
  /** Null when the check or action succeeded. */
  public final LicensingMessage errorMessage;
  /**
   * Null when there is no error. Keeps the fault code, which tells a pending activation apart.
   */
  private final ActivationStatus activationStatus;

  /**
   * @param error the failure of the check or action, or null
   */
  public LicensingStatus(Licensing.SDKLicenseInfo license, Licensing.ActivationException error) {
    this.license = license;
    // The error's message is kept twice: here, and in the activation status beside its fault code.
    this.errorMessage = error == null ? null : error.getErrorMessage();
    this.activationStatus = error == null ? null : new ActivationStatus(error.getFaultCode(), error.getErrorMessage());
  }

  public boolean hasError() {
    return errorMessage != null;
  }

  /** A license from a file or a License Server. */
  public boolean hasLicense() {
    // A license whose source is NONE counts as no license.
    return license != null && license.getLicenseSource() != LicenseSource.NONE;
  }

  public boolean hasServerLicense() {
    return license != null && license.getLicenseSource() == LicenseSource.SERVER;
  }

  public boolean hasValidLicenseType() {
    // A null type counts as invalid, like UNLICENSED.
    return license != null && license.getLicenseType() != null && license.getLicenseType() != LicenseType.UNLICENSED;
  }

  public boolean isEvaluation() {
    // The License Server's flag makes it an evaluation even when the type says otherwise.
    return license != null && (license.getLicenseType() == LicenseType.EVALUATION || license.isLicenseServerIsEvaluationLicense());
  }

  public boolean isExpired() {
    // Compared with the current time on each call; a license without an end date never expires.
    return license != null && license.getValidUntil() != null && license.getValidUntil().before(Calendar.getInstance());
  }

  public boolean isValid() {
    return license != null && license.isValid();
  }

  public boolean hasActivationStatus() {
    return activationStatus != null;
  }

  /** The state of the failed activation; null unless hasActivationStatus(). */
  public ActivationStatus getActivationStatus() {
    return activationStatus;
  }

  /**
   * Only what the user sees. Statuses with different fault codes but the same error text and
   * pending flag are equal.
   */
  private List<Object> summary() {
    return license == null
        ? Arrays.asList(errorText(), hasActivationStatus() && activationStatus.isPending())
        : Arrays.asList(errorText(), hasActivationStatus() && activationStatus.isPending(), license.getLicenseSource(),
            license.getLicenseType(), license.isValid(), license.isOfflineLease(), license.getValidUntil(), license.getEMail());
  }

  private String errorText() {
    return errorMessage == null ? null : errorMessage.getText();
  }

  /** Equal statuses show the same to the user. */
  @Override
  public boolean equals(Object other) {
    // Built on the same list as hashCode, so equal statuses hash alike.
    return other instanceof LicensingStatus && summary().equals(((LicensingStatus) other).summary());
  }

  @Override
  public int hashCode() {
    return summary().hashCode();
  }

  @Override
  public String toString() {
    return "LicensingStatus" + summary();
  }

  /**
   * The state of an activation that did not give a license; pending while the License Server
   * waits for the user's e-mail confirmation.
   */
  public static class ActivationStatus {
    private final int faultCode;
    private final LicensingMessage message;

    ActivationStatus(int faultCode, LicensingMessage message) {
      this.faultCode = faultCode;
      this.message = message;
    }

    public boolean isPending() {
      return Licensing.ActivationException.isManagedLicensePendingCode(faultCode);
    }

    public LicensingMessage getMessage() {
      return message;
    }
  }
}
