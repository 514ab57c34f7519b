/*
 * Callback that receives a single piece of text through handleText.
 */
package unnamed;

/**
 * 文字回调
 */
public interface TextListener {
  void handleText(String text);
}
