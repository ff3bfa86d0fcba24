package com.talnolio.javarebel;

import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * A License Server lease: the server's signed answer, the client's nonce it was signed over, and
 * the answer's details.
 */
final class t {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  final String answer;
  final String nonce;
  final ServerResponse.LicenseDetails details;

  /** Reads the answer without checking its signature: only w and v() make leases, after the check. */
  t(String answer, String nonce) {
    this.answer = answer;
    this.nonce = nonce;
    // An answer that is not JSON throws JSONException here.
    this.details = new ServerResponse.LicenseDetails(new JSONObject(answer));
  }

  /** Whether the lease is valid now. */
  boolean t() {
    return SDKLicenseInfoImpl.isCurrent(details.validFrom, details.validUntil);
  }

  /** An offline lease whose stored copy is gone. */
  boolean k() {
    // For example, after goOnline has removed the stored copy.
    return details.offline && at.a().storedOfflineLease() == null;
  }

  /** Stores this lease as the offline lease. */
  void u() {
    // Stored together with its nonce, because the signature verifies only with it.
    at.a().storeOfflineLease(this, new JSONObject().put("answer", answer).put("nonce", nonce).toString());
  }

  /** The stored offline lease, only while its signature verifies; one that does not is removed. */
  static t v() {
    at state = at.a();
    t kept = state.keptOfflineLease();
    if (kept != null) {
      // The memory copy was verified when it arrived and is not checked again.
      return kept;
    }
    String stored = state.storedOfflineLease();
    if (stored == null) {
      return null;
    }
    try {
      JSONObject json = new JSONObject(stored);
      // A missing "answer" or "nonce" throws JSONException and leads to removal below.
      t lease = new t(json.getString("answer"), json.getString("nonce"));
      if (isSigned(new JSONObject(lease.answer), lease.nonce)) {
        state.keep(lease);
        return lease;
      }
    } catch (JSONException e) {
      // unreadable, removed below
    }
    LOG.warn("Stored offline lease does not verify - removing it");
    // Clears the memory copy as well as the preference.
    state.d();
    return null;
  }

  /**
   * Whether the answer's signature verifies. The signed text is the nonce, then each other field of
   * the answer in key order as a line "key=value".
   */
  static boolean isSigned(JSONObject answer, String nonce) {
    String signature = answer.optString("signature", null);
    if (signature == null) {
      // An answer without a signature fails before any text is built.
      return false;
    }
    // Nonce "N" with fields b=x and a=1 gives "N\na=1\nb=x"; the TreeSet orders the keys, so the
    // answer's field order does not matter.
    StringBuilder text = new StringBuilder(nonce);
    for (String key : new TreeSet<>(answer.keySet())) {
      if (!"signature".equals(key)) {
        text.append('\n').append(key).append('=').append(answer.get(key));
      }
    }
    try {
      // Malformed Base64 counts as not signed.
      return SignatureVerifier.verify(text.toString().getBytes(StandardCharsets.UTF_8), ao.a(signature));
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  @Override
  public String toString() {
    return "lease " + details.id + (details.offline ? " (offline)" : "") + " valid until "
        + (details.validUntil == null ? "-" : details.validUntil.getTime());
  }
}
