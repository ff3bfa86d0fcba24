package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerResponse {
  public final String statusCode;
  public final String statusMessage;
  public final String msg;
  public final String company;
  public final String serverVersion;
  public final String serverProtocolVersion;
  public final String serverRandomness;
  public final String signature;
  public final String serverGuid;

  public static final class LicenseDetails extends ServerResponse {
    public final Long id;
    public final String orderId;
    public final boolean offline;
    public final Calendar validFrom;
    public final Calendar validUntil;
    public final Calendar licenseValidFrom;
    public final Calendar licenseValidUntil;
    public final Calendar licenseValidFromShortest;
    public final Calendar licenseValidUntilShortest;
    public final List<String> zeroIds = new ArrayList<>();
    public final List<String> accountIds = new ArrayList<>();
    public final String seatPoolType;
    public final boolean evaluationLicense;

    LicenseDetails(JSONObject json) {
      super(json);
      Number number = json.optNumber("id");
      id = number != null ? number.longValue() : null;
      orderId = json.optString("orderId", null);
      offline = Boolean.TRUE.equals(json.opt("offline"));
      validFrom = ap.a(json.optNumber("validFrom"));
      validUntil = ap.a(json.optNumber("validUntil"));
      licenseValidFrom = ap.a(json.optNumber("licenseValidFrom"));
      licenseValidUntil = ap.a(json.optNumber("licenseValidUntil"));
      licenseValidFromShortest = ap.a(json.optNumber("licenseValidFromShortest"));
      licenseValidUntilShortest = ap.a(json.optNumber("licenseValidUntilShortest"));

      JSONArray zeroIds = (JSONArray) json.opt("zeroIds");
      if (zeroIds != null) {
        zeroIds.forEach(zeroId -> this.zeroIds.add(zeroId.toString()));
      }

      JSONArray accountIds = (JSONArray) json.opt("accountIds");
      if (accountIds != null) {
        accountIds.forEach(accountId -> this.accountIds.add(accountId.toString()));
      }
      seatPoolType = json.optString("seatPoolType", null);
      evaluationLicense = Boolean.TRUE.equals(json.opt("evaluationLicense"));
    }
  }

  ServerResponse(JSONObject json) {
    statusCode = json.optString("statusCode", null);
    statusMessage = json.optString("statusMessage", null);
    msg = json.optString("msg", null);
    company = json.optString("company", null);

    serverVersion = json.optString("serverVersion", null);
    serverProtocolVersion = json.optString("serverProtocolVersion", null);
    signature = json.optString("signature", null);
    serverRandomness = json.optString("serverRandomness", null);
    serverGuid = json.optString("serverGuid", null);
  }
}
