/*
 * Registers evaluation licenses through a web registration API. It also checks whether that API
 * can be reached and chooses a hosted or standard endpoint from the rebel.ide.hosted_trial
 * setting. Reachability is checked by pinging an endpoint and caching the answer in one of two
 * keepers, one per endpoint, and resetFlag clears both. registerTrial builds a request URL from
 * the chosen endpoint and the form data, then runs the fetch inside doActivationAction. If the
 * JSON reply carries status 0 and a token, that token is activated. Every HTTP call goes through
 * getApiJsonResponse, which turns HTTP errors into JSON with the same status/content shape as real
 * replies.
 */
package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONObject;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;

public class HeadlessTrialAPI {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HeadlessTrialAPI.class);


  public static final String JREBEL_ONLINE_REGISTRATION =
     MixPanelMetricsUtil.translateToStagingProtocolAndHost("https","registrations.vendor.example") +
        "/public/api/registrations/add-jrebel-evaluation.php";

  public static final String JREBEL_ONLINE_REGISTRATION_CLS =
     MixPanelMetricsUtil.translateToStagingProtocolAndHost("https","registrations.vendor.example") +
        "/public/api/registrations/add-jrebel-evaluation-cls.php";


  public static final String JREBEL_OFFLINE_REGISTRATION =
     MixPanelMetricsUtil.translateToStagingProtocolAndHost("http", "vendor.example") +
        "/software/jrebel/offline-registration/";

  /**
   * Reachability of the standard endpoint, found by GETting it with "?ping" appended. The keeper
   * is built with a two-minute span and false.
   */
  static final CachedValueKeeper<Boolean> TRIAL_API_ACCESSIBILITY_FLAG =
     new CachedValueKeeper<>(TimeUnit.MINUTES.toMillis(2), false, () -> testTrialApiAvailability(JREBEL_ONLINE_REGISTRATION + "?ping"));

  static final CachedValueKeeper<Boolean> HOSTED_TRIAL_API_ACCESSIBILITY_FLAG =
     new CachedValueKeeper<>(TimeUnit.MINUTES.toMillis(2), false, () -> testTrialApiAvailability(JREBEL_ONLINE_REGISTRATION_CLS + "?ping"));

  /**
   * Returns true only for a JSON reply whose status is 0. Other statuses, including the HTTP codes
   * put there by getApiJsonResponse, are logged at debug. Network errors, bad JSON or a missing
   * status key are logged as errors. All of these give false.
   */
  private static boolean testTrialApiAvailability(String url) {
    try {
      JSONObject jsonObject = getApiJsonResponse(url);
      if (jsonObject.getLong("status") == 0) {
        return true;
      } else {
        log.debug("Trial ping for endpoint '{}' failed: {}", url, jsonObject.toString());
      }
    } catch (Exception e) {
      log.error("Trial API accessibility check for endpoint '{}' failed: {}", url, e.getMessage());
    }
    return false;
  }

  static boolean isHostedTrial() {
    return RebelConf.getBooleanOrDefault("rebel.ide.hosted_trial", false);
  }

  /**
   * Any exception from the keeper is turned into "not available".
   */
  public static boolean isTrialRegistrationAvailable() {
    try {
      return isHostedTrial() ? HOSTED_TRIAL_API_ACCESSIBILITY_FLAG.get() : TRIAL_API_ACCESSIBILITY_FLAG.get();
    } catch (Exception ex) {
      return false;
    }
  }

  public static String getRegistrationApiEndpoint() {
    return isHostedTrial() ? JREBEL_ONLINE_REGISTRATION_CLS : JREBEL_ONLINE_REGISTRATION;
  }

  /**
   * The log argument is ignored; this instance method just calls the static fetch, and
   * registerTrial calls it from its lambda.
   */
  protected JSONObject getApiJsonResponse(Log log, String url) throws IOException {
    return getApiJsonResponse(url);
  }

  static JSONObject getApiJsonResponse(String url) throws IOException {
    // No request is made for a null URL; the caller gets status -1 with an explanation as content.
    if (url == null) return makeJsonResponse(-1, "Empty URL");
    log.trace("getApiJsonResponse url=" + url);
    CloseableHttpClient httpclient = new HttpClientBuilder().build();
    ClassicHttpResponse response = httpclient.execute(new HttpGet(url));
    int statusCode = response.getCode();
    log.debug(url + " - status:" + statusCode);
    // For a non-200 reply, the status holds the HTTP code and the content holds the reason phrase,
    // for example 503. Since that is never 0, callers that test for status 0 treat it as failure.
    if (statusCode != 200) {
      IOUtils.closeQuietly(httpclient);
      return makeJsonResponse(statusCode, response.getReasonPhrase());
    }
    BufferedReader rd = new BufferedReader(
       new InputStreamReader(response.getEntity().getContent()));
    try {
      StringBuilder result = new StringBuilder();
      String line;
      while ((line = rd.readLine()) != null) result.append(line);
      EntityUtils.consume(response.getEntity());
      log.trace("result " + result);
      return new JSONObject(result.toString());
    } finally {
      // The finally block closes the reader and client even when JSON parsing throws.
      IOUtils.closeQuietly(rd);
      IOUtils.closeQuietly(httpclient);
    }
  }

  public LicensingStatus registerTrial(TrialRegistrationFormData data, Licensing licensing, JRebelLicensing jRebelLicensing) {
    String registrationApi = getRegistrationApiEndpoint();
    // Only hosted trials pass the email as the user id to activation; otherwise it is null.
    String userId = isHostedTrial() ? data.getEmail() : null;
    String registeredVia = data.getRegisteredVia();
    // The form data is added through its toString, and registered_via is added as given. The
    // resulting URL is what doActivationAction hands to the lambda below.
    String jsonRequestUrl = registrationApi + data + (registeredVia != null ? "&registered_via=" + registeredVia : "");

    return processOnlineTrial(jRebelLicensing.doActivationAction(licenseInput -> {
      try {
        JSONObject jsonObject = getApiJsonResponse(log, licenseInput);
        String trialToken = jsonObject.optString("content", null);
        // Success needs status 0 and a "content" value; optString yields null when content is
        // missing.
        if (jsonObject.getLong("status") == 0 && trialToken != null) {
          if (registeredVia != null) {
            // The registered-via preference is stored only on success, just before the token is
            // activated.
            PreferencesWrapper.getInstance().getStringPref("registered-via", null).setValue(registeredVia);
          }
          return licensing.activateFromKey(trialToken, userId);
        } else {
          log.debug(jsonObject.toString());
          throw new Licensing.ActivationException(3, null, new LicensingMessage(jsonObject.toString()));
        }
      } catch (Exception e) {
        String overriddenMessage = e.getMessage();

        if (e instanceof Licensing.ActivationException) {
          Licensing.ActivationException ae = (Licensing.ActivationException) e;
          log.debug("Failed to register trial: " + ae.getFaultCode() + ". " + ae);
          // For fault code 18, the message is replaced with one naming the email, with the text
          // "status":-4 added.
          if (18 == ae.getFaultCode()) {
            overriddenMessage = "Email address '" + data.getEmail() + "' has already been used. \"status\":-4";
          }
        }
        log.debug("Failed to register trial: " + e);
        throw new Licensing.ActivationException(3, null, new LicensingMessage(overriddenMessage));
      }
    }, jsonRequestUrl));
  }

  /**
   * Builds JSON with the same status/content fields as a real API reply.
   */
  protected static JSONObject makeJsonResponse(long statusCode, String content) {
    JSONObject result = new JSONObject();
    result.put("status", statusCode);
    result.put("content", content);
    return result;
  }

  public static void resetFlag() {
    TRIAL_API_ACCESSIBILITY_FLAG.reset();
    HOSTED_TRIAL_API_ACCESSIBILITY_FLAG.reset();
  }

  /**
   * Sends a connectivity message with false only when the result is a valid evaluation, and
   * returns the result unchanged.
   */
  public static LicensingStatus processOnlineTrial(LicensingStatus result) {
    if (JRebelLicensingImpl.isValidEvaluation(result)) {
      JRebelLicensingImpl.sendConnectivityMessage(false);
    }
    return result;
  }

}
