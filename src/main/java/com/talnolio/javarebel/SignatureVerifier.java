package com.talnolio.javarebel;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class SignatureVerifier {
  private static final String publicKeyBase64 =
      "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQ93CP6SjEneDizCF1P/MaBGf582voNNFcu8oMhgdTZ/N6qa6O7XJDr1FSCyaDdKSsPCdxPK7Y4Usq/fOPas2kCgYcRS/iebrtPEFZ/7TLfk39HLuTEjzo0/CNvjVsgWeh9BYznFaxFDLx7fLKqCQ6w1OKScnsdqwjpaXwXqiulwIDAQAB";
  private static final byte[] publicKey = ao.a(publicKeyBase64);

  private static PublicKey loadPublicKey() throws InvalidKeySpecException, NoSuchAlgorithmException {
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    return keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
  }

  private static boolean verify(String data, byte[] signature) {
    return verify(data.getBytes(StandardCharsets.UTF_8), signature);
  }

  public static boolean verify(byte[] data, byte[] signature) {
    try {
      Signature signatureInstance = Signature.getInstance("SHA1withRSA");
      PublicKey publicKeyInstance = loadPublicKey();
      signatureInstance.initVerify(publicKeyInstance);
      signatureInstance.update(data);
      return signatureInstance.verify(signature);
    } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException | InvalidKeySpecException ignored) {
      return false;
    }
  }
}
