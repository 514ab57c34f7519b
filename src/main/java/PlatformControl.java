/**
 * Device control exposing availability, level, name, state, reset and named value writes.
 */
public interface PlatformControl {
	void reset();
	boolean isAvailable();
	int getLevel();
	String getName();
	boolean writeValue(String name, String value);
	int getState();
}
