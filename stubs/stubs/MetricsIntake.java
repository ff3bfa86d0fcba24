// Stand-in for the vendor's metrics intake, for tests and tries on this machine; not the real service.
// POST /track takes one event {"event":..,"properties":{..},"test":..}, appends it as one JSON line
// to a file named when the stand-in starts, and answers 200 once it is stored.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricsIntake implements HttpHandler {

  private final File eventsFile;

  MetricsIntake(File dataDir) {
    eventsFile = new File(dataDir, "metrics-events-" + System.currentTimeMillis() + ".jsonl");
  }

  public File getEventsFile() {
    return eventsFile;
  }

  /** The events stored so far, oldest first. */
  public synchronized List<JSONObject> events() throws IOException {
    List<JSONObject> result = new ArrayList<>();
    if (eventsFile.isFile()) {
      for (String line : Files.readAllLines(eventsFile.toPath(), StandardCharsets.UTF_8)) {
        result.add(new JSONObject(line));
      }
    }
    return result;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      StubServer.respond(exchange, 405, "text/plain", "POST only");
      return;
    }
    JSONObject event;
    try (InputStream in = exchange.getRequestBody()) {
      event = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      event.getString("event");
      event.getJSONObject("properties");
    } catch (JSONException e) {
      StubServer.respond(exchange, 400, "text/plain", "Not an event: " + e.getMessage());
      return;
    }
    try {
      store(event);
    } catch (IOException e) {
      StubServer.respond(exchange, 500, "text/plain", "Could not store the event: " + e);
      return;
    }
    StubServer.respond(exchange, 200, "application/json", "{\"status\":1}");
  }

  private synchronized void store(JSONObject event) throws IOException {
    Files.write(eventsFile.toPath(), (event + "\n").getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }
}
