/*
 * Holds one UserLocationItem; the other constructor arguments are ignored.
 */
package unnamed;

public final class MapEntry
{

	public UserLocationItem item = null;
	public MapEntry(int entryType, String source, boolean fake, UserLocationItem markX
	) {
		item = markX;
	}
}
