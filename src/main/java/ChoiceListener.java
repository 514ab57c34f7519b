/**
 * Receives the row picked in a list; returning true closes the list.
 */
public interface ChoiceListener {
	public boolean onChoice(int code, int index, Object data);

	public void onCancel();
}
