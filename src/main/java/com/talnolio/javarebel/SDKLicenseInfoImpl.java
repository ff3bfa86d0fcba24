package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.EnvironmentConf;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * The details of a license: a License Server lease, a license file, or no license. Built only
 * from data whose signature was checked, or as the UNLICENSED info.
 */
public class SDKLicenseInfoImpl implements Licensing.SDKLicenseInfo {
  private static final long serialVersionUID = 1L;

  private final LicenseSource source;
  private final LicenseType type;
  /** The lease or license JSON, kept as text since LicenseDetails is not serializable. */
  private final String json;
  /**
   * Transient: details() rebuilds it from json after deserialization.
   */
  private transient ServerResponse.LicenseDetails details;
  private final String firstName;
  private final String lastName;
  private final String email;
  private final URI location;
  private final File file;
  private final String guid;
  /**
   * Values given by setExtra; a "uid" entry replaces the GUID in getUid.
   */
  private final Properties extra = new Properties();

  /** The UNLICENSED info. */
  SDKLicenseInfoImpl() {
    // Empty JSON, so the name and email fields are null.
    this(LicenseSource.NONE, new JSONObject(), null, null);
  }

  /**
   * A License Server license from a lease's answer (location: the server's URL), or a license file's
   * license (file: where it was read). The JSON is not checked here.
   */
  SDKLicenseInfoImpl(LicenseSource source, JSONObject json, URI location, File file) {
    this.source = source;
    this.json = json.toString();
    // Parsed before the type, because a server license's type depends on evaluationLicense.
    ServerResponse.LicenseDetails details = details();
    if (source == LicenseSource.NONE) {
      type = LicenseType.UNLICENSED;
    } else if (source == LicenseSource.SERVER) {
      type = details.evaluationLicense ? LicenseType.EVALUATION : LicenseType.MANAGED;
    } else {
      // A missing or unknown "licenseType" throws, which fromFile reports as INVALID_LICENSE.
      type = LicenseType.valueOf(json.getString("licenseType"));
    }
    // A missing field gives null, not an empty string.
    this.firstName = json.optString("firstName", null);
    this.lastName = json.optString("lastName", null);
    this.email = json.optString("email", null);
    this.location = location;
    this.file = file;
    // The GUID is fixed when the info is made.
    this.guid = at.a().guid();
  }

  /** The license of a license file, only when its signature verifies. */
  static SDKLicenseInfoImpl fromFile(File file) throws Licensing.ActivationException {
    try {
      JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      // A license file carries no nonce, so its signature covers the fields alone.
      if (t.isSigned(json, "")) {
        return new SDKLicenseInfoImpl(LicenseSource.FILE, json, null, file);
      }
    } catch (IOException e) {
      // An unreadable file is reported as FILE_DOES_NOT_EXIST.
      throw new Licensing.ActivationException(Licensing.ActivationException.FILE_DOES_NOT_EXIST, e);
    } catch (JSONException | IllegalArgumentException e) {
      throw new Licensing.ActivationException(Licensing.ActivationException.INVALID_LICENSE, e);
    }
    // This is reached by valid JSON whose signature does not verify.
    throw new Licensing.ActivationException(Licensing.ActivationException.INVALID_LICENSE, null);
  }

  /** Whether now lies between the dates; a missing date does not limit. */
  static boolean isCurrent(Calendar from, Calendar until) {
    Calendar now = Calendar.getInstance();
    // The start is inclusive and the end exclusive: a from equal to now counts as current, an
    // until equal to now does not.
    return (from == null || !from.after(now)) && (until == null || until.after(now));
  }

  private ServerResponse.LicenseDetails details() {
    if (details == null) {
      details = new ServerResponse.LicenseDetails(new JSONObject(json));
    }
    return details;
  }

  private boolean isServer() {
    return source == LicenseSource.SERVER;
  }

  @Override
  public LicenseSource getLicenseSource() {
    return source;
  }

  @Override
  public LicenseType getLicenseType() {
    return type;
  }

