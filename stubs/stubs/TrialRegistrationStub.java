package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the trial registration service, not the real service. GET
 * {@code add-jrebel-evaluation.php} (or {@code -cls.php}) with {@code ?ping} answers status 0;
 * with the form fields it checks that each is given and that the e-mail was not used before, then
 * answers status 0 with a fresh random token as content. The License Server stand-in refuses
 * the token like any key.
 */
class TrialRegistrationStub implements HttpHandler {

  private static final String[] FIELDS = {"first_name", "last_name", "email", "phone", "organization"};

  private final Set<String> usedEmails = ConcurrentHashMap.newKeySet();

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (!path.endsWith("/add-jrebel-evaluation.php") && !path.endsWith("/add-jrebel-evaluation-cls.php")) {
      StubServer.respond(exchange, 404, "text/plain", "No such path: " + path);
      return;
    }
    Map<String, String> form = parseQuery(exchange.getRequestURI().getRawQuery());
    JSONObject answer = new JSONObject();
    if (form.containsKey("ping")) {
      answer.put("status", 0);
    } else {
      JSONArray missing = new JSONArray();
      for (String field : FIELDS) {
        if (form.getOrDefault(field, "").isBlank()) {
          missing.put(field);
        }
      }
      if (!missing.isEmpty()) {
        answer.put("status", -1).put("content", new JSONObject().put("revalidate", missing));
      } else if (!usedEmails.add(form.get("email").toLowerCase(Locale.ROOT))) {
        answer.put("status", -4).put("content", new JSONObject().put("revalidate", new JSONArray().put("email"))
            .put("message", "This email address has already used its trial."));
      } else {
        answer.put("status", 0).put("content", UUID.randomUUID().toString());
      }
    }
    StubServer.respond(exchange, 200, "application/json", answer.toString());
  }

  private static Map<String, String> parseQuery(String query) {
    Map<String, String> result = new HashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        result.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return result;
  }
}
