/*
 * Holds the base node of the four-way feature tree and its loader. readTree reads the serialized
 * node table, creates one FeatureTreeNode per entry and wires parents to children through
 * TreeLink. readTree leaves bounds null, so layout must then give each node its bounds by halving
 * the parent rectangle into quadrants. release tears a subtree down recursively, and toString
 * prints the non-empty nodes level by level.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

// --- R-Tree node with four children in the <children> array,
// the root is level 0.
// bounds only contains the bound of current node
public class TreeNode {
	int index = -1;
	int level = 0;

	/**
	 * Raw flags from the node table; only toString reads them.
	 */
	private int nodeFlags = 0;
	// bbox of current node
	Rect bounds = null;

	// raw feature records, null until loaded
	byte[] features = null;
	// 4 children
	FeatureTreeNode[] children = new FeatureTreeNode[4];

	long lastUsed = 0;

	// used for reference when loading
	int featureOffset = 0;
	int featureType = 0;

	/**
	 * Releases the children recursively; afterwards children is null, so the node cannot be walked
	 * again.
	 */
	public void release() {
		bounds = null;
		if (features != null) {
			features = null;
		}

		for (int i = 0; i < children.length; i++) {
			if (children[i] == null) {
				continue;
			}
			children[i].release();
			children[i] = null;
		}
		children = null;
	}

	// all nodes store distinct instances of FeatureTreenode
	public static FeatureTreeNode readTree(DataInputStream dis) {
		try {
			// Stream layout is an ignored int, the byte length of the node table, then the table.
			// Each entry is six ints (24 bytes): flags, feature offset and four child indexes, so
			// a 72-byte table holds three nodes. A length that is not a multiple of 24 makes the
			// last readInt fail, and null is returned.
			dis.readInt();
			int totalLen = dis.readInt();
			byte[] treeBytes = readBytes(dis, totalLen);

			ByteArrayInputStream bais = new ByteArrayInputStream(treeBytes);
			DataInputStream dis2 = new DataInputStream(bais);
			
			Vector nodes = new Vector();

			int index = 0;
			// build a tree
			while (dis2.available() > 0) {
				TreeLink link = new TreeLink();
				int flags = dis2.readInt();
				int featureOffset = dis2.readInt();
				
				link.childIndexes[0] = dis2.readInt();
				link.childIndexes[1] = dis2.readInt();
				link.childIndexes[2] = dis2.readInt();
				link.childIndexes[3] = dis2.readInt();

				FeatureTreeNode node = new FeatureTreeNode();
				// The index is the entry's position in the table, which is what child indexes
				// refer to.
				node.index = index++;
				node.featureOffset = featureOffset;
				((TreeNode) node).nodeFlags = flags;
				link.node = node;
				nodes.addElement(link);
			}

			// The first entry is the root; entries not reachable from it stay unlinked at level 0
			// and are not returned.
			TreeLink dummyRoot = (TreeLink) nodes.firstElement();
			dummyRoot.linkChildren(nodes);

			return dummyRoot.node;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads exactly len bytes through a buffer of at most 8192 bytes; a negative length or an
	 * early end of stream throws.
	 */
	private static byte[] readBytes(DataInputStream in, int len)
			throws IOException {
		if (len < 0) {
			throw new IOException("negative length: " + len);
		}
		int chunk = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Child i takes column i%2 and row i/2: 0 at the origin, 1 shifted right, 2 shifted down, 3
	 * both. Halving uses integer division, so bounds at x 0 with width 101 give children of width
	 * 50, with child 1 at x 50.
	 */
	public final void layout(Rect bounds) {
		this.bounds = bounds;
		// layout using quad-tree
		for (int i = 0; i < children.length; i++) {
			if (children[i] == null) {
				continue;
			}
			int x = i % 2;
			int y = i / 2;
			Rect childBounds = new Rect(this.bounds.x + x
					* this.bounds.width / 2, this.bounds.y + y
					* this.bounds.height / 2, this.bounds.width / 2,
					this.bounds.height / 2);

			children[i].layout(childBounds);
		}
	}

	/**
	 * Prints only nodes with loaded features or with any child, each with level, flags in binary,
	 * index, bounds and feature byte count; printed nodes need non-null bounds.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		Vector queue = new Vector();
		queue.addElement(this);
		while (queue.size() > 0) {
			FeatureTreeNode[] levelNodes = new FeatureTreeNode[queue.size()];
			queue.copyInto(levelNodes);

			queue.removeAllElements();
			for (int i = 0; i < levelNodes.length; i++) {
				boolean done = true;
				if (levelNodes[i].features != null && levelNodes[i].features.length > 0) {
					done = false;
				} else {
					// if there is any valid children, not done yet
					for (int j = 0; j < levelNodes[i].children.length; j++) {
						if (levelNodes[i].children[j] == null) {
							continue;
						}
						done = false;
						break;
					}
				}
				if (!done) {
					sb.append("RTree ").append(levelNodes[i].level).append(' ')
							.append(Integer.toBinaryString(((TreeNode) levelNodes[i]).nodeFlags))
							.append(' ').append(levelNodes[i].index).append('\n');
					sb.append("\tBBOX ").append(levelNodes[i].bounds.toString()).append(
							'\n');

					if (levelNodes[i].features != null) {
						sb.append("\tFeatures ").append(levelNodes[i].features.length)
								.append('\n');
					}
				}

				for (int j = 0; j < levelNodes[i].children.length; j++) {
					if (levelNodes[i].children[j] == null) {
						continue;
					}
					queue.addElement(levelNodes[i].children[j]);
				}
			}
		}
		return sb.toString();
	}

}
