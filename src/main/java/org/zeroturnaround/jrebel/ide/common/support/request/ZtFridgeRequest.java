/*
 * Optional last step: sends the user's comment plus license, app-server, version and IDE details
 * as a signed PUT to the fridge endpoint, addressed by the file name from an earlier backend
 * response. The body is assembled once in the constructor. addMetadata reads the license watcher,
 * the used-container records in preferences and the client settings. putIfNotNull drops each null
 * or empty value, so facts that are absent become missing keys.
 */
package org.zeroturnaround.jrebel.ide.common.support.request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.support.SupportDataSender;

/**
 * Sending optional metadata
 * */
public class ZtFridgeRequest extends AbstractRequest {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(ZtFridgeRequest.class);

	private final HttpPut put;

	public ZtFridgeRequest(@NotNull final SupportDataSender.IDE ide, @NotNull final JSONObject responseJson, @NotNull final String comment) throws IOException {
		super(ide);
		put = createZtFridgePut(responseJson, comment);
	}

	private HttpPut createZtFridgePut(@NotNull final JSONObject responseJson, @NotNull final String comment) throws IOException{

		String fileName = (String) responseJson.get("file_name");

		if (fileName == null) {
			throw new IOException("There is no filename in response");
		}

		// getUrl("fridge/") already ends with the bucket, so the URL is the fridge path, the
		// bucket, a slash and the file name, e.g. .../fridge/jr-support-tickets/abc.zip.
		HttpPut fridgePutRequest = new HttpPut(getUrl("fridge/") + "/" + fileName);

		JSONObject body = new JSONObject();
		// Unlike the sign request, the comment here is neither Base64-encoded nor truncated, so
		// the entity below uses UTF-8.
		body.put("comment", comment);

		try {
			// A NullPointerException stops collection at the failing field; keys already added
			// stay in the body and later ones are left out.
			addMetadata(body);
		} catch (NullPointerException npe) {
			// metadata is optional, an NPE while collecting it must not stop the sending
			log.error("Caught unexpected NPE, will continue as this is non fatal, but please report anyway! {}", npe);
		}

		setHmacAuth(fridgePutRequest, body);
		fridgePutRequest.setEntity(new StringEntity(body.toString(), StandardCharsets.UTF_8));

		return fridgePutRequest;
	}

	@Override
	@NotNull
	public ConsumedHttpResponse send() throws Exception {

		log.debug("Sending optional metadata to Fridge");
		return doSend(put);
	}

	@NotNull
	public HttpPut getPut() {
		return put;
	}

	private void addMetadata(@NotNull JSONObject json) {
		Licensing.SDKLicenseInfo info = Watcher.getInstance().getLastLicensingInfo();

		if (info != null) {
			putIfNotNull("first-name", info.getFirstName(), json);
			putIfNotNull("last-name", info.getLastName(), json);
			putIfNotNull("email", info.getEMail(), json);
			putIfNotNull("organization", info.getLicenseeOrganization(), json);
			// join yields null for a null array and an empty string for an empty one; putIfNotNull
			// skips both.
			putIfNotNull("zero-ids", StringUtils.join(info.getZeroIds(), ","), json);
			putIfNotNull("license-uid", info.getUid(), json);
			putIfNotNull("license-type", getLicenseType(info), json);
			// The source code is lowercased with a fixed locale, and a literal "null" string is
			// dropped: "ZTLM" becomes "ztlm".
			putIfNotNull("license-source", nullFilter(StringUtils.lowerCase(getLicenseSource(info), Locale.US)), json);
		}

		// only the first app server is reported
		UsedContainer appServer = getFirstAppServer();
		if (appServer != null) {
			// niceCase turns e.g. "ABC SERVER" into "Abc server", and passes null through, so a
			// null name is skipped.
			putIfNotNull("app-server", niceCase(appServer.name), json);
			putIfNotNull("app-server-version", appServer.version, json);
		}

		JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
		if (settings != null) {
			putIfNotNull("jrebel-version", settings.getCoreVersion(), json);
			putIfNotNull("ide-plugin-version", settings.getIdePluginVersion(), json);

			putIfNotNull("ide", niceCase(settings.getIdeName()), json);
			putIfNotNull("ide-product", settings.getIdeProduct(), json);
			putIfNotNull("ide-version", settings.getIdeVersion(), json);
			putIfNotNull("ide-platform-version", settings.getIdePlatformVersion(), json);
		}
	}

	private String getLicenseSource(Licensing.SDKLicenseInfo info) {
		// A license whose server GUID equals "CLS" reports source "ZTLM" whatever its own source
		// field holds.
		if (isZtlmLicense(info)) {
			return "ZTLM";
		}
		// A null license source throws NullPointerException here, which the catch around
		// addMetadata handles.
		return info.getLicenseSource().getCode();
	}

	private String getLicenseType(Licensing.SDKLicenseInfo info) {
		if (isZtlmLicense(info)) {
			return "hosted";
		}
		// Checked in order: the CLS GUID gives "hosted", then a server source gives "managed",
		// otherwise the license type's enum name in lowercase.
		if (info.getLicenseSource() == LicenseSource.SERVER) {
			return "managed";
		}
		return StringUtils.lowerCase(info.getLicenseType().name(), Locale.US);
	}

	private boolean isZtlmLicense(Licensing.SDKLicenseInfo info) {
		return "CLS".equals(info.getLicenseServerGuid());
	}

	private String niceCase(String value) {
		return StringUtils.capitalize(StringUtils.lowerCase(value));
	}

	private UsedContainer getFirstAppServer() {

		UsedContainerManager manager = new UsedContainerManager(PreferencesWrapper.getInstance().getPrefs());
		final UsedContainer[] containers = manager.getUsedContainers();
		// No recorded containers, or a null array, means no app-server keys are written.
		if (containers == null || containers.length == 0) {
			return null;
		}
		return containers[0];
	}

	private void putIfNotNull(@NotNull String key, @Nullable String value, @NotNull JSONObject json) {
		// Empty strings are treated like null, so a key is never written with an empty value.
		if (value == null || value.isEmpty()) {
			log.debug("Cannot add the property \"{}\" as its value is null.", key);
			return;
		}
		json.put(key, value);
	}

	// treats the literal string "null" as a missing value
	@Nullable
	private static String nullFilter(@Nullable String value) {
		if ("null".equalsIgnoreCase(value)) {
			return null;
		}
		return value;
	}

}