  @Override
  public boolean isValid() {
    // UNLICENSED is never valid, even with no dates.
    return type != LicenseType.UNLICENSED && isCurrent(getValidFrom(), getValidUntil());
  }

  @Override
  public Calendar getValidFrom() {
    return details().validFrom;
  }

  @Override
  public Calendar getValidUntil() {
    return details().validUntil;
  }

  @Override
  public String getLicenseeName() {
    // "Ann" with no last name gives "Ann"; with both names null, the lone space is trimmed to
    // null.
    return StringUtils.trimToNull(StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName));
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  @Override
  public String getLicenseeOrganization() {
    return details().company;
  }

  @Override
  public String getAdditionalInfo() {
    return details().msg;
  }

  @Override
  public String getEMail() {
    return email;
  }

  @Override
  public boolean isOfflineLease() {
    return details().offline;
  }

  @Override
  public URI getLicenseLocation() {
    // Offline leases and license files report no location.
    return isServer() && !isOfflineLease() ? location : null;
  }

  @Override
  public File getLicenseFile() {
    return file;
  }

  /** The expiry text once the end date has passed, else null. */
  @Override
  public LicensingMessage getErrorMessage() {
    Calendar until = getValidUntil();
    // There is no message while the end date is still ahead, when no end date is known, or when
    // unlicensed.
    if (type == LicenseType.UNLICENSED || until == null || until.after(Calendar.getInstance())) {
      return null;
    }
    // The link is the active environment's site URL plus "/buy/".
    URI buyPage = URI.create(EnvironmentConf.getActiveEnvironment().getZeroturnaroundComUrl() + "/buy/");
    return new LicensingMessage(type == LicenseType.EVALUATION ? "The trial license has expired." : "The license has expired.",
        "Renew it to go on reloading.", new LicensingMessage.WebLink("Buy a license", buyPage));
  }

  @Override
  public String getUid() {
    return extra.getProperty("uid", guid);
  }

  @Override
  public String getGuid() {
    return guid;
  }

  @Override
  public String getOrderId() {
    return details().orderId;
  }

  @Override
  public String getExtra(String key) {
    return extra.getProperty(key);
  }

  @Override
  public void setExtra(Properties extra) {
    // Merges the given entries; existing keys not in the argument stay.
    this.extra.putAll(extra);
  }

  @Override
  public void setExtra(String key, String value) {
    extra.setProperty(key, value);
  }

  @Override
  public boolean areSeatsUnlimited() {
    return false;
  }

  @Override
  public int getNumberOfSeats() {
    return 0;
  }

  @Override
  public String getIde() {
    return null;
  }

  @Override
  public boolean isLicenseSourceRemoting() {
    return false;
  }

  @Override
  public String getActivationTimestamp() {
    return null;
  }

  @Override
  public String getLicenseServerVersion() {
    return details().serverVersion;
  }

  @Override
  public String getLicenseServerGuid() {
    return details().serverGuid;
  }

  @Override
  public List<String> getZeroIds() {
    // Returns a copy so callers cannot change the parsed details.
    return new ArrayList<>(details().zeroIds);
  }

  @Override
  public List<String> getAccountIds() {
    return new ArrayList<>(details().accountIds);
  }

  @Override
  public List<String> getTags() {
    return new ArrayList<>();
  }

  @Override
  public String getLicenseServerSeatPoolType() {
    return details().seatPoolType;
  }

  @Override
  public boolean isLicenseServerIsEvaluationLicense() {
    return isServer() && details().evaluationLicense;
  }

  @Override
  public Calendar getLicenseServerLicenseValidFrom() {
    return details().licenseValidFrom;
  }

  @Override
  public Calendar getLicenseServerLicenseValidUntil() {
    return details().licenseValidUntil;
  }

  @Override
  public Calendar getLicenseServerLicenseValidFromShortest() {
    return details().licenseValidFromShortest;
  }

  @Override
  public Calendar getLicenseServerLicenseValidUntilShortest() {
    return details().licenseValidUntilShortest;
  }
}
