/*
 * Holds a name and id with a bit set of four flags: visible 1, selected 2, locked 4 and hidden 8.
 * Each flag is read by an is-method and set or cleared by its setter.
 */
package unnamed;

public final class NamedFlags {
	public int flags = 0;

	public String name = null;

	public int id = 0;

    public NamedFlags(String name, int id) {
		this.name = name;
		this.id = id;
    }

    public final boolean isVisible() {
		if ((flags & 1) > 0) {
			return true;
		}
		return false;
    }

    public final boolean isSelected() {
		if ((flags & 2) > 0) {
			return true;
		}
		return false;
    }

    public final boolean isLocked() {
		if ((flags & 4) > 0) {
			return true;
		}
		return false;
    }

    public final boolean isHidden() {
		if ((flags & 8) > 0) {
			return true;
		}
		return false;
    }

    public final void setVisible(boolean v) {
		if (v) {
			flags |= 1;
		} else {
			// The clear masks are eight bits wide, so clearing any flag also zeroes bits above the
			// low eight.
			flags &= 0xfe;
		}
    }

    public final void setSelected(boolean v) {
		if (v) {
			flags |= 2;
		} else {
			flags &= 0xfd;
		}
    }

    public final void setLocked(boolean v) {
		if (v) {
			flags |= 4;
		} else {
			flags &= 0xfb;
		}
    }

    public final void setHidden(boolean v) {
		if (v) {
			flags |= 8;
		} else {
			flags &= 0xf7;
		}
    }
} // NamedFlags
