/*
 * Static helpers for the support backend exchange: parsing a response body into JSON, signing a
 * request with an HMAC, and Base64-encoding text for request metadata.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SupportUtil {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportUtil.class);

	@NotNull
	public static JSONObject getResponseJson(@NotNull String entity) throws IOException {

		// Null or empty bodies and unparsable JSON both surface as IOException, so callers handle
		// one exception type; on a parse failure the raw body is logged at debug level.
		if (entity == null || entity.length() == 0) {
			throw new IOException("Error: empty response!");
		}

		try {
			return new JSONObject(entity);
		} catch (JSONException e) {
			log.debug("Could not parse content:\n{}", entity);
			throw new IOException("Error parsing the response JSON: " + e.getMessage(), e);
		}
	}

	@NotNull
	public static String calculateSignature(@NotNull String requestId, @NotNull String payload, @NotNull String id, @NotNull String key) {
		// The signed text joins request id, client id and payload, e.g.
		// "Zt-Request-Id:r1/Zt-Client-Id:c1/{...}"; AbstractRequest sends the same two ids as
		// headers next to the signature.
		String toDigest  = "Zt-Request-Id:" + requestId + "/Zt-Client-Id:" + id + "/" + payload;
		return hmacWithJava("HmacSHA1", toDigest, key);
	}

	public static String hmacWithJava(String algorithm, String data, String key) {
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), algorithm);
			Mac mac = Mac.getInstance(algorithm);
			mac.init(secretKeySpec);
			byte[] encodedhash = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
			// Each byte becomes two lowercase hex digits, so a 20-byte SHA1 MAC yields a
			// 40-character string.
			StringBuilder sb = new StringBuilder(encodedhash.length * 2);
			for (byte b : encodedhash) {
				sb.append(String.format("%02x", b));
			}

			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}

	@NotNull
	public static String encodeBase64(@NotNull String utf8String) {
		return Base64.getEncoder().encodeToString(utf8String.getBytes(StandardCharsets.UTF_8));
	}

}
