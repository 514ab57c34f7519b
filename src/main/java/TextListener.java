/**
 * Receives a text value; ScreenPart.addListener registers these listeners.
 */
public interface TextListener {
    void onText(String text);
}
