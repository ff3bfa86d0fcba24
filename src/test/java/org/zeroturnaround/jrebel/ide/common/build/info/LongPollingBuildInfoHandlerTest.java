package org.zeroturnaround.jrebel.ide.common.build.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHTTPServer;
import org.zeroturnaround.jrebel.ide.common.http.server.RequestDelegator;
import org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler;
import testsupport.TestHost;

class LongPollingBuildInfoHandlerTest {
  static { TestHost.install(); }

  private BuildInfoProvider.BuildStatusListener ide;
  private IDEPluginHTTPServer server;

  @BeforeEach
  void startServer() throws Exception {
    // Keeps the listener the handler registers so the test can send the IDE's build events.
    LongPollingBuildInfoHandler handler = new LongPollingBuildInfoHandler(listener -> ide = listener);
    // Port 0 lets the system pick a free port; the URL must then name the real port, never :0.
    IDEPluginHTTPServer.setDefaultNotificationPort(0);
    server = new IDEPluginHTTPServer("test-server", new RequestDelegator(new RequestHandler[] {handler}));
    server.start();
  }

  @AfterEach
  void stopServer() {
    server.stop();
  }

  private CompletableFuture<HttpResponse<String>> getBuildInfo() {
    HttpRequest request = HttpRequest.newBuilder(URI.create(server.getNotificationUrl() + "/build/info")).build();
    return HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void parkedRequestIsAnsweredWhenBuildStarts() throws Exception {
    assertTrue(server.getNotificationUrl().matches("http://localhost:\\d+") && !server.getNotificationUrl().endsWith(":0"));
    CompletableFuture<HttpResponse<String>> parked = getBuildInfo();
    // With no build, the request stays open: it is still pending after 300 ms.
    Thread.sleep(300);
    assertFalse(parked.isDone());

    // A build start must answer the waiting request with 200 and BUILDING.
    ide.started();

    HttpResponse<String> response = parked.get(5, TimeUnit.SECONDS);
    assertEquals(200, response.statusCode());
    assertEquals("BUILDING", response.body());
  }

  @Test
  void requestDuringBuildIsAnsweredAtOnce() throws Exception {
    ide.started();
    // During a build, a request is answered at once.
    assertEquals("BUILDING", getBuildInfo().get(5, TimeUnit.SECONDS).body());

    ide.ended();
    // After the build ends, a new request waits again; it is cancelled so the test stops waiting
    // for it.
    CompletableFuture<HttpResponse<String>> parked = getBuildInfo();
    Thread.sleep(300);
    assertFalse(parked.isDone());
    parked.cancel(true);
  }
}
