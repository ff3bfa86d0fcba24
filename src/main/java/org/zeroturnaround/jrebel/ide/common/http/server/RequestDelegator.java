/*
 * Offers each request to the given RequestHandlers in array order. The first handler that returns
 * true ends the search and marks the request handled; if none accepts it, the request stays
 * unhandled for Jetty.
 */
package org.zeroturnaround.jrebel.ide.common.http.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestDelegator extends AbstractHandler {
	private final List<RequestHandler> delegates;

	public RequestDelegator(RequestHandler[] delegates) {
		// Copies the array, so later changes to the caller's array do not change the delegates.
		this.delegates = new CopyOnWriteArrayList<RequestHandler>(delegates);
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
		for (RequestHandler delegate : delegates) {
			if (delegate.handle(target, request, response)) {
				baseRequest.setHandled(true);
				break;
			}
		}
	}
}
