package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;

/**
 * Display texts of the license's type and source for the license panel.
 */
class LicenseInfoFormatter {

  /**
   * A type this switch does not list still shows, under its enum name; a null type throws at the
   * switch.
   */
  static String translateLicenseType(LicenseType type) {
    switch (type) {
      case UNLICENSED:
        return "Unlicensed";
      case EVALUATION:
        return "Trial";
      case PERSONAL:
        return "Personal";
      case BASE:
        return "Base";
      case ENTERPRISE:
        return "Enterprise";
      case FLOATING:
        return "Floating";
      case DEDICATED:
        return "Dedicated";
      case FULL:
        return "Perpetual";
      case MANAGED:
        return "Managed";
      default:
        return type.name();
    }
  }

  /**
   * Unlike the type, any other source shows as "Unknown"; a null source throws at the switch too.
   */
  static String translateLicenseSource(LicenseSource source) {
    switch (source) {
      case SERVER:
        return "License Server";
      case FILE:
        return "License file";
      default:
        return "Unknown";
    }
  }
}
