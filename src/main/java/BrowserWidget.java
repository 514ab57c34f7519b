import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The base class for all GUI components. It contains the basics which makes up
 * a GUI component like size, color and position. Also attributes like which
 * key-codes it should handle or to what command the component reacts on user
 * input. This class does not specify <i>how</i> it should be presented, this is
 * up to the subclasses.
 * 
 * @see ComponentLink
 */
public class BrowserWidget {

	/** The parent, null when top of the hierarchy */
	public BrowserWidget parent;

	/**
	 * A human readable text which also might work as an id.
	 */
	public String label;

	/** X position relative the parent */
	public int x;

	/** Y position relative the parent */
	public int y;

	/** Width of the component when its displayed */
	public int width;

	/** Height of the component when its displayed */
	public int height;

	/** An implementation specific attribute */
	public Font font;

	/** An implementation specific attribute */
	public int alignment;

	/**
	 * The foreground color, i,e the color for the text of the content.
	 */
	public int fgColor;

	/** The background color. See fgColor */
	public int bgColor;

	/** True if this component needs a layout session */
	public boolean dirty = false;

	/**
	 * If this component is valid, i,e also means that the layout manager has
	 * done it's work and not yet messed up the stuff.
	 */
	public boolean valid;

	/** True once a command handler, key handler or default command has been set */
	boolean hasHandlers;

	/** If this hierarchy is visible or not */
	boolean visible = true;

	/**
	 * The latest link this component was attached to. null if attached to none.
	 */
	ComponentLink link = null;

	/** Whether this component has focus */
	public boolean focused;

	/** Preferred width of this component, -1 if none is set */
	private int preferredWidth = -1;

	/** Preferred height of this component, -1 if none is set */
	private int preferredHeight = -1;

	/** The command handler for this component. */
	public CommandHandler commandListener;

	/**
	 * The key handler which receives the key-codes dispatched by this component.
	 */
	protected BrowserKeyHandler selectionListener;

	/**
	 * The default command for this component.
	 */
	public Command defaultCommand;

	/**
	 * The positive command for this component.
	 */
	protected Command positiveCommand;


	/**
	 * The negative command for this component.
	 */
	protected Command negativeCommand;

	/**
	 * Creates this component with the configured default colors
	 */
	public BrowserWidget() {
		// Init colors to default values
		ConfigStore store = BrowserDisplay.getConfig();
		// Colors are copied from the shared config once, so later config changes do not reach
		// existing components; setFgColor and setBgColor override them per component.
		this.bgColor = store.getInt("bg.color");
		this.fgColor = store.getInt("fg.color");
	}

	/** Paints this component by the UI manager */
	public void paint(Graphics g) {
	}

	/**
	 * Use this method to set if the component is focused or not.
	 * 
	 * @param focused if the component has focus
	 */
	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	/** Marks this component as valid */
	public void invalidate() {
		this.valid = true;
	}

	/**
	 * Gets the validity of this compo, that is that the {@link LayoutManager}
	 * done it's job and not yet messed up the stuff.
	 * 
	 * @return true if this compo is valid
	 */
	public final boolean isValid() {
		return this.valid;
	}

	/**
	 * Get the current set height.
	 */
	public final int getHeight() {
		return this.height;
	}

	/**
	 * Set a new Height to this component. Height cant be negative
	 *
	 * @exception IllegalArgumentException a negative height is set
	 */
	public final void setHeight(int height) {
		if (height < 0) {
			throw new IllegalArgumentException("Height cannot be negative.");
		}
		this.height = height;
	}

	/**
	 * Get the current set width.
	 */
	public final int getWidth() {
		return this.width;
	}

	/**
	 * Set a new width to this component. Width cant be negative
	 *
	 * @exception IllegalArgumentException a negative width is set
	 */
	public final void setWidth(int width) {
		if (width < 0) {
			throw new IllegalArgumentException("Width cannot be negative.");
		}
		this.width = width;
	}

	/*
	 * ***************************************************************************
	 * * *********************************
	 * 
	 * UI events
	 * 
	 * ************************************ 
	 * ***************************************************************
	 */

