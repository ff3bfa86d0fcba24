/*
 * Holds the fixed English UI strings for license and trial activation, plus helpers that put dates
 * into them and turn raw server or validation errors into user-facing text. The date helpers
 * format licensingStatus.license.getValidUntil() with Locale.ENGLISH. The pattern %1$tB %1$te,
 * %1$tY reuses the single argument to print the full month name, the day of the month without
 * padding, and the four-digit year. processMessage checks in a fixed order: blank input, field
 * revalidation, unresolved host, any exception text, and otherwise passes the message through.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class Messages {

  //region success messages

  public static final String TXT_CONFIRMATION_YOUR_LICENSE_ENDS_ON_FORMATTED = "Your JRebel license expires on %1$tB %1$te, %1$tY.";
  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED = "Your JRebel trial ends on %1$tB %1$te, %1$tY.";
  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDED_ON_FORMATTED = "Your JRebel trial ended on %1$tB %1$te, %1$tY.";
  /**
   * Unlike the others, this one also appends %1$tR, the 24-hour hours:minutes time of the same
   * date.
   */
  public static final String TXT_CONFIRMATION_YOUR_OFFLINE_SEAT_EXPIRES_ON_FORMATTED = "Your offline seat expires on %1$tB %1$te, %1$tY %1$tR.";
  public static final String TXT_CONFIRMATION_YOUR_LICENSE_ENDED_ON_FORMATTED = "Your JRebel license expired on %1$tB %1$te, %1$tY.";

  public static final String TXT_CHANGE_LICENSE_QUESTION = "Do you want to change your license?";
  public static final String TXT_CHECKING_LICENSE_STATUS = "Checking license status...";

  public static final String BTN_EXTEND_TRIAL = "Contact us";

  public static final String LBL_CONFIRMATION_JREBEL_ACTIVATED = "JRebel activated";
  public static final String LBL_CONFIRMATION_YOUR_TRIAL_EXPIRED = "JRebel Trial has ended";
  public static final String LBL_JREBEL_LICENSE_EXPIRED = "JRebel has expired";

  public static final String LBL_JREBEL_IS_ACTIVATED = "JRebel activated";
  public static final String LBL_ACTIVATE_JREBEL_WITH_LICENSE = "Activate JRebel with:";

  //endregion

  //region error messages

  public static final String ERR_TRIAL_ACTIVATION_FIRSTNAME_MISSING = "Please provide your first name.";
  public static final String ERR_TRIAL_ACTIVATION_LASTNAME_MISSING = "Please provide your last name.";
  public static final String ERR_TRIAL_ACTIVATION_PHONE_MISSING = "Please provide your phone number.";
  public static final String ERR_TRIAL_ACTIVATION_COMPANY_MISSING = "Please specify your organization name.";
  public static final String ERR_TRIAL_ACTIVATION_EMAIL_INVALID = "Please provide a valid email address.";
  public static final String ERR_TRIAL_ACTIVATION_EMAIL_ALREADY_USED = "This email has already been used for a trial license.";
  /**
   * "$server" is a literal placeholder swapped by processMessage, not a format specifier.
   */
  public static final String ERR_UNABLE_TO_CONNEXT_TO_SERVER = "Unable to connect to server ($server), please check internet connection.";

  //endregion

  //region public interface

  public static String wrapHtml(String inner, boolean addLineBreaks) {
    StringBuilder sb = new StringBuilder();
    sb.append("<html><body>");
    // A null inner string yields an empty body; each newline becomes <br> or a single space, since
    // plain newlines do not break lines in HTML labels.
    sb.append(inner != null ? inner.replace("\n", addLineBreaks ? "<br>" : " ") : "");
    sb.append("</body></html>");
    return sb.toString();
  }

  public static String getLicenseActivatedMessage(LicensingStatus licensingStatus) {
    StringBuilder message = new StringBuilder();
    // Server-sourced licenses and licenses without an end date get no expiry line, so the result
    // may hold only the licensee line or be empty.
    if (licensingStatus.license.getLicenseSource() != LicenseSource.SERVER && licensingStatus.license.getValidUntil() != null) {
      message.append(String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_LICENSE_ENDS_ON_FORMATTED, licensingStatus.license.getValidUntil()));
      message.append("\n");
    }

    if (StringUtils.isNotBlank(licensingStatus.license.getLicenseeName())) {
      // Appended after the expiry line and its newline, so callers can pass the result to
      // wrapHtml(..., true) to get two lines.
      message.append("Licensed to ").append(licensingStatus.license.getLicenseeName()).append(".");
    }

    return message.toString();
  }

  public static String getTrialActivatedMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED, licensingStatus.license.getValidUntil());
  }

  public static String getTrialActiveMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED, licensingStatus.license.getValidUntil());
  }

  public static String getTrialExpiredMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_TRIAL_ENDED_ON_FORMATTED, licensingStatus.license.getValidUntil());
  }

  public static String getLicenseExpiredMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_LICENSE_ENDED_ON_FORMATTED, licensingStatus.license.getValidUntil());
  }

  public static String getEmailAlreadyUsedMessage(String email) {
    // Uses the default locale and an HTML <br>, so the text is meant for an HTML-capable label.
    return String.format("This email has already been used for a JRebel trial.<br>(%s)", email);
  }

  /**
   * Process error message received from the server or validation failure description!
   *
   * @return error text appropriate for the UI
   */
  public static String processMessage(String errorMessage, InvalidCallback callback) {
    // Null, empty or whitespace-only input returns "" without touching the callback.
    if (StringUtils.isBlank(errorMessage)) {
      return "";
    }

    // Only messages containing the quoted token "revalidate" are treated as field errors; the
    // first matching field wins, so at most one field is reported per message.
    if (errorMessage.contains("\"revalidate\"")) {
      // Matched without surrounding quotes, unlike the other field keys, so any occurrence of
      // first_name counts.
      if (errorMessage.contains("first_name")) {
        callback.invalidField("first_name");
        return ERR_TRIAL_ACTIVATION_FIRSTNAME_MISSING;
      }
      if (errorMessage.contains("\"last_name\"")) {
        callback.invalidField("last_name");
        return ERR_TRIAL_ACTIVATION_LASTNAME_MISSING;
      }
      if (errorMessage.contains("\"phone\"")) {
        callback.invalidField("phone");
        return ERR_TRIAL_ACTIVATION_PHONE_MISSING;
      }
      if (errorMessage.contains("\"organization\"")) {
        callback.invalidField("organization");
        return ERR_TRIAL_ACTIVATION_COMPANY_MISSING;
      }
      if (errorMessage.contains("\"email\"")) {
        callback.invalidField("email");
        // The email field yields one of two messages depending on whether the server text says
        // "already used".
        return errorMessage.contains("already used") ? ERR_TRIAL_ACTIVATION_EMAIL_ALREADY_USED : ERR_TRIAL_ACTIVATION_EMAIL_INVALID;
      }
    }

    // Resolver failures: the server name is taken as the text before the first colon, so "svc:
    // Name or service not known" becomes "Unable to connect to server (svc), ...".
    if (errorMessage.contains("nodename nor servname provided") || errorMessage.contains("Name or service not known")) {
      return ERR_UNABLE_TO_CONNEXT_TO_SERVER.replace("$server", errorMessage.substring(0, errorMessage.indexOf(":")));
    }

    // Comes after the resolver check so that unknown-host messages keep their server name; a
    // revalidate message with no recognized field also falls through to here.
    if (errorMessage.contains("Exception")) {
     return "Connection failed, please try again.";
    }
    return errorMessage;
  }

  /**
   * Receives the field key that failed validation; it is only invoked when the message contains
   * "revalidate", so callers may pass null only when that cannot occur.
   */
  public interface InvalidCallback {
    void invalidField(String fieldName);
  }

  //endregion
}
