package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

/**
 * Takes the agent's messages, POSTed as JSON to /notify on the IDE plugin's HTTP server, and
 * passes each to its handlers in order until one handles it; the terminal handler comes last.
 * The host gives it the same server id that it gives the IDEPluginHTTPServer.
 */
public class RequestHandler implements org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RequestHandler.class);

  private final String serverId;
  /**
   * Order matters: the first handler that returns true ends the walk, so a handler after it never
   * sees that message.
   */
  private final NotificationHandler[] handlers = {
      new ReloadCallbackHandler(),
      new ReloadProblemHandler(),
      new TerminalNotificationHandler()
  };

  public RequestHandler(String serverId) {
    this.serverId = serverId;
  }

  /**
   * Answers 200 once the message was read, whether or not a handler took it, and 400 for a body
   * that is no message; other requests are left to the next request handler.
   */
  @Override
  public boolean handle(String target, HttpServletRequest request, HttpServletResponse response) {
    // Path and method must both match; a GET to /notify also falls through to the next request
    // handler.
    if (!"/notify".equals(target) || !"POST".equals(request.getMethod())) {
      return false;
    }

    NotificationMessage message;
    try {
      message = NotificationMessage.fromJson(IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
    } catch (IOException e) {
      // A failure to read the body gets no status here; it leaves as an unchecked exception.
      throw new UncheckedIOException(e);
    } catch (JSONException | IllegalArgumentException e) {
      log.warn("Ignoring a malformed notification: {}", e.getMessage());
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return true;
    }

    // No handler taking the message is not an error; the answer is still 200.
    for (NotificationHandler handler : handlers) {
      if (handler.handle(message, serverId)) {
        break;
      }
    }
    response.setStatus(HttpServletResponse.SC_OK);
    return true;
  }
}