	/**
	 * Sets the default command for this component.
	 */
	public final void setDefaultCommand(Command defaultCommand) {
		this.defaultCommand = defaultCommand;
		// The flag is sticky: once any of the three is non-null it stays true, even if all of them
		// are later set back to null.
		this.hasHandlers = this.hasHandlers ? this.hasHandlers : this.commandListener != null || this.selectionListener != null || this.defaultCommand != null ? true : false;
	}

	public final void setCommandListener(CommandHandler commandListener) {
		this.commandListener = commandListener;
		this.hasHandlers = this.hasHandlers ? this.hasHandlers : this.commandListener != null || this.selectionListener != null || this.defaultCommand != null ? true : false;
	}

	public final void setSelectionListener(BrowserKeyHandler selectionListener) {
		this.selectionListener = selectionListener;
		this.hasHandlers = this.hasHandlers ? this.hasHandlers : this.commandListener != null || this.selectionListener != null || this.defaultCommand != null ? true : false;
	}

	/**
	 * Returns true if any handler or default command has been set
	 */
	public boolean hasHandlers() {
		return this.hasHandlers;
	}

	/*
	 * ***************************************************************************
	 * * *********************************
	 * 
	 * Compo stuff
	 * 
	 * ************************************ 
	 * ***************************************************************
	 */

