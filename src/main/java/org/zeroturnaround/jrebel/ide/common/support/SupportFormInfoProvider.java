/*
 * Collects what a support form shows and attaches: the current log level, the last stored comment,
 * the license email, length limits, and existing log files with readable sizes. getLogFiles
 * gathers candidate paths from the configuration, the user home directory and the overridable
 * hooks getIdeLogFile, getIdeDebuggerLogName and backupLogFilePrefix, keeping only regular files
 * in a set order of sources. The comment lives in one volatile static field, so a value passed to
 * storeComment is shared across all instances and read back through getCommentText.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Base provider to provide validation, logging related info
 */
public abstract class SupportFormInfoProvider {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportFormInfoProvider.class);

	private static volatile String lastWrittenComment;

	// current JRebel log level from the configuration
	@NotNull
	public String getCurrentJRebelLogLevel() {
		return JRebelConfiguration.getDefault().logLevel().getValue().toString();
	}

	public static void storeComment(@Nullable String comment) {
		lastWrittenComment = comment;
	}

	@NotNull
	public abstract String getTooltipHowToChangeLogLevel();

	@NotNull
	public File getIdeLogFile() {
		return new File("");
	}

	@NotNull
	public File[] getLogFiles() {

		// Candidates are added in this order and kept only if they exist as regular files; nothing
		// is deduplicated, so a configured log path equal to the default one is listed twice.
		List<File> result = new ArrayList<>();

		File jrebelBaseDir = JRebelConfiguration.getUserHomeDir();

		// configured JRebel log file
		acceptFile(result, JRebelConfiguration.getDefault().logFile().getValueOrDefault());

		// default JRebel log file
		acceptFile(result, new File(jrebelBaseDir, Log.getIdeLogFileName()));

		// default JRebel licensing log file
		acceptFile(result, new File(jrebelBaseDir, "jrebel-licensing.log"));

		acceptFile(result, getIdeLogFile());

		if (getIdeDebuggerLogName() != null) {
			for (File f : collectDebuggerIntegrationLogs(jrebelBaseDir, getIdeDebuggerLogName()))
				acceptFile(result, f);
		}

		// JRebel backup logs matching the backup prefix
		if (backupLogFilePrefix() != null) {
			// The prefix is used as a regex and must be followed by any one character, digits and
			// .log, so a prefix "x" matches "x.3.log"; listFiles gives null when the directory
			// cannot be read.
			File[] files = jrebelBaseDir.listFiles((dirFiles, filename) -> filename.matches(backupLogFilePrefix() + ".\\d+(\\.log)"));
			if (files != null) {
				for (File file : files) {
					acceptFile(result, file);
				}
			}
		}

		return result.toArray(new File[result.size()]);
	}

	private static void acceptFile(List<File> list, File f) {
		if (f.isFile()) {
			list.add(f);
		}
	}

	private static List<File> collectDebuggerIntegrationLogs(File folder, String logName) {
		ArrayList<File> ret = new ArrayList<>();
		ret.add(new File(folder, logName));

		final int limit = 2;

		// Turns e.g. "debugger.log" into the pattern debugger\.\d+\.log, which matches rotations
		// such as "debugger.2.log" but not the base file, added separately above.
		Pattern pattern = Pattern.compile(logName.replace(".log", "\\.\\d+\\.log"));
		File[] diAdditionalFiles = folder.listFiles((dirFiles, filename) -> pattern
			.matcher(filename)
			.matches());

		if (diAdditionalFiles != null) {
			// Newest first by modification time, so the limit keeps the two most recently written
			// rotations.
			Arrays.sort(diAdditionalFiles, Comparator.comparing(File::lastModified).reversed());
			ret.addAll(Arrays.stream(diAdditionalFiles).limit(limit).collect(Collectors.toList()));
		}
		return ret;
	}

	@Nullable
	protected String getIdeDebuggerLogName() {
		return null;
	}

	protected String backupLogFilePrefix() {
		return Log.getIdeBackupLogFilePrefix();
	}

	@NotNull
	public String getCommentText() {
		return lastWrittenComment == null ? "" : lastWrittenComment;
	}

	@NotNull
	public String getEmail() {
		String result = null;
		try {
			result = getLicenseEmailFromWatcher();
		} catch (Exception ex) {
			log.error("Can't get email from Watcher", ex);
		}
		// Any exception from the license watcher is logged and turned into an empty string, as is
		// a missing license or email.
		return result == null ? "" : result;
	}

	@Nullable
	private String getLicenseEmailFromWatcher() {
		Licensing.SDKLicenseInfo license = Watcher.getInstance().getLastLicensingInfo();
		return license != null ? license.getEMail() : null;
	}

	public int getMaxCommentLength() {
		return 400_000;
	}

	public int getMaxEmailLength() {
		return 100;
	}

	public String getHumanReadableSize(File file) {

		final int unit = 1024;
		long sizeInBytes = file.length();
		if (sizeInBytes < unit) {
			return sizeInBytes + " B";
		}

		// exp is the power of 1024 just below the size: 1536 bytes gives exp 1, prefix K and "1.5
		// KB"; 3,000,000 bytes gives exp 2 and "2.9 MB". The decimal separator follows the default
		// locale.
		int exp = (int) (Math.log(sizeInBytes) / Math.log(unit));
		char prefix = "KMGTPE".charAt(exp -1);

		return String.format("%.1f %sB", sizeInBytes / Math.pow(unit, exp), prefix);
	}

}
