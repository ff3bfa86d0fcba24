package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.MessageBuilder;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;

/**
 * Posts metrics events as JSON to the metrics intake.
 */
public class Metrics {

  private static final Log log = Log.getInstance(Metrics.class);

  /**
   * Worked out once per instance.
   */
  private final String intakeUrl = MixPanelMetricsUtil.translateToStagingProtocolAndHost("https", "metrics.talnolio.com") + "/track";

  /** Failures are logged, not thrown: this runs inside scheduled tasks. */
  public void sendMessage(MessageBuilder builder) {
    sendMessage(builder, Collections.emptyList());
  }

  public void sendMessage(MessageBuilder builder, List<MessageInterceptor> interceptors) {
    try {
      // Building happens inside the try, so a throwing builder is logged too.
      ReportMessage message = builder.build();
      post(message);
      // Reached only after a 2xx answer because post throws otherwise; one throwing interceptor
      // skips the rest.
      for (MessageInterceptor interceptor : interceptors) {
        interceptor.onSent(message);
      }
    } catch (Exception e) {
      log.warn("Sending metrics failed", e);
    }
  }

  /** Sends the periodic stats event; throws when the intake did not accept it. */
  public void sendStatsMessage(boolean fromIde, Map<String, Object> properties, MessageInterceptor callback) throws IOException {
    // Copied so the provider's map stays untouched; from-ide replaces any property of the same
    // name.
    Map<String, Object> all = new LinkedHashMap<>(properties);
    all.put("from-ide", fromIde);
    ReportMessage message = new ReportMessage("stats", all);
    post(message);
    if (callback != null) {
      callback.onSent(message);
    }
  }

  private void post(ReportMessage message) throws IOException {
    HttpPost request = new HttpPost(intakeUrl);
    // Every body carries the test flag from RebelConf next to event and properties.
    String body = message.toJson().put("test", RebelConf.useTestStorage()).toString();
    request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
    // A new client per post; closing it releases its connections.
    try (CloseableHttpClient client = new HttpClientBuilder().build()) {
      int status = client.execute(request, response -> response.getCode());
      // Any status outside 200–299, e.g. 302 or 500, counts as a failure.
      if (status / 100 != 2) {
        throw new IOException("Metrics intake answered " + status + " for " + message.getEvent());
      }
    }
  }
}
