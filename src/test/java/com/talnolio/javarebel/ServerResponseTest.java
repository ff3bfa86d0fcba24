package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServerResponseTest {

  @Test
  void licenseDetailsParsesTheAnswer() {
    // validUntil 86401000 is 1000 plus one day in milliseconds; an absent licenseValidUntil parses
    // to null and an absent evaluationLicense to false.
    ServerResponse.LicenseDetails details = new ServerResponse.LicenseDetails(new JSONObject(
        "{\"statusCode\":\"SUCCESS\",\"id\":42,\"offline\":true,\"validFrom\":1000,\"validUntil\":86401000,"
            + "\"zeroIds\":[\"z1\",\"z2\"],\"accountIds\":[7],\"seatPoolType\":\"standalone\"}"));

    assertEquals("SUCCESS", details.statusCode);
    assertEquals(42L, details.id);
    assertTrue(details.offline);
    assertEquals(1000L, details.validFrom.getTimeInMillis());
    assertEquals(86401000L, details.validUntil.getTimeInMillis());
    assertNull(details.licenseValidUntil);
    assertEquals(List.of("z1", "z2"), details.zeroIds);
    // Numeric account ids come back as strings, so 7 becomes "7".
    assertEquals(List.of("7"), details.accountIds);
    assertFalse(details.evaluationLicense);
  }

  @Test
  void signatureOfAnotherKeyIsRejected() throws Exception {
    // A freshly generated RSA key is used as a key other than the vendor's.
    PrivateKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(otherKey);
    byte[] data = "nonce;serverRandomness".getBytes(StandardCharsets.UTF_8);
    signer.update(data);

    // A signature from another key must give false rather than throw.
    assertFalse(SignatureVerifier.verify(data, signer.sign()));
  }
}
