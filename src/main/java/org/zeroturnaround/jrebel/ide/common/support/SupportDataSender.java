package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.support.request.ConsumedHttpResponse;
import org.zeroturnaround.jrebel.ide.common.support.request.S3Request;
import org.zeroturnaround.jrebel.ide.common.support.request.ZtAwsRequest;
import org.zeroturnaround.jrebel.ide.common.support.request.ZtFridgeRequest;

/**
 * Sends a support ticket: zips the files, asks the support API for an upload URL, uploads the zip
 * there and then sends the metadata. The outcome is recorded in preferences as a
 * {@link SupportSendingResult}.
 */
public class SupportDataSender {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportDataSender.class);

	/**
	 * The client id and key that the support API knows the IDE plugin by; the host hands them in.
	 */
	public static class IDE {

		public final String id;

		public final String key;

		public IDE(@NotNull String id, @NotNull String key) {
			this.id = id;
			this.key = key;
		}

	}

	private final IDE ide;

	public SupportDataSender(@NotNull IDE ide) {
		this.ide = ide;
	}

	/**
	 * Blocks until the ticket is sent or has failed, so it is called off the Swing thread.
	 *
	 * @return whether the zip reached the support API
	 */
	public boolean send(@NotNull SupportFormData data) {
		SupportSendingResult result = new SupportSendingResult();
		// Declared outside the try so the finally block can delete the temporary zip on every
		// path.
		File zip = null;
		try {
			zip = zip(data.getFiles());
			result.setZipSizeBytes(zip.length());

			// The signed answer of this first request is what both the upload and the metadata
			// requests are built from.
			JSONObject signed = SupportUtil.getResponseJson(checked(new ZtAwsRequest(ide, data).send(), "upload URL"));
			checked(new S3Request(ide, signed, zip).send(), "upload");
			// Marked before the metadata step, so a failure there still leaves send returning
			// true.
			result.setSuccessful();

			// The ticket is complete once the zip is uploaded; the metadata is optional.
			try {
				checked(new ZtFridgeRequest(ide, signed, data.getComment()).send(), "metadata");
			} catch (Exception e) {
				log.warn("Could not send the support metadata", e);
			}
		} catch (Exception e) {
			log.error("Could not send the support data", e);
			result.setFailureReason(e.toString());
		} finally {
			if (zip != null) {
				zip.delete();
			}
			// Saved on success and failure alike; the failure reason is set only when the outer
			// catch ran.
			result.saveToPrefs();
		}
		return result.isSuccessful();
	}

	@NotNull
	private static String checked(@NotNull ConsumedHttpResponse response, @NotNull String step) throws IOException {
		// Any 2xx passes: 204 / 100 is 2, while 199 / 100 is 1 and 302 / 100 is 3, both rejected.
		if (response.getStatusCode() / 100 != 2) {
			throw new IOException("The " + step + " request failed with HTTP " + response.getStatusCode() + ": " + response.getBody());
		}
		return response.getBody();
	}

	@NotNull
	private static File zip(@NotNull File[] files) throws IOException {
		// Deleted here if writing fails; otherwise send deletes it once the upload is done or has
		// failed.
		File zip = File.createTempFile("support", ".zip");
		Set<File> added = new HashSet<>();
		Set<String> names = new HashSet<>();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File file : files) {
				// The log list may name a file twice, and files of different folders may share a name.
				if (!added.add(file.getAbsoluteFile())) {
					continue;
				}
				String name = file.getName();
				// A clash is renamed with a counter prefix: a second a.log becomes 2-a.log, a
				// third 3-a.log.
				for (int i = 2; !names.add(name); i++) {
					name = i + "-" + file.getName();
				}
				out.putNextEntry(new ZipEntry(name));
				Files.copy(file.toPath(), out);
				out.closeEntry();
			}
		} catch (IOException e) {
			zip.delete();
			throw e;
		}
		return zip;
	}

}
