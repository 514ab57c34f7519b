/*
 * Declares only toString, so implementers supply a textual form.
 */
package unnamed;

public interface Anchor {

	public abstract String toString();
}
