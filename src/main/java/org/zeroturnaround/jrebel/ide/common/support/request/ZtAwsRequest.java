/*
 * First step of an upload: builds a signed POST to the aws/sign_s3/ endpoint carrying the user's
 * email and comment, whose JSON answer S3Request uses for the actual upload. The request is built
 * once in the constructor, and send executes it through doSend.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.constants.JavaConstants;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;
import org.zeroturnaround.jrebel.ide.common.support.SupportFormData;
import org.zeroturnaround.jrebel.ide.common.support.SupportUtil;

/**
 * Used to gather the presign URL used in next step in upload process.
 * */
public class ZtAwsRequest extends AbstractRequest {

	private static final int MAX_COMMENT_LENGTH = 1024;

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(ZtAwsRequest.class);

	private final SupportFormData data;

	private final HttpPost post;

	public ZtAwsRequest(@NotNull final SupportDataSender.IDE ide, @NotNull final SupportFormData data) {
		super(ide);
		this.data = data;
		// data must be assigned first, since createZtPost reads it.
		post = createZtPost();
	}

	@NotNull
	private HttpPost createZtPost() {

		HttpPost post = new HttpPost(getUrl("aws/sign_s3/"));

		// longer comments are truncated with an ellipsis marker
		final String shortenedComment = StringUtils.abbreviate(data.getComment(), MAX_COMMENT_LENGTH);

		JSONObject metadata = new JSONObject();
		metadata.put("email", SupportUtil.encodeBase64(data.getEmail()));
		metadata.put("comment", SupportUtil.encodeBase64(shortenedComment));

		JSONObject body = new JSONObject();
		body.put("metadata", metadata);
		body.put("region", getBucketRegion());

		setHmacAuth(post, body);
		// The body is {metadata:{email, comment}, region:"us-east-1"}; both metadata values are
		// Base64 and the region is plain ASCII, so US-ASCII encoding of the body loses nothing.
		post.setEntity(new StringEntity(body.toString(), JavaConstants.US_ASCII));

		return post;
	}

	@Override
	@NotNull
	public ConsumedHttpResponse send() throws Exception {

		log.debug("Requesting the Amazon URL from the ZT backend");
		return doSend(post);
	}

	@NotNull
	public HttpPost getPost() {
		return post;
	}


}
