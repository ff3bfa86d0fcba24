package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHTTPServer;
import org.zeroturnaround.jrebel.ide.common.http.server.RequestDelegator;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationEvent;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import testsupport.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestHandlerTest {
  static { TestHost.install(); }

  private static final String SEEN_PREF = "ide.hasSeenFirstReloadNotification";
  private static final List<Notification> shown = new CopyOnWriteArrayList<>();

  static {
    // the host's display listener
    UserNotifications.getInstance().addListener((event, source, notification) -> {
      if (event == NotificationEvent.SHOWN) {
        shown.add(notification);
      }
    });
  }

  private final String serverId = "test-" + UUID.randomUUID();
  private IDEPluginHTTPServer server;

  @BeforeEach
  void startServer() throws Exception {
    // started the way a host starts it, on a free port instead of the default one
    IDEPluginHTTPServer.setDefaultNotificationPort(0);
    server = new IDEPluginHTTPServer(serverId, new RequestDelegator(
        new org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler[] { new RequestHandler(serverId) }));
    server.start();
    // Put back to 17434 once this server has started, so later servers use it.
    IDEPluginHTTPServer.setDefaultNotificationPort(17434);
  }

  @AfterEach
  void stopServer() {
    server.stop();
    // Both are global and changed by tests here, so they are reset after each test.
    PreferencesWrapper.getInstance().getPrefs().remove(SEEN_PREF);
    TestHost.setupGuideOpened = false;
  }

  @Test
  void reloadMessageShowsOnlyTheFirstPopupAndLogsEveryOne() throws Exception {
    // Reload messages are also written to System.out. It is captured here and restored in finally
    // even if a post fails.
    PrintStream out = System.out;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    System.setOut(new PrintStream(console, true));
    try {
      // The first body has a newline. The popup keeps it, but the console line reads "title: body"
      // with the newline turned into a space.
      assertEquals(200, post(message("reload", "WARN", "Reload problem", "Class A\nnot reloaded")));
      assertEquals(200, post(message("reload", "WARN", "Reload problem", "Class B not reloaded")));
    } finally {
      System.setOut(out);
    }
    List<Notification> popups = shownHere();
    // Only the first reload message becomes a popup, though both are logged. WARN maps to WARNING
    // in the CORE area.
    assertEquals(1, popups.size());
    assertEquals(Level.WARNING, popups.get(0).getLevel());
    assertEquals(Area.CORE, popups.get(0).getArea());
    assertEquals("Class A\nnot reloaded", popups.get(0).getMessage().getMessage());
    assertTrue(console.toString().contains("Reload problem: Class A not reloaded"), console::toString);
    assertTrue(console.toString().contains("Reload problem: Class B not reloaded"), console::toString);
  }

  @Test
  void reloadCallbackShowsFirstRedeployPopupOnlyWhenPreferenceIsPresentAndFalse() throws Exception {
    BooleanPreference seen = PreferencesWrapper.getInstance().getBooleanPref(SEEN_PREF, false);
    String callback = message("reloadCallback", "INFO", null, null);
    // A missing preference stands for a fresh install.
    PreferencesWrapper.getInstance().getPrefs().remove(SEEN_PREF);
    post(callback); // a fresh install: nothing shown, but the preference is set
    assertTrue(seen.isPresent() && seen.getValue());
    post(callback);
    assertTrue(shownHere().isEmpty());

    // The popup is shown only when the preference is present and false. It is set to true whether
    // or not the popup is shown.
    seen.setValue(false);
    TestHost.setupGuideOpened = true;
    post(callback); // suppressed while the setup guide is open, the preference set all the same
    assertTrue(shownHere().isEmpty());
    assertTrue(seen.getValue());

    seen.setValue(false);
    TestHost.setupGuideOpened = false;
    post(callback);
    List<Notification> popups = shownHere();
    assertEquals(1, popups.size());
    assertEquals("First redeploy prevented! You're on the right track! Keep on!", popups.get(0).getMessage().getMessage());
    assertTrue(seen.getValue());
  }

  @Test
  void otherMessagesReachTheTerminalHandlerUnlessOffOrBlank() throws Exception {
    // An 87-character title is cut to 70 characters ending in "...".
    assertEquals(200, post(message("update", "ERROR", "Update " + "x".repeat(80), "New version")));
    // OFF, a blank body and a missing body are accepted with 200 but not shown. An unknown level
    // or a non-JSON body gets 400.
    assertEquals(200, post(message("update", "OFF", "Off", "Not shown")));
    assertEquals(200, post(message("update", "INFO", "Blank", " \n ")));
    assertEquals(200, post(message("update", "INFO", "No body", null)));
    assertEquals(400, post(message("update", "LOUD", "Unknown level", "Not shown")));
    assertEquals(400, post("not json"));
    List<Notification> popups = shownHere();
    assertEquals(1, popups.size());
    assertEquals(Level.ERROR, popups.get(0).getLevel());
    assertEquals("New version", popups.get(0).getMessage().getMessage());
    String title = popups.get(0).getMessage().getTitle();
    assertTrue(title.length() == 70 && title.endsWith("..."), title);
  }

  /**
   * Popups carry the id of the server that received them, so other servers' popups are ignored.
   */
  private List<Notification> shownHere() {
    return shown.stream().filter(n -> serverId.equals(n.getProperty("notificationServerId"))).collect(Collectors.toList());
  }

  private int post(String body) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(server.getNotificationUrl() + "/notify"))
        .POST(HttpRequest.BodyPublishers.ofString(body)).build();
    // Only the status code is used; the response body is discarded.
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
  }

  private static String message(String type, String level, String title, String body) {
    // org.json drops a key whose value is null, so a null title or body is left out of the
    // message.
    return new JSONObject().put("type", type).put("level", level).put("title", title).put("message", body).toString();
  }
}
