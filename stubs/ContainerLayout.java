// Stand-in for the in-app browser's UI library: the layout that puts children one after another.
public final class ContainerLayout implements LayoutManager {

	/** 1 stacks the children top to bottom, 0 sets them in a row left to right */
	private final int axis;

	public ContainerLayout(int axis) {
		this.axis = axis;
	}

	/**
	 * Each child takes its preferred size, else its default size; the container takes its
	 * preferred size, else the size the children cover.
	 */
	public void layout(Container parent) {
		int pos = 0;
		int across = 0;
		for (int i = 0; i < parent.children.size(); i++) {
			BrowserWidget child = (BrowserWidget) parent.children.elementAt(i);
			if (child instanceof Container) {
				((Container) child).layout.layout((Container) child);
			}
			int[] size = child.getPreferredSize();
			if (size == null) {
				size = child.getDefaultSize();
			}
			child.width = size[0];
			child.height = size[1];
			if (this.axis == 1) {
				child.x = 0;
				child.y = pos;
				pos += size[1];
				across = Math.max(across, size[0]);
			} else {
				child.x = pos;
				child.y = 0;
				pos += size[0];
				across = Math.max(across, size[1]);
			}
		}
		int[] own = parent.getPreferredSize();
		if (own != null) {
			parent.width = own[0];
			parent.height = own[1];
		} else if (this.axis == 1) {
			parent.width = across;
			parent.height = pos;
		} else {
			parent.width = pos;
			parent.height = across;
		}
	}
}
