package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * What the activation view needs to know about trials.
 */
public interface TrialInfo {

  boolean isTrialRegistrationAPIAvailable();

  /** A trial license has been used here. */
  boolean hasFootprintOfTrial();

  /** The detected trial has ended. */
  boolean isTrialLicenseExpired();
}
