/**
 * Told how many bytes a JsonItem tree has written so far.
 */
public interface ValueListener {
	public void onValue(int delta);
}
