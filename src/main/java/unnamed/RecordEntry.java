/*
 * Holds a named entry's id, layer, kind, rank and flags together with a location taken from
 * position.copy(); rank receives the flags argument and flags receives the index argument.
 */
package unnamed;

public final class RecordEntry {
	public int id = 0;
	public int layer = 0;
	public String name = null;
	public GeoPoint location;
	public int kind = 0;
	public int rank = 0;
	public int flags = 0;

	public RecordEntry(int id, int layer, String name, GeoPoint position,
			int type, int flags, int index) {
		this.id = id;
		this.layer = layer;
		this.name = name;
		this.kind = type;
		this.location = position.copy();
		this.rank = flags;
		this.flags = index;
	}
}
