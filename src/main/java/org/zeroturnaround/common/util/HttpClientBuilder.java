package org.zeroturnaround.common.util;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.util.Timeout;

/**
 * Builds an HTTP client whose connect, request and read timeouts are all the given one.
 */
public class HttpClientBuilder {

  private final Timeout timeout;

  public HttpClientBuilder() {
    // Ten seconds for every timeout.
    this(10000);
  }

  public HttpClientBuilder(int timeoutMillis) {
    // One value for connect, socket, connection-request and response timeouts alike.
    this.timeout = Timeout.ofMilliseconds(timeoutMillis);
  }

  public CloseableHttpClient build() {
    // useSystemProperties makes the client honour the JVM's proxy and TLS system properties.
    return HttpClients.custom()
        .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
            .setDefaultConnectionConfig(ConnectionConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build())
            .build())
        .setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(timeout).setResponseTimeout(timeout).build())
        .useSystemProperties()
        .build();
  }
}
