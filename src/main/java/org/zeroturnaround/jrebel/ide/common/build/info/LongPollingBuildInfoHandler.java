/*
 * Answers long-poll requests for "/build/info": if a build is already running it replies
 * "BUILDING" at once, otherwise it suspends the request for up to 30 seconds and keeps it in
 * liveContexts. When the provider reports that a build has started, every stored request is
 * answered with "BUILDING" and completed. A request that is still waiting when its timeout expires
 * gets 204 No Content. Holding the liveContexts lock for both the isBuilding flag and the set
 * means each request is either stored before the flag is raised, and then answered by started(),
 * or sees the flag and is answered directly.
 */
package org.zeroturnaround.jrebel.ide.common.build.info;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler;

public class LongPollingBuildInfoHandler implements RequestHandler {

	private volatile boolean isBuilding = false;
	/**
	 * The set is concurrent because the listener callbacks remove entries without taking the lock,
	 * while started() copies the set under it.
	 */
	private final Set<AsyncContext> liveContexts = Collections.newSetFromMap(new ConcurrentHashMap<AsyncContext, Boolean>());

	public LongPollingBuildInfoHandler(BuildInfoProvider provider) {
		provider.registerBuildStatusListener(new BuildInfoProvider.BuildStatusListener() {

			@Override
			public void started() {
				Collection<AsyncContext> toBeHandled;
				synchronized (liveContexts) {
					isBuilding = true;
					// The snapshot is taken under the lock so responses are written outside it.
					// Any context offered after this point sees isBuilding true in storeOrHandle
					// and is answered there.
					toBeHandled = new ArrayList<AsyncContext>(liveContexts);
				}
				handleBuildInProgressForStoredContexts(toBeHandled);
			}

			@Override
			public void ended() {
				isBuilding = false;
			}
		});
	}

	private void handleBuildInProgressForStoredContexts(Collection<AsyncContext> liveContexts) {
		for (AsyncContext context : liveContexts) {
			handleAsyncContext(context);
		}
	}

	private void handleAsyncContext(AsyncContext context) {
		handleBuildInProgress((HttpServletResponse) context.getResponse());
		// complete() fires onComplete, which removes this context from liveContexts.
		context.complete();
	}

	@Override
	public boolean handle(String target, HttpServletRequest request, HttpServletResponse response) {
		if (!"/build/info".equals(target)) {
			return false;
		}

		// This is an unlocked fast path. storeOrHandle reads the flag again under the lock,
		// because a build may start between this check and storing.
		if (isBuilding) {
			handleBuildInProgress(response);
		} else {
			AsyncContext asyncContext = request.startAsync();
			// 30 seconds is 30000 ms. After that, onTimeout answers the request with 204.
			asyncContext.setTimeout(TimeUnit.SECONDS.toMillis(30));
			asyncContext.addListener(new BuildInfoAsyncListener(asyncContext));
			storeOrHandle(asyncContext);
		}
		// Returns true whether the request was answered now or will be answered later, so the
		// delegator stops at this handler.
		return true;
	}

	private void storeOrHandle(AsyncContext asyncContext) {
		synchronized (liveContexts) {
			// checking again whether the build is ended
			if (!isBuilding) {
				liveContexts.add(asyncContext);
				return;
			}
		}
		handleAsyncContext(asyncContext);
	}

	private void handleBuildInProgress(HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_OK);
		try {
			response.setCharacterEncoding("UTF-8");
			response.getWriter().print("BUILDING");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private class BuildInfoAsyncListener implements AsyncListener {

		private final AsyncContext asyncContext;

		BuildInfoAsyncListener(AsyncContext asyncContext) {
			this.asyncContext = asyncContext;
		}

		@Override
		public void onComplete(AsyncEvent event) {
			liveContexts.remove(asyncContext);
		}

		@Override
		public void onTimeout(AsyncEvent event) {
			((HttpServletResponse) event.getSuppliedResponse()).setStatus(HttpServletResponse.SC_NO_CONTENT);
			// Completing the context here also triggers onComplete, which drops it from
			// liveContexts.
			event.getAsyncContext().complete();
		}

		@Override
		public void onError(AsyncEvent event) {
			liveContexts.remove(asyncContext);
		}

		@Override
		public void onStartAsync(AsyncEvent event) {
			// do nothing
		}
	}
}
