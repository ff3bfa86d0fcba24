package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;

/**
 * The licensing actions of the IDE plugin; each resulting status goes to the Watcher.
 */
public interface JRebelLicensing {

  /** Takes an offline lease for the given days from the License Server. */
  void goOffline(int days) throws Licensing.ActivationException;

  /** Throws an IllegalStateException when the License Server is not set or does not answer. */
  void checkLicenseServerAvailability();

  /**
   * Not tied to the License Server: the impl asks HeadlessTrialAPI.
   */
  boolean isTrialRegistrationAvailable();

  /** Runs the action on the input; its license or its failure becomes the returned status. */
  LicensingStatus doActivationAction(ActivationAction action, String input);

  /**
   * A way to activate from the user's input. Failure is thrown, and the exception's license info
   * still reaches the status.
   */
  interface ActivationAction {
    Licensing.SDKLicenseInfo activate(String input) throws Licensing.ActivationException;
  }
}
