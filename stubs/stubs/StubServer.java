package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's outside services, for tests and tries on this machine: serves every
 * stand-in of this folder on one loopback port. Not the real services.
 * <p>
 * Usage: StubServer [port [data folder]]; {@code -Dstubs.support.key.<client id>=<key>} tells the
 * support API stand-in a client's key.
 */
public class StubServer {

  private final HttpServer server;
  private final File dataDir;
  private MetricsIntake metricsIntake;

  private StubServer(int port, File dataDir) throws IOException {
    this.dataDir = dataDir;
    dataDir.mkdirs();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    SupportApiStub supportApi = new SupportApiStub(new File(dataDir, "support"));
    for (String path : SupportApiStub.PATHS) server.createContext(path, supportApi);
    server.createContext("/track", metricsIntake = new MetricsIntake(dataDir));
    server.createContext("/ls", new LicenseServerStub());
    server.createContext("/public/api/registrations/", new TrialRegistrationStub());
    server.start();
  }

  public static StubServer start(int port, File dataDir) throws IOException {
    return new StubServer(port, dataDir);
  }

  public File getDataDir() {
    return dataDir;
  }

  public MetricsIntake getMetricsIntake() {
    return metricsIntake;
  }

  public void stop() {
    server.stop(0);
  }

  static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
    File dataDir = new File(args.length > 1 ? args[1] : "target/stubs-data");
    start(port, dataDir);
    System.out.println("Stubs listening on http://127.0.0.1:" + port + ", data in " + dataDir.getAbsolutePath());
  }
}
