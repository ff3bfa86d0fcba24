package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * Answers fixed at construction; nothing is looked up again later.
 */
class SimpleTrialInfo implements TrialInfo {

  private final boolean trialRegistrationAPIAvailable;
  private final boolean footprintOfTrial;
  private final boolean trialLicenseExpired;

  /**
   * Three booleans in a row: a swapped argument still compiles, so keep to this order.
   */
  SimpleTrialInfo(boolean trialRegistrationAPIAvailable, boolean footprintOfTrial, boolean trialLicenseExpired) {
    this.trialRegistrationAPIAvailable = trialRegistrationAPIAvailable;
    this.footprintOfTrial = footprintOfTrial;
    this.trialLicenseExpired = trialLicenseExpired;
  }

  @Override
  public boolean isTrialRegistrationAPIAvailable() {
    return trialRegistrationAPIAvailable;
  }

  @Override
  public boolean hasFootprintOfTrial() {
    return footprintOfTrial;
  }

  @Override
  public boolean isTrialLicenseExpired() {
    return trialLicenseExpired;
  }
}
