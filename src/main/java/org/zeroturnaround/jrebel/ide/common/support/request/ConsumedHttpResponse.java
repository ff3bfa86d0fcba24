package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The status code and body text of a response, read at once; the response is closed, so the
 * connection is free again.
 */
public class ConsumedHttpResponse {

	private final int statusCode;

	private final String body;

	ConsumedHttpResponse(@NotNull ClassicHttpResponse response) throws IOException, ParseException {
		try {
			statusCode = response.getCode();
			// A response without an entity gives an empty body, never null.
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} finally {
			// Closed even when reading the body throws, so a failed read does not hold the
			// connection.
			response.close();
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	@NotNull
	public String getBody() {
		return body;
	}

}
