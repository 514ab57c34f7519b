/*
 * A Tag built with a null second argument that also carries a caller-given index.
 */
package unnamed;

public final class IndexedItem extends Tag {

	public int index = -1;
	
	public IndexedItem(int tag,int index){
		super(tag,null);
		this.index = index;
	}
	
}
