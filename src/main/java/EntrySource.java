import java.util.Vector;

/**
 * Indexed access to Contact2 entries, plus a Vector of all of them.
 */
public abstract interface EntrySource
{
	public abstract Vector getEntries();

	public abstract Contact2 getEntry(int index);

	public abstract Contact2 findEntry(int index, String first, String second);

	public abstract void removeEntry(int index);
}