	/**
	 * Indicates whether the given coordinates hits this component
	 */
	public boolean contains(int x, int y) {
		// Coordinates are local to this component, so (0,0) is its top-left corner; a point with x
		// equal to width already lies outside.
		if (x >= 0 && y >= 0 && x < this.width && y < this.height) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the given rectangle overlaps the area of this component,
	 * false if it does not or if any of the sizes is not positive.
	 */
	public final boolean isAreaClear(int px, int py, int width, int height) {
		int w = this.width;
		int h = this.height;
		if (width > 0 && height > 0 && w > 0 && h > 0) {
			int x = this.x, y = this.y;
			int top2 = py + height;
			int left2 = px + width;
			int bottom = y + h;
			int right = x + w;
			if (!((left2 >= px && left2 <= x) || (top2 >= py && top2 <= y) || (right >= x && right <= px) || (bottom >= y && bottom <= py))) {
				return true;
			}
		}
		return false;
	}

	/*
	 * ***************************************************************************
	 * * *********************************
	 * 
	 * Drawing
	 * 
	 * ************************************ 
	 * ***************************************************************
	 */

	/**
	 * Repaints this area of the Parent container (and all of it's parents etc)
	 */
	public final void repaint() {
		// The offset is local, so (0,0) with the full size covers exactly this component.
		repaintRegion(0, 0, this.width, this.height);
	}

	/**
	 * Repaints a region of this component, "x" and "y" represents the offset
	 * which should be repainted. This operation is done by resolving the given
	 * rectangle's position up to the top of the UI hierarchy.
	 */
	final void repaintRegion(int x, int y, int width, int height) {
		// Each level adds its own x and y to move the rectangle into its parent's coordinates. A
		// child at (10,5) in a container at (20,30) repainting (0,0) reaches the display as
		// (30,35).
		if (this.parent != null) {
			this.parent.repaintRegion(this.x + x, this.y + y, width, height);
		} else {
			// Basecase reached, the ref points to the Display
			BrowserDisplay.getInstance().repaint(this.x + x, this.y + y, width, height);
		}
	}

	/**
	 * Returns an int array[2] or null with the preferred Dimensions of this
	 * component [width, height]. If none is set null is returned
	 */
	public final int[] getPreferredSize() {
		// -1 marks an unset dimension, and both must be set; a new array is returned on each call.
		if (this.preferredWidth == -1 || this.preferredHeight == -1) {
			return null;
		}
		return new int[] { this.preferredWidth, this.preferredHeight };
	}

	/**
	 * Sets the preferred dimensions of this component and marks it as not
	 * valid.
	 *
	 * @param width width of this component
	 * @param height height of this component
	 * @exception IllegalArgumentException a negative dimension is set
	 */
	public final void setPreferredSize(int width, int height) {
		// Zero is accepted. A negative value throws and leaves the previous preferred size in
		// place.
		if (width >= 0 && height >= 0) {
			this.preferredWidth = width;
			this.preferredHeight = height;
			this.valid = false; // Revalidate size
		} else {
			throw new IllegalArgumentException("Dimensions can not be negative: "+width+"/"+height);
		}
	}

	/*
	 * ***************************************************************************
	 * * *********************************
	 * 
	 * User Input
	 * 
	 * ************************************ 
	 * ***************************************************************
	 */

	/**
	 * Called when the pointer is pressed on this component. Does nothing by
	 * default.
	 */
	protected void onPointerPressed(int x, int y) {
	}

	/**
	 * Called when the pointer is released on this component. Does nothing by
	 * default.
	 */
	protected void onPointerReleased(int x, int y) {
	}

	/**
	 * Drags an object by given relative position.
	 */
	public void onPointerDragged(int x, int y) {
	}

	/**
	 * Called on a key press. The key-code is not passed on by default.
	 */
	public void onKeyPressed(int keyCode) {
		if (this.selectionListener != null) {
			BrowserKeyHandler listener = this.selectionListener;
		}
	}

	/**
	 * Passes the key-code to the key handler of this component, if any.
	 */
	public void dispatchKey(int keyCode) {
		if (this.selectionListener != null) {
			 this.selectionListener.handleKey(keyCode, this);
		}
	}

	public final Command getPositiveCommand() {
		return this.positiveCommand;
	}

	public final void setPositiveCommand(Command cmd) {
		this.positiveCommand = cmd;
		// The display is notified on every call, even when the same command or null is set again.
		BrowserDisplay.getInstance().commandsChanged(this);
	}

	public final Command getNegativeCommand() {
		return this.negativeCommand;
	}

	public final void setNegativeCommand(Command cmd) {
		this.negativeCommand = cmd;
		BrowserDisplay.getInstance().commandsChanged(this);
	}

	/*
	 * ***************************************************************************
	 * * *********************************
	 * 
	 * Extras and requirements
	 * 
	 * ************************************ 
	 * ***************************************************************
	 */

	public final BrowserWidget getParent() {
		return this.parent;
	}

	public final void setFgColor(int color) {
		this.fgColor = color;
	}

	public final void setBgColor(int color) {
		this.bgColor = color;
	}

	public int[] getDefaultSize() {
		// Returns {0,0}. GridLayout falls back to this when no preferred size is set.
		return new int[2];
	}

	public final void setFont(Font c) {
		this.font = c;
	}

	public final int getAlignment() {
		return this.alignment;
	}

	public final void setAlignment(int type) {
		this.alignment = type;
	}

	public int getDefaultFlags() {
		return 0;
	}

	public String toString() {
		// The label is appended in brackets only when it is non-null.
		return super.toString() + (this.label != null ? " [" + this.label + "]" : "");
	}

	/*
	 * ***************************************************************************
	 * ***************************************************************
	 * 
	 * Specific for implementations
	 * 
	 * **************************************************************
	 * *************************************************************
	 */

	/**
	 * Returns this alignments vertical metric
	 */
	public final int getVerticalAnchor() {
		// When several bits are set, 32 takes precedence over 8 and 8 over 16. With none of them
		// set, 8 is returned.
		int align = 8;

		if ((this.alignment & 32) == 32) {
			align = 32;
		} else if ((this.alignment & 8) == 8) {
			align = 8;
		} else if ((this.alignment & 16) == 16) {
			align = 16;
		}

		return align;
	}

	/**
	 * Returns this alignments horizontal metric
	 */
	public final int getHorizontalAnchor() {
		// When several bits are set, 1 takes precedence over 4 and 4 over 2. With none of them
		// set, 4 is returned.
		int align = 4;

		if ((this.alignment & 1) == 1) {
			align = 1;
		} else if ((this.alignment & 4) == 4) {
			align = 4;
		} else if ((this.alignment & 2) == 2) {
			align = 2;
		}

		return align;
	}


	public final void markDirty(boolean fast) {
		this.dirty = true;
	}

	public final void setPosition(int x, int y) {
		// The repaint happens before the move, so the area at the old position is redrawn. The new
		// position is not repainted here.
		this.repaint();
		this.x = x;
		this.y = y;
	}
	
	public final void attach(ComponentLink compLink) {
		// A link points to one widget at a time, so the previous widget loses its back-reference
		// before this one takes its place.
		if (compLink.widget != null) {
			compLink.widget.link = null;
		}
		compLink.widget = this;
		this.link = compLink;
	}
}
