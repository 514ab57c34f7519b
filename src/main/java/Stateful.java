/**
 * Reports an integer state code and resets the implementer's state.
 */
public interface Stateful {
	int getState();
	void reset();
}
