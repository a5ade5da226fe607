/**
 * A client of LocationRegistry; told the combined state of its devices when one changes.
 */
public interface LocationRequest {
	public void setState(int state);
}
