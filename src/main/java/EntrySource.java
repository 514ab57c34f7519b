import java.util.Vector;

/**
 * Indexed access to Friend entries, plus a Vector of all of them.
 */
public abstract interface EntrySource
{
	public abstract Vector getEntries();

	public abstract Friend getEntry(int index);

	public abstract Friend findEntry(int index, String first, String second);

	public abstract void removeEntry(int index);
}
