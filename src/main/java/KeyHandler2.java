/** Receives the key-codes dispatched by a component */
public interface KeyHandler2 {

	/**
	 * src is the component that dispatched the key. dispatchKey passes itself.
	 */
	public void handleKey(int keyCode, BrowserWidget src);
}
