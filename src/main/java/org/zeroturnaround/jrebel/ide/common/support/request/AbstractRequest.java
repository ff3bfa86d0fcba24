/*
 * Base for the support upload requests: a subclass builds its HTTP request in its constructor, and
 * send passes it to doSend, which executes it on a fresh client. setHmacAuth adds request id,
 * client id and signature headers computed over the JSON body. getUrl chooses the production or
 * staging host and bucket from the feature flag, the test-storage setting and the test switch.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportUtil;

public abstract class AbstractRequest {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(AbstractRequest.class);

	private static final String ZT_API_URL = MixPanelMetricsUtil.translateToStagingProtocolAndHost("https", "api.talnolio.com") + "/";

	private static final String ZT_DEV_API_URL = MixPanelMetricsUtil.translateToStagingProtocolAndHost("https", "api-staging.talnolio.com") + "/";

	private static final String SUPPORT_BUCKET = "jr-support-tickets";

	// test bucket, used together with the staging API
	private static final String SUPPORT_DEV_BUCKET = "jr-support-tickets-test";

	private static final AtomicBoolean IS_TEST = new AtomicBoolean(false);

	private static final int REQUEST_TIMEOUT = 30000;

	protected final SupportDataSender.IDE ide;

	protected AbstractRequest(@NotNull final SupportDataSender.IDE ide) {
		this.ide = ide;
	}

	@NotNull
	protected abstract ConsumedHttpResponse send() throws Exception;

	@NotNull
	ConsumedHttpResponse doSend(HttpUriRequest request) throws Exception {
		log.debug("Creating HttpClient for {}", request.getUri());

		// A new client with a 30 s timeout is built for each request and closed once the response is read.
		try (CloseableHttpClient client = new HttpClientBuilder(REQUEST_TIMEOUT)
			.build()) {
			ClassicHttpResponse response = client.execute(request);
			// The response is wrapped while the client is still open; leaving the try block closes
			// the client.
			return new ConsumedHttpResponse(response);
		}
	}

	protected void setHmacAuth(@NotNull HttpUriRequest request, @NotNull JSONObject body) {
		// A new random id per call makes each signature differ; the signature covers
		// body.toString(), so callers set the entity from the same unmodified body afterwards, as
		// ZtAwsRequest and ZtFridgeRequest do.
		String uuid4 = UUID.randomUUID().toString();
		request.setHeader("Zt-Request-Id", uuid4);
		request.setHeader("Zt-Client-Id", ide.id);
		request.setHeader("Zt-Signature", SupportUtil.calculateSignature(uuid4, body.toString(), ide.id, ide.key));
		request.setHeader("Content-Type", "application/json");
	}

	@NotNull
	protected String getUrl(String api) {
		// The api segment sits between host and bucket: "aws/sign_s3/" gives the API base followed
		// by aws/sign_s3/jr-support-tickets, or the staging base with the test bucket.
		if (useTestStorage()) {
			return ZT_DEV_API_URL + api + SUPPORT_DEV_BUCKET;
		}
		return ZT_API_URL + api + SUPPORT_BUCKET;
	}

	@NotNull
	protected String getBucketRegion() {
		return "us-east-1";
	}

	private boolean useTestStorage() {
		// Any one of the three switches routes both host and bucket to staging.
		return RebelConf.isFeatureFlagEnabled() || RebelConf.useTestStorage() || IS_TEST.get();
	}

	public static boolean isTest() {
		return IS_TEST.get();
	}

}
