package org.zeroturnaround.jrebel.ide.common.http.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles a request to the IDE plugin's HTTP server; true marks it handled.
 */
public interface RequestHandler {

  boolean handle(String target, HttpServletRequest request, HttpServletResponse response);
}
