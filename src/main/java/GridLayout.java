import java.util.Vector;

/**
 * The grid layout is a layout manager where all widgets are cast into an equally
 * sized grid.
 */
public final class GridLayout implements LayoutManager {

	/** The numbers of rows in the grid */
	private int rows;

	/** The numbers of columns in the grid */
	int columns;

	/** The space between cells in the grid */
	private int hGap;

	/** The space between cells in the grid */
	private int vGap;

	/**
	 * The fixed width for each cell in the grid. If set to -1 the cells of the
	 * grid will be fit to the available space. If set to a positive number,
	 * that value is used as the width of each cell.
	 */
	private int cellWidth = -1;

	/**
	 * The fixed height for each cell in the grid. If set to -1 the cells of the
	 * grid will be fit to the available space. If set to a positive number,
	 * that value is used as the height of each cell.
	 */
	private int cellHeight = -1;

	/**
	 * Creates a new grid layout manager with a single row and a single column
	 */
	public GridLayout() {
		this(1, 1);
	}

	/**
	 * Creates a new grid layout manager with no gaps and a single row
	 * 
	 * @param x Not used
	 * @param columns The number of columns in the grid
	 */
	public GridLayout(int x, int columns) {
		// The first argument is ignored and the grid always has one row, so GridLayout(3, 4) gives
		// one row of four columns.
		this(1, columns, 0, 0);
	}

	/**
	 * Creates a new grid layout manager. The gaps are not used, the grid is
	 * created without gaps.
	 * 
	 * @param rows The rows numbers
	 * @param columns The columns numbers
	 * @param hGap Not used
	 * @param vGap Not used
	 */
	private GridLayout(int rows, int columns, int hGap, int vGap) {
		this(rows, columns, 0, 0, -1, -1);
	}

	/**
	 * Creates a new grid layout manager with customizable gaps. The cells are
	 * always auto sized.
	 * 
	 * @param rows The rows numbers
	 * @param columns The columns numbers
	 * @param hGap The space between each cell, horizontally
	 * @param vGap The space between each cell, vertically
	 * @param cellWidth Not used
	 * @param cellHeight Not used
	 */
	private GridLayout(int rows, int columns, int hGap, int vGap, int cellWidth, int cellHeight) {
		// Sane values check
		if (rows > 0 && columns > 0 && hGap >= 0 && vGap >= 0) {
			// Rows and columns must be positive because layout divides by them. Gaps may be zero.
			this.rows = rows;
			this.columns = columns;
			this.hGap = hGap;
			this.vGap = vGap;
			this.cellWidth = -1;
			this.cellHeight = -1;
		} else {
			throw new IllegalArgumentException("Illegal arguments on GridLayout manager");
		}
	}

	/**
	 * Called by the Container when a layout session is initiated. This
	 * algorithm places all components in a grid, with equal widths and heights.
	 * The grid is aligned inside the container by its alignment.
	 */
	public final void layout(Container parent) {
		// Loop the children and take the maxsize
		BrowserWidget child;
		int maxWidth = 0;
		int maxHeight = 0;
		for (int n = 0; n < parent.children.size(); n++) {

			// Do a layout on the child
			if ((child = (BrowserWidget) parent.children.elementAt(n)) instanceof Container) {
				// Nested containers are laid out depth-first, before this grid reads their sizes.
				Container c;
				(c = (Container) child).layout.layout(c);
			}

			// Grab the children preferred sizes
			int[] sizes;
			if ((sizes = child.getPreferredSize()) == null) {
				sizes = child.getDefaultSize();
			}
			// Falls back to skipping the child when getDefaultSize returns null.
			if (sizes != null) {
				if (sizes[0] > maxWidth) {
					maxWidth = sizes[0];
				}
				if (sizes[1] > maxHeight) {
					maxHeight = sizes[1];
				}
			}
		}

		int[] preferredSize;
		if ((preferredSize = parent.getPreferredSize()) == null) {
			int[] gridSize = { maxWidth * this.columns, maxHeight * this.rows };
		}

		// Calculate and apply width and height to the container
		int[] containerSize;
		// The grid is sized from the container's own preferred size, or else its default size, not
		// from the largest child.
		if ((containerSize = parent.getPreferredSize()) == null) {
			containerSize = parent.getDefaultSize();
		}
		int actualWidth = containerSize[0];
		int actualHeight = containerSize[1];
		parent.width = actualWidth;
		parent.height = actualHeight;

		int cellWidth;
		if (this.cellWidth == -1) {
			// For width 100, 3 columns and hGap 5 this gives (100 - 10) / 3 = 30 per cell. Integer
			// division drops the remainder.
			cellWidth = actualWidth - this.hGap * (this.columns - 1);
			cellWidth = cellWidth / this.columns;
		} else {
			cellWidth = this.cellWidth;
		}
		int cellHeight;
		if (this.cellHeight == -1) {
			cellHeight = actualHeight - this.vGap * (this.rows - 1);
			cellHeight = cellHeight / this.rows;
		} else {
			cellHeight = this.cellHeight;
		}

		final int columns = this.columns;
		final int rows = this.rows;

		// Calculate the offset of the grid from the alignment of the container
		int totalWidthRequired = columns * cellWidth + (columns - 1) * this.hGap;
		int totalHeightRequired = rows * (cellHeight + this.vGap);
		int dx = 0;
		int dy = 0;
		int alignment;
		// Vertically, 8 takes precedence over 32 and 32 over 16. Horizontally, 4 takes precedence
		// over 1 and 1 over 2. With no matching bit the offset stays 0.
		if (((alignment = parent.getAlignment()) & 8) == 8) {
			dy = 0;
		} else if ((alignment & 32) == 32) {
			dy = parent.height / 2 - totalHeightRequired / 2;
		} else if ((alignment & 16) == 16) {
			dy = parent.height - totalHeightRequired;
		}
		if ((alignment & 4) == 4) {
			dx = 0;
		} else if ((alignment & 1) == 1) {
			dx = (parent.width - totalWidthRequired) / 2;
		} else if ((alignment & 2) == 2) {
			dx = parent.width - totalWidthRequired;
		}

		// Place the components
		Vector components = parent.children;

		int offset;
		for (int y = 0; y < rows; y++) {
			// Children fill the grid row by row at offset x + columns * y, so child 5 in a
			// 4-column grid lands in row 1, column 1. Children beyond rows * columns are not
			// changed.
			for (int x = 0; x < columns && (offset = x + columns * y) < components.size(); x++) {
				// Get the child component
				child = (BrowserWidget) components.elementAt(offset);

				// Set size and position
				child.width = cellWidth;
				child.height = cellHeight;
				child.x = x * (cellWidth + this.hGap) + dx;
				child.y = y * (cellHeight + this.vGap) + dy;
			}
		}
	}
}
