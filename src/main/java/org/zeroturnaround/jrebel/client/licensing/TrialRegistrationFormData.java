package org.zeroturnaround.jrebel.client.licensing;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * The trial registration form.
 */
public class TrialRegistrationFormData {

  private final String firstName;
  private final String lastName;
  private final String email;
  private final String phone;
  private final String organization;
  private final String registeredVia;

  /**
   * @param registeredVia where the user registered from, or null
   */
  public TrialRegistrationFormData(String firstName, String lastName, String email, String phone, String organization, String registeredVia) {
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.organization = organization;
    this.registeredVia = registeredVia;
  }

  public String getEmail() {
    return email;
  }

  public String getRegisteredVia() {
    return registeredVia;
  }

  /** The URL query of the form, for example "?first_name=Ada&last_name=...". */
  @Override
  public String toString() {
    // registeredVia is not part of the query. A null field gives an empty value, e.g.
    // "&phone=&organization=".
    return "?first_name=" + encode(firstName) + "&last_name=" + encode(lastName) + "&email=" + encode(email)
        + "&phone=" + encode(phone) + "&organization=" + encode(organization);
  }

  private static String encode(String value) {
    // Example: "O'Brien & Co" becomes "O%27Brien+%26+Co".
    return URLEncoder.encode(Objects.toString(value, ""), StandardCharsets.UTF_8);
  }
}
