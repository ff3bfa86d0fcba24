package com.talnolio.javarebel;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * The License Server client. Protocol: JSON over HTTP POST to paths under the server's URL.
 * <ul>
 * <li>{@code <url>/lease} with guid, email, key (if any), clientRandomness (a fresh nonce), offline,
 * offlineDays (offline leases) and leaseId (renewals). The answer is a
 * {@link ServerResponse.LicenseDetails} object with the licensee's firstName, lastName and email.
 * With statusCode SUCCESS it carries serverRandomness and a Base64 signature (see
 * {@link t#isSigned}); any other statusCode is a refusal with a statusMessage.</li>
 * <li>{@code <url>/ping} with an empty object; statusCode SUCCESS means the server is up.</li>
 * </ul>
 */
final class w {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");
  /**
   * One shared source for all nonces.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  final String url;
  final String email;
  /**
   * Null for URL activations and configured servers.
   */
  private final String key;

  w(String url, String email) {
    this(url, email, null);
  }

  w(String url, String email, String key) {
    this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    this.email = email;
    this.key = key;
  }

  /** An online lease. */
  t a() throws g, Licensing.ActivationException {
    return lease(new JSONObject().put("offline", false));
  }

  /** A lease for the given days, offline or not. */
  t a(int days, boolean offline) throws g, Licensing.ActivationException {
    return lease(new JSONObject().put("offline", offline).put("offlineDays", days));
  }

  /** Renews the lease. */
  t a(t lease) throws g, Licensing.ActivationException {
    // A renewal keeps the lease's offline kind and sends its id.
    return lease(new JSONObject().put("offline", lease.details.offline).put("leaseId", lease.details.id));
  }

  /** Succeeds when the server answers that it is up. */
  void ping() throws g {
    JSONObject answer = post("/ping", new JSONObject());
    // A missing or different statusCode fails.
    if (!LeaseManager.LicenseService.SUCCESS.equals(answer.optString("statusCode"))) {
      throw new g("License Server ping answered " + answer);
    }
  }

  private t lease(JSONObject request) throws g, Licensing.ActivationException {
    // 16 random bytes make a 24-character Base64 nonce, new for every request, so an answer to
    // another request does not verify.
    byte[] randomness = new byte[16];
    RANDOM.nextBytes(randomness);
    String nonce = Base64.getEncoder().encodeToString(randomness);
    // A null key or email is left out of the request, since JSONObject.put with null removes the
    // field.
    request.put("guid", at.a().guid()).put("email", email).put("key", key).put("clientRandomness", nonce);
    JSONObject answer = post("/lease", request);
    ServerResponse.LicenseDetails details = new ServerResponse.LicenseDetails(answer);
    // Refusals are checked first, so a refusal without a signature reports its own code, not
    // INVALID_LICENSE.
    if (!LeaseManager.LicenseService.SUCCESS.equals(details.statusCode)) {
      LOG.warn("License Server {} refused the lease: {} {}", url, details.statusCode, details.statusMessage);
      // A blank status message gives no message.
      LicensingMessage message = StringUtils.isBlank(details.statusMessage) ? null : new LicensingMessage(details.statusMessage);
      throw new Licensing.ActivationException(faultCode(details.statusCode), null, message);
    }
    // Verified against the nonce sent in this request.
    if (!t.isSigned(answer, nonce)) {
      LOG.warn("License Server {} answer's signature does not verify", url);
      throw new Licensing.ActivationException(Licensing.ActivationException.INVALID_LICENSE, null,
          new LicensingMessage("The License Server's answer is not signed."));
    }
    // Keeps the verified answer text and its nonce, so the lease can be stored and checked again.
    return new t(answer.toString(), nonce);
  }

  static int faultCode(String statusCode) {
    // String.valueOf turns a null statusCode into "null", so the switch cannot throw; unknown
    // codes map to INVALID_LICENSE.
    switch (String.valueOf(statusCode)) {
      case LeaseManager.LicenseService.OFFLINE_LEASES_FORBIDDEN:
        return Licensing.ActivationException.OFFLINE_LEASES_FORBIDDEN;
      case LeaseManager.LicenseService.LEASE_EXPIRED:
        return Licensing.ActivationException.LICENSE_EXPIRED;
      case LeaseManager.LicenseService.REBEL_USER_BLOCKED:
        return Licensing.ActivationException.REBEL_USER_BLOCKED;
      case LeaseManager.LicenseService.SEAT_RESERVED_OFFLINE_LEASE_EXISTS:
        return Licensing.ActivationException.LS_OFFLINE_SEAT_EXISTS;
      case LeaseManager.LicenseService.SEAT_RESERVED_LESS_THAN_A_HOUR_AGO:
        return Licensing.ActivationException.LS_ACTIVATION_WITHIN_LIMIT;
      case LeaseManager.LicenseService.REBEL_CLIENT_PENDING:
        return Licensing.ActivationException.REBEL_CLIENT_PENDING;
      case LeaseManager.LicenseService.REBEL_CLIENT_CONFIRMED:
        return Licensing.ActivationException.REBEL_CLIENT_CONFIRMED;
      case LeaseManager.LicenseService.REBEL_CLIENT_TIMED_OUT:
        return Licensing.ActivationException.REBEL_CLIENT_TIMED_OUT;
      case LeaseManager.LicenseService.CONFIRMATION_EMAIL_FAILED:
        return Licensing.ActivationException.CONFIRMATION_EMAIL_FAILED;
      case LeaseManager.LicenseService.REBEL_CLIENT_ACTIVATED:
        return Licensing.ActivationException.REBEL_CLIENT_ACTIVATED;
      case LeaseManager.LicenseService.REBEL_CLIENT_NEW:
        return Licensing.ActivationException.REBEL_CLIENT_NEW;
      default:
        return Licensing.ActivationException.INVALID_LICENSE;
    }
  }

  private JSONObject post(String path, JSONObject body) throws g {
    HttpPost request = new HttpPost(url + path);
    request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
    // A new client is built for each request and closed afterwards.
    try (CloseableHttpClient client = new HttpClientBuilder().build()) {
      return client.execute(request, response -> {
        String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        // Any non-200 status fails, whatever the body holds.
        if (response.getCode() != 200) {
          throw new IOException("HTTP " + response.getCode() + " from " + url + path);
        }
        // A body that is not JSON throws JSONException.
        return new JSONObject(text);
      });
    } catch (IOException | JSONException e) {
      // I/O and parse failures both become g, so callers handle a single failure type.
      throw new g("License Server request to " + url + path + " failed: " + e.getMessage(), e);
    }
  }
}
