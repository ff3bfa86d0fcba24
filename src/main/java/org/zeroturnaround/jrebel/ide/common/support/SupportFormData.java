package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * What the user fills in the support form: the reply e-mail, the comment and the files to attach.
 */
public class SupportFormData {

	private final String email;

	private final String comment;

	/**
	 * Stored and handed out as the same array; a file listed twice is skipped by the zip step.
	 */
	private final File[] files;

	public SupportFormData(@NotNull String email, @NotNull String comment, @NotNull File[] files) {
		this.email = email;
		this.comment = comment;
		this.files = files;
	}

	@NotNull
	public String getEmail() {
		return email;
	}

	@NotNull
	public String getComment() {
		return comment;
	}

	@NotNull
	public File[] getFiles() {
		return files;
	}

}
