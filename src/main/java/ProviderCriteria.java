/**
 * What a location device offers, scored by LocationRegistry against a ThresholdSettings.
 */
public final class ProviderCriteria {
	public static final int REQUIREMENT_SPECIAL = 1;

	public int requirement;
	public int modeValue;
	public int retryValue;
	public int pollValue;
	public int batchValue;
	public boolean verboseValue;
	public boolean debugValue;
	public boolean strictValue;
}
