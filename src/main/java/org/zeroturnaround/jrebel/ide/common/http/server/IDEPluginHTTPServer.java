/*
 * Runs an embedded Jetty server that serves one handler over plain HTTP from a daemon pool of at
 * most 10 threads. start() picks the address to bind. If rebel.notification.url is set, it uses
 * that host and port and fails if it cannot bind there. Otherwise it tries loopback on the default
 * port 17434, and if that fails, loopback on a port chosen by the system. The port that was opened
 * is stored so getNotificationUrl can hand out a localhost URL; before start() it returns null.
 */
package org.zeroturnaround.jrebel.ide.common.http.server;

import com.talnolio.javarebel.conf.RebelConf;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IDEPluginHTTPServer {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(IDEPluginHTTPServer.class);
	/**
	 * This is not final: setDefaultNotificationPort replaces it. The value is only read in
	 * getBoundConnector, so the change affects servers started afterwards.
	 */
	private static int DEFAULT_NOTIFICATION_PORT = 17434;
	private static final int MAX_THREADS = 10;

	private final Server server;
	/**
	 * Stays 0 until start() has opened a connector.
	 */
	private int port = 0;

	public IDEPluginHTTPServer(String serverId, Handler handler) {
		if (serverId == null) {
			throw new IllegalStateException("Server ID should not be null");
		}
		this.server = createServer(serverId);
		this.server.setHandler(handler);
	}

	private static Server createServer(String serverId) {
		return new Server(createThreadPool(serverId));
	}

	private static ThreadPool createThreadPool(String serverId) {
		QueuedThreadPool threadPool = new QueuedThreadPool(MAX_THREADS);
		threadPool.setName(getPoolName(serverId));
		// Daemon threads, so the pool does not keep the JVM running.
		threadPool.setDaemon(true);
		return threadPool;
	}

	private static String getPoolName(String serverId) {
		return "rebel-notificationServer-" + sanitizeServerId(serverId);
	}

	private static String sanitizeServerId(String id) {
		// Removes every '%' from the id; for example "ide%1" gives the pool name
		// "rebel-notificationServer-ide1".
		return id.replace("%", "");
	}

	public void start() throws Exception {
		log.debug("HttpServer start");

		Connector boundConnector = getBoundConnector(server);
		// The connector is already open (bound) when it is attached, so binding failures surface
		// before server.start().
		server.setConnectors(new Connector[] { boundConnector });

		// The port is read back after the connector is opened and attached, because the server's
		// URI is built from its connectors.
		port = boundConnector.getServer().getURI().getPort();

		log.debug("Start HttpServer on port {} on host {}", port, boundConnector.getServer().getURI().getHost());

		// Falls back to Jetty's DefaultHandler when no handler is installed, for example when the
		// constructor received null.
		if (server.getHandlers().length == 0) {
			server.setHandler(new DefaultHandler());
		}

		server.start();
	}

	public void stop() {
		log.debug("HttpServer stop on port {}", port);
		try {
			// Stop failures are logged, not rethrown, so callers need no exception handling.
			server.stop();
		} catch (Exception e) {
			log.error("Failed to stop HttpServer", e);
		}
	}

	public String getNotificationUrl() {
		return (port > 0) ? "http://localhost:" + Integer.toString(port) : null;
	}

	public static void setDefaultNotificationPort(int port) {
		DEFAULT_NOTIFICATION_PORT = port;
	}

	private static Connector getBoundConnector(Server server) {
		InetSocketAddress configuredSocketAddress = getUserConfiguredSocketAddress();
		// A user-configured address has no fallback: if it cannot be bound, start() fails with
		// IllegalArgumentException.
		if (configuredSocketAddress != null) {
			try {
				return openConnector(server, configuredSocketAddress);
			} catch (IOException e) {
				throw new IllegalArgumentException("Failed to bind HTTP server to user provided socket address " +
						"for " + configuredSocketAddress.getHostName() + ":" + configuredSocketAddress.getPort(), e);
			}
		}

		try {
			// getByName(null) yields the loopback address, so by default the server listens only
			// on the local machine.
			return openConnector(server, new InetSocketAddress(getLoopbackInterface(), DEFAULT_NOTIFICATION_PORT));
		} catch (IOException defaultPortFailure) {
			log.warn("Failed to open notification server on default port", defaultPortFailure);

			// Try dynamic port:
			try {
				// Port 0 lets the operating system assign any free port.
				InetSocketAddress addressWithDynamicPort = new InetSocketAddress(getLoopbackInterface(), 0);
				return openConnector(server, addressWithDynamicPort);
			} catch (IOException e) {
				throw new IllegalStateException("Could not bind HTTP server to any port", e);
			}
		}
	}

	private static Connector openConnector(Server server, InetSocketAddress socketAddress) throws IOException {
		HttpConfiguration configuration = new HttpConfiguration();
		configuration.setSecurePort(socketAddress.getPort());
		configuration.setSecureScheme("http");

		ServerConnector connector = new ServerConnector(server, new ConnectionFactory[] { new HttpConnectionFactory(configuration) });
		connector.setHost(socketAddress.getHostName());
		connector.setPort(socketAddress.getPort());
		try {
			connector.open();
			return connector;
		} catch (IOException e) {
			try {
				log.info("Failed to bind connector {}", connector);
				// A connector that failed to open is closed before the IOException is rethrown, so
				// getBoundConnector can move on to the next address.
				connector.close();
			} catch (Exception closingFailure) {
				log.warn("Failed to clean up connector we could not open", closingFailure);
			}
			throw e;
		}
	}

	/**
	 * Obtain InetSocketAddress based on the custom notification URL.
	 *
	 * @return null if user did not provide rebel.notification.url or InetSocketAddress
	 */
	private static InetSocketAddress getUserConfiguredSocketAddress() {
		String notificationUrl = RebelConf.getProperty("rebel.notification.url");
		if (notificationUrl == null) {
			return null;
		}

		try {
			URI uri = new URI(notificationUrl);

			// A URL without a scheme is accepted, and any scheme other than "http" is rejected.
			if (uri.getScheme() != null && !uri.getScheme().equals("http")) {
				throw new IllegalArgumentException("Notification server supports only http protocol");
			}

			return new InetSocketAddress(uri.getHost(), uri.getPort());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Was not able to parse rebel.notification.url", e);
		}
	}

	private static InetAddress getLoopbackInterface() {
		try {
			return InetAddress.getByName(null);
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}
}
