public interface FileAcceptor {

	/**
	 * @param file
	 *            {@code null} for cancelling.
	 * 
	 * @return {@code true} for closing file browser, {@code false} for keeping
	 *         file browser open.
	 */
	public boolean accept(String file);

}
