package com.talnolio.javarebel;

import java.net.URI;

import org.json.JSONObject;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;

/**
 * For tests only: licenses built behind the signature check, from a ServerResponse.LicenseDetails
 * JSON (with firstName, lastName, email; a file license also names its licenseType) as if the
 * License Server had answered or a signed license file had been read.
 */
public final class LicenseFixtures {

  /**
   * A server license takes its URL from rebel.license.url; URI.create throws if that property is
   * unset or malformed.
   */
  public static Licensing.SDKLicenseInfo serverLicense(JSONObject details) {
    return new SDKLicenseInfoImpl(LicenseSource.SERVER, details, URI.create(System.getProperty("rebel.license.url")), null);
  }

  /**
   * A file license carries no server URL.
   */
  public static Licensing.SDKLicenseInfo fileLicense(JSONObject details) {
    return new SDKLicenseInfoImpl(LicenseSource.FILE, details, null, null);
  }
}
