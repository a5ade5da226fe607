/**
 * What a client asks of a location device. LocationRegistry scores each device against these
 * values, each criterion weighted by its entry in thresholds (1 weighs most, 200 least).
 */
public final class ThresholdSettings {
	public boolean enabled = true;
	public int[] thresholds = {100, 100, 100, 100, 100, 100, 100};
	public int mode = 0;
	public int maxRetries = 0;
	public int pollIntervalSec = 0;
	public int batchSize = 0;
	public boolean verbose = false;
	public boolean debugEnabled = false;
	public boolean strict = false;
}
