package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the License Server, not the real service: it always refuses and never signs.
 * Follows the protocol of com.talnolio.javarebel.w: POST {@code <url>/lease} gets MISSING_CREDENTIALS
 * without an e-mail, OFFLINE_LEASES_FORBIDDEN for an offline lease, else INVALID_CREDENTIALS;
 * POST {@code <url>/ping} answers SUCCESS (the server is up).
 */
class LicenseServerStub implements HttpHandler {

  private final String serverGuid = UUID.randomUUID().toString();

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String context = exchange.getHttpContext().getPath();
    if (!"POST".equals(exchange.getRequestMethod())) {
      StubServer.respond(exchange, 405, "text/plain", "POST only");
      return;
    }
    JSONObject request;
    try {
      request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    } catch (JSONException e) {
      StubServer.respond(exchange, 400, "text/plain", "Not JSON: " + e.getMessage());
      return;
    }
    JSONObject answer = new JSONObject().put("serverVersion", "stand-in").put("serverGuid", serverGuid);
    if (path.equals(context + "/ping")) {
      answer.put("statusCode", "SUCCESS");
    } else if (path.equals(context + "/lease")) {
      if (request.optString("email").isBlank()) {
        answer.put("statusCode", "MISSING_CREDENTIALS").put("statusMessage", "An e-mail address is required to get a license.");
      } else if (request.optBoolean("offline")) {
        answer.put("statusCode", "OFFLINE_LEASES_FORBIDDEN").put("statusMessage", "Offline seats are not allowed on this License Server.");
      } else {
        answer.put("statusCode", "INVALID_CREDENTIALS")
            .put("statusMessage", "No license for " + request.getString("email") + " on this License Server.");
      }
    } else {
      StubServer.respond(exchange, 404, "text/plain", "No such path: " + path);
      return;
    }
    StubServer.respond(exchange, 200, "application/json", answer.toString());
  }
}
