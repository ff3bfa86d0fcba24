package org.zeroturnaround.jrebel.client.licensing;

import java.util.Collections;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;

/**
 * JRebelLicensing over a Licensing; every resulting status is handed to the Watcher.
 */
class JRebelLicensingImpl implements JRebelLicensing {

  private final Licensing licensing;

  JRebelLicensingImpl(Licensing licensing) {
    this.licensing = licensing;
  }

  /** Checks the current license. */
  LicensingStatus checkStatus() {
    try {
      // The check's exception carries the license info, which still goes into the status beside
      // the error.
      return publish(new LicensingStatus(licensing.getCurrentLicense(), null));
    } catch (Licensing.ActivationException e) {
      return publish(new LicensingStatus(e.getLicenseInfo(), e));
    }
  }

  /**
   * Every status leaves through here, so the Watcher's last status is the latest result. During
   * the Watcher's first check this reaches the instance being made, which getInstance sets first.
   */
  private static LicensingStatus publish(LicensingStatus status) {
    Watcher.getInstance().update(status);
    return status;
  }

  /** A refusal keeps the license the Watcher had, with the refusal as error. */
  @Override
  public void goOffline(int days) throws Licensing.ActivationException {
    try {
      licensing.goOffline(days);
    } catch (Licensing.ActivationException e) {
      // Published before rethrowing, so listeners hear of the refusal whatever the caller does.
      publish(new LicensingStatus(Watcher.getInstance().getLastLicensingInfo(), e));
      throw e;
    }
    // A granted lease is read back through a fresh check, which publishes the new status.
    checkStatus();
  }

  @Override
  public void checkLicenseServerAvailability() {
    licensing.checkLicenseServerAvailability();
  }

  @Override
  public boolean isTrialRegistrationAvailable() {
    return HeadlessTrialAPI.isTrialRegistrationAvailable();
  }

  @Override
  public LicensingStatus doActivationAction(ActivationAction action, String input) {
    try {
      return publish(new LicensingStatus(action.activate(input), null));
    } catch (Licensing.ActivationException e) {
      return publish(new LicensingStatus(e.getLicenseInfo(), e));
    }
  }

  /**
   * False when the license is only valid or only an evaluation one.
   */
  static boolean isValidEvaluation(LicensingStatus status) {
    return status.isValid() && status.isEvaluation();
  }

  /** Reports whether the license was got offline (false: from an online service). */
  static void sendConnectivityMessage(boolean offline) {
    // The single property "offline" carries true or false.
    IdeMetricsInstance.getInstance().sendMessage(() -> new ReportMessage("connectivity", Collections.singletonMap("offline", offline)));
  }
}
