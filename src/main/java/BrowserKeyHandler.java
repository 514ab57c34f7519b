/** Receives the key-codes dispatched by a component */
public interface BrowserKeyHandler {

	/**
	 * src is the component that dispatched the key. dispatchKey passes itself.
	 */
	public void handleKey(int keyCode, BrowserWidget src);
}
