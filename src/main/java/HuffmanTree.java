/**
 * Binary code tree whose nodes record their path bits in prefix. insert assigns code lengths, and
 * decode walks buffered bits down to a leaf.
 */
public final class HuffmanTree
{
	HuffmanNode root;

	HuffmanTree()
	{
		this.root = null;
	}

	/**
	 * Claims the leftmost free childless node at depth bits, creating nodes along the way, and
	 * returns false when there is no room. From a depth-0 root, lengths 2, 2, 3 get codes 00, 01,
	 * 100.
	 */
	public final boolean insert(HuffmanNode parent, int bits, int extra)
	{
		HuffmanNode node = parent;

		while (!node.leaf)
		{
			if (node.depth == bits && node.children == null)
			{
				node.value = extra;
				node.leaf = true;

				return true;
			}

			if (node.depth >= bits)
			{
				return false;
			}

			if (node.children == null)
			{
				node.children = new HuffmanNode[2];
				node.children[0] = null;
				node.children[1] = null;
			}

			if (node.children[0] == null)
			{
				node.children[0] = new HuffmanNode();
				node.children[0].depth = node.depth + 1;
				node.children[0].prefix = node.prefix << 1;
			}

			if (!insert(node.children[0], bits, extra))
			{
				if (node.children[1] == null)
				{
					node.children[1] = new HuffmanNode();
					node.children[1].depth = node.depth + 1;
					node.children[1].prefix = (node.prefix << 1) + 1;
				}

				node = node.children[1];
			}
			else
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Consumes the low available[0] bits of buffer[0] from the top and then keeps only the unread
	 * bits. Buffer 1001 with count 4 returns the value at 100 and leaves buffer 1, count 1.
	 * Running out of bits, or hitting a missing child, returns 0x80000000 with both arrays
	 * unchanged.
	 */
	public final int decode(int[] buffer, int[] available)
	{
		HuffmanNode node = root;
		int size = available[0];

		if ((buffer[0] >> size) != 0)
		{
			System.out.println("get Huffman value failed!");
		}

		while (true)
		{
			if (size <= 0)
			{
				return 0x80000000;
			}

			int bit = (buffer[0] >> (size - 1)) & 1;
			node = node.children[bit];

			if (node == null)
			{
				return 0x80000000;
			}

			--size;

			if (node.leaf)
			{
				break;
			}
		}

		buffer[0] &= 0xffff >> (16 - size);
		available[0] = size;

		return node.value;
	}
}
