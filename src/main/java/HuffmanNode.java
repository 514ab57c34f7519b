/**
 * Binary tree node, created childless and non-leaf, with depth and value both -1.
 */
final class HuffmanNode
{
	HuffmanNode[] children;
	int prefix;
	boolean leaf;
	boolean marked;
	int depth;
	int value;

	HuffmanNode()
	{
		this.children = null;
		this.prefix = 0;
		this.leaf = false;
		this.marked = false;
		this.depth = -1;
		this.value = -1;
	}
}
