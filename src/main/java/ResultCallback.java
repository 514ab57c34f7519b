/**
 * Receives the text a TextInputForm (or an input row) hands back: the reason code it was opened
 * with, the text, and the data attached to the form.
 */
public interface ResultCallback {
	public void onResult(int reason, String value, Object data);
}
