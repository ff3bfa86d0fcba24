/*
 * Records the outcome of one support submission and persists it. The send time and the incremented
 * usage count are fixed when the object is created; the zip size, failure reason and success flag
 * are set afterwards, and saveToPrefs writes all five values in a single preferences transaction.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

@SuppressWarnings({"SameParameterValue"})
class SupportSendingResult {

	private final PreferencesWrapper prefs = PreferencesWrapper.getInstance();

	private final long sendTimeMillis = System.currentTimeMillis();

	// Field initializers run in declaration order, so prefs must stay declared above this line;
	// the stored count plus one, so 0 becomes 1 on first use.
	private final int usageCount = prefs.getIntegerPref("ide-support.total-usage-count", 0).getValue() + 1;

	private Long zipSizeBytes;

	private String failureReason;

	private boolean isSuccessful;

	void saveToPrefs() {
		PreferencesTransaction transaction = new PreferencesTransaction()
				.put("ide-support.send-time", getSendTimeMixpanelTimestamp())
				.putInt("ide-support.total-usage-count", getUsageCount())
				.putInt("ide-support.zip-size-kb", getZipSizeForPreferences())
				.put("ide-support.issue", getFailureReason())
				.putBool("ide-support.send-result", isSuccessful());
		prefs.getPrefs().run(transaction);
	}

	private static final int BYTES_IN_KB = 1024;

	private int getZipSizeForPreferences() {
		Integer zipSizeKb = getZipSizeForMixpanel();
		return zipSizeKb == null ? -1 : zipSizeKb;
	}

	void setZipSizeBytes(Long zipSizeBytes) {
		this.zipSizeBytes = zipSizeBytes;
	}

	void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	void setSuccessful() {
		isSuccessful = true;
	}

	String getSendTimeMixpanelTimestamp() {
		return MetricsUtil.toMixPanelShortDateFormat(sendTimeMillis);
	}

	int getUsageCount() {
		return usageCount;
	}

	@Nullable
	Integer getZipSizeForMixpanel() {
		// Whole kilobytes, truncated: 1,500,000 bytes gives 1464; with no size set the result is
		// null, which the preferences path stores as -1.
		return zipSizeBytes == null ? null : (int) (zipSizeBytes / BYTES_IN_KB);
	}

	@Nullable
	String getFailureReason() {
		return failureReason;
	}

	boolean isSuccessful() {
		return isSuccessful;
	}

}
