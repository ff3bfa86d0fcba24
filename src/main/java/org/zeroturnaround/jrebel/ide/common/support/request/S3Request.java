/*
 * Second step of an upload: takes the JSON answer to ZtAwsRequest and builds a PUT of the zip file
 * to the URL it contains. The PUT is created once in the constructor, with its content type and
 * metadata headers taken from that response, and send executes it through doSend.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.File;
import java.io.IOException;

import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;

/**
 * Uploads the support zip to the pre-signed URL returned by the ZT backend.
 */
public class S3Request extends AbstractRequest {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(S3Request.class);

	private final HttpPut put;

	/**
	 * Header names looked up in the response's metadata object and copied onto the upload.
	 */
	public enum AmazonHeaders {
		COMMENT("x-amz-meta-comment"),
		EMAIL("x-amz-meta-email");

		public final String name;

		AmazonHeaders(String name) {
			this.name = name;
		}

	}

	public S3Request(@NotNull final SupportDataSender.IDE ide, @NotNull final JSONObject responseJson, @NotNull final File zip) throws IOException {
		super(ide);
		put = createS3Put(responseJson, zip);
	}

	@NotNull
	private HttpPut createS3Put(@NotNull final JSONObject responseJson, @NotNull final File zipContainingFiles) throws IOException {
		// Missing url, Content-Type or metadata keys make org.json throw JSONException here, so
		// construction fails before any upload.
		JSONObject metadata = (JSONObject) responseJson.get("metadata");
		String url =responseJson.getString("url");
		String contentTypeString = responseJson.getString("Content-Type");

		log.debug("Got 1st step response from support backend : {}", responseJson);

		HttpPut put = new HttpPut(url);
		put.setHeader("Content-Type", contentTypeString);

		// The header and the file entity use the same content type string from the response.
		put.setEntity(new FileEntity(zipContainingFiles, ContentType.parse(contentTypeString)));

		for (AmazonHeaders header: AmazonHeaders.values()) {
			String value = (String)metadata.get(header.name);
			if (value != null) {
				put.setHeader(header.name, value);
			}
		}
		return put;
	}

	@Override
	@NotNull
	public ConsumedHttpResponse send() throws Exception {
		log.debug("Sending the support data to Amazon");
		return doSend(put);
	}

	@NotNull
	public HttpPut getPut() {
		return put;
	}

}
