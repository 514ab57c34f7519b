/**
 * A layout manager which positions and sizes the children of a container.
 */
public interface LayoutManager {

	/** Lays out the children of the given container */
	public void layout(Container container);
}
