/**
 * Callback with one method, refresh, taking no arguments.
 */
public interface ReviewPostedListener {
	void refresh();
}
