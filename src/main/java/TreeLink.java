/*
 * Link record used while the tree is built: it pairs a node with four child indexes into the list
 * of all links and recursively attaches those children, rejecting out-of-range indexes, the root
 * and nodes already linked.
 */
import java.util.Vector;

final class TreeLink {
	FeatureTreeNode node;
	int[] childIndexes = new int[4];

	final void linkChildren(Vector links) {
		for (int i = 0; i < childIndexes.length; i++) {
			if (childIndexes[i] < 0) {
				continue;
			}
			if (childIndexes[i] >= links.size()) {
				throw new IllegalArgumentException("child index out of range: "
						+ childIndexes[i]);
			}
			TreeLink link = (TreeLink) links.elementAt(childIndexes[i]);
			if (link == links.elementAt(0) || link.node.level != 0) {
				throw new IllegalArgumentException("node linked more than once: "
						+ childIndexes[i]);
			}
			node.children[i] = link.node;
			node.children[i].level = node.level + 1;
			link.linkChildren(links);
		}
	}
}
