// Stand-in for the vendor's support API (not the real service), for tests and tries on this machine.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The support API with its upload storage:
 * <ul>
 * <li>{@code POST /aws/sign_s3/<bucket>} (signed) answers an upload URL on this server, valid for
 * one file name, with the Content-Type and metadata headers that the upload must repeat;</li>
 * <li>{@code PUT} on that URL stores the zip as {@code <data>/<bucket>/<file name>};</li>
 * <li>{@code PUT /fridge/<bucket>/<file name>} (signed) stores the metadata JSON next to the zip.</li>
 * </ul>
 * A signed request carries Zt-Request-Id, Zt-Client-Id and Zt-Signature, the HMAC-SHA1 of
 * "Zt-Request-Id:&lt;id&gt;/Zt-Client-Id:&lt;client id&gt;/&lt;body&gt;" with the client's key. The key
 * of a client is the system property {@code stubs.support.key.<client id>}; other clients are
 * refused.
 */
class SupportApiStub implements HttpHandler {

  static final String[] PATHS = {"/aws/", "/fridge/"};

  private static final String SIGN_PATH = "/aws/sign_s3/";
  private static final String UPLOAD_PATH = "/aws/upload/";
  private static final String FRIDGE_PATH = "/fridge/";
  private static final String ZIP_TYPE = "application/zip";

  /** An upload URL handed out: its token and the headers that the upload must carry. */
  private static class Upload {
    final String token = UUID.randomUUID().toString();
    final JSONObject metadata;

    Upload(JSONObject metadata) {
      this.metadata = metadata;
    }
  }

  private final File dataDir;
  /** By "bucket/file name". */
  private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

  SupportApiStub(File dataDir) {
    this.dataDir = dataDir;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (path.startsWith(SIGN_PATH) && "POST".equals(exchange.getRequestMethod())) {
      sign(exchange, path.substring(SIGN_PATH.length()), body);
    } else if (path.startsWith(UPLOAD_PATH) && "PUT".equals(exchange.getRequestMethod())) {
      upload(exchange, path.substring(UPLOAD_PATH.length()), body);
    } else if (path.startsWith(FRIDGE_PATH) && "PUT".equals(exchange.getRequestMethod())) {
      fridge(exchange, path.substring(FRIDGE_PATH.length()), body);
    } else {
      error(exchange, 404, "No such resource: " + exchange.getRequestMethod() + " " + path);
    }
  }

  private void sign(HttpExchange exchange, String bucket, byte[] body) throws IOException {
    if (!checkSignature(exchange, body)) {
      return;
    }
    if (bucket.isEmpty() || bucket.contains("/") || bucket.startsWith(".")) {
      error(exchange, 400, "Bad bucket: " + bucket);
      return;
    }
    try {
      JSONObject form = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("metadata");
      JSONObject metadata = new JSONObject()
          .put("x-amz-meta-email", form.getString("email"))
          .put("x-amz-meta-comment", form.getString("comment"));
      String fileName = UUID.randomUUID() + ".zip";
      Upload upload = new Upload(metadata);
      uploads.put(bucket + "/" + fileName, upload);

      JSONObject answer = new JSONObject()
          .put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + UPLOAD_PATH + bucket + "/" + fileName + "?token=" + upload.token)
          .put("Content-Type", ZIP_TYPE)
          .put("metadata", metadata)
          .put("file_name", fileName);
      StubServer.respond(exchange, 200, "application/json", answer.toString());
    } catch (JSONException e) {
      error(exchange, 400, "Bad request body: " + e.getMessage());
    }
  }

  private void upload(HttpExchange exchange, String bucketAndName, byte[] body) throws IOException {
    Upload upload = uploads.get(bucketAndName);
    String query = exchange.getRequestURI().getQuery();
    if (upload == null || !("token=" + upload.token).equals(query)) {
      error(exchange, 403, "No upload URL was signed for " + bucketAndName);
      return;
    }
    // A pre-signed URL holds only for the headers it was signed with.
    if (!ZIP_TYPE.equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
      error(exchange, 403, "Content-Type differs from the signed one");
      return;
    }
    for (String header : upload.metadata.keySet()) {
      if (!upload.metadata.getString(header).equals(exchange.getRequestHeaders().getFirst(header))) {
        error(exchange, 403, header + " differs from the signed one");
        return;
      }
    }
    File zip = new File(dataDir, bucketAndName);
    zip.getParentFile().mkdirs();
    Files.write(zip.toPath(), body);
    StubServer.respond(exchange, 200, "text/plain", "");
  }

  private void fridge(HttpExchange exchange, String bucketAndName, byte[] body) throws IOException {
    if (!checkSignature(exchange, body)) {
      return;
    }
    File zip = new File(dataDir, bucketAndName);
    if (!uploads.containsKey(bucketAndName) || !zip.isFile()) {
      error(exchange, 404, "No uploaded file " + bucketAndName);
      return;
    }
    JSONObject metadata;
    try {
      metadata = new JSONObject(new String(body, StandardCharsets.UTF_8));
    } catch (JSONException e) {
      error(exchange, 400, "Bad request body: " + e.getMessage());
      return;
    }
    Files.write(new File(dataDir, bucketAndName + ".json").toPath(), metadata.toString(2).getBytes(StandardCharsets.UTF_8));
    StubServer.respond(exchange, 200, "text/plain", "");
  }

  /** Answers 401 and returns false unless the request is signed with its client's key. */
  private boolean checkSignature(HttpExchange exchange, byte[] body) throws IOException {
    String requestId = exchange.getRequestHeaders().getFirst("Zt-Request-Id");
    String clientId = exchange.getRequestHeaders().getFirst("Zt-Client-Id");
    String signature = exchange.getRequestHeaders().getFirst("Zt-Signature");
    String key = clientId == null ? null : System.getProperty("stubs.support.key." + clientId);
    if (key == null || requestId == null || signature == null) {
      error(exchange, 401, "Unknown client or unsigned request");
      return false;
    }
    String signed = "Zt-Request-Id:" + requestId + "/Zt-Client-Id:" + clientId + "/" + new String(body, StandardCharsets.UTF_8);
    if (!MessageDigest.isEqual(hmacSha1Hex(key, signed).getBytes(StandardCharsets.US_ASCII), signature.getBytes(StandardCharsets.US_ASCII))) {
      error(exchange, 401, "Signature does not match");
      return false;
    }
    return true;
  }

  private static String hmacSha1Hex(String key, String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void error(HttpExchange exchange, int status, String message) throws IOException {
    StubServer.respond(exchange, status, "application/json", new JSONObject().put("message", message).toString());
  }
}
