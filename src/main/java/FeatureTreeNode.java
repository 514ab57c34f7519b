/*
 * Loads and queries the feature data of a four-way spatial tree. loadFeatures walks the tree
 * breadth-first from this node and visits only nodes whose bounds meet the query box. It reads
 * each reached leaf's feature block lazily from a forward-only stream, then decodes the block's
 * quantized records into the 24-bit ids that pass the scale and geometry tests. A static cache,
 * shared by all instances, lists the nodes holding loaded bytes in order of use; it is trimmed
 * after each query, and release takes a node out of it. Bounds must already be set by layout,
 * since every visited node's bounds are tested.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public final class FeatureTreeNode extends TreeNode {
    /**
     * Shared by every node of every tree; the first element is the least recently used and the
     * last the most recent. It is created on the first loadFeatures call.
     */
    private static Vector cache = null;
    /**
     * Size the cache is cut down to: 8 nodes, or 64 on Android and BlackBerry.
     */
    private int cacheTarget = (!GameApp.isAndroid() && !GameApp.isBlackBerry())
            ? 8
            : 64;
    /**
     * Trimming runs only once the cache holds more than this many nodes: 4, or 32 on Android and
     * BlackBerry.
     */
    private int cacheLimit = (!GameApp.isAndroid() && !GameApp.isBlackBerry())
            ? 4
            : 32;

    /**
     * Takes this node out of the shared cache before the base release clears its fields and
     * children, so the cache holds no released node.
     */
    public final void release() {
        if (cache != null) {
            cache.removeElement(this);
        }
        super.release();
    }

    /**
     * Reads exactly len bytes through a buffer of at most 8192 bytes, so len 20000 needs at least
     * three reads; a negative len throws an IOException and an early end of stream throws an
     * EOFException.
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

    // --- populate features (load from stream)
    public final int[] loadFeatures(Rect qbbox, int mapScale,
            DataInputStream treeStream) {
        // Returns a single leaf's id array unchanged, several arrays combined with
        // IntArrayBuilder.merge, or null when nothing matched or an exception occurred.
        try {
            if (cache == null) {
                cache = new Vector();
            }

            // Counts the bytes consumed after the leading int read below, and feature offsets are
            // measured from that point. The stream only moves forward, so leaves must come in
            // increasing offset order; a leaf whose offset is behind the count is read from the
            // current position.
            int treeBytesRead = 0;
            int i;
            Vector queue = new Vector();
            queue.addElement(this);
            Vector result = new Vector();

            treeStream.readInt();

            // Each pass takes the whole current level out of the queue and queues the next level.
            while (queue.size() > 0) {
                FeatureTreeNode[] nodes = new FeatureTreeNode[queue.size()];
                queue.copyInto(nodes);
                queue.removeAllElements();

                for (i = 0; i < nodes.length; i++) {
                    if (!nodes[i].bounds.intersects(qbbox)) {
                        continue;
                    }

                    int j;
                    boolean gotChild = false;
                    // A node with any non-null child is treated as inner: its children are queued
                    // and its own features are never read, so only childless nodes act as leaves.
                    for (j = 0; j < nodes[i].children.length; j++) {
                        if (nodes[i].children[j] == null) {
                            continue;
                        }
                        queue.addElement(nodes[i].children[j]);
                        gotChild = true;
                    }

                    if (gotChild) {
                        continue;
                    }

                    // A negative featureOffset means the leaf has no block. Otherwise the block is
                    // an int length, an unsigned short type and length-2 bytes, so the length
                    // includes the type field; e.g. length 102 gives 100 feature bytes and
                    // advances the count by 106.
                    if (nodes[i].features == null) {
                        if (nodes[i].featureOffset >= 0) {
                            if (treeBytesRead < nodes[i].featureOffset) {
                                treeStream.skip(nodes[i].featureOffset
                                        - treeBytesRead);
                                treeBytesRead = nodes[i].featureOffset;
                            }
                            int len = treeStream.readInt();
                            treeBytesRead += 4;

                            nodes[i].featureType = treeStream
                                    .readUnsignedShort();
                            treeBytesRead += 2;

                            nodes[i].features = readBytes(treeStream, len - 2);
                            treeBytesRead += nodes[i].features.length;

                            // A newly loaded leaf goes to the most-recent end of the cache.
                            cache.addElement(nodes[i]);
                        }
                    } else {
                        // already in cache, put in last element, which means it is
                        // most recently used
                        cache.removeElement(nodes[i]);
                        cache.addElement(nodes[i]);
                    }

                    // Higher bits of featureType: bit 2 means each record is followed by a 2-byte
                    // length and that many extra bytes, and bits 3 to 5 equal to 4 turn on the
                    // size filter below.
                    if (nodes[i].features != null) {
                        /* low two bits of the type: 1 means a bounding box for
                         * each feature (four unsigned 16-bit coordinates),
                         * 2 means a point (two unsigned 16-bit coordinates)
                         * */
                        int bboxType = 0;
                        boolean isBox = false;
                        boolean extended = (nodes[i].featureType >> 2 & 1) != 0;

                        boolean point = false;
                        if ((nodes[i].featureType & 3) == 1) {
                            isBox = true;
                            bboxType = 8;
                        } else if ((nodes[i].featureType & 3) == 2) {
                            point = true;
                            bboxType = 4;
                        } else {
                            // With any other low-bit value the record size stays 0, so only the
                            // 4-byte header and any extension are stepped over and no ids are
                            // added.
                            System.out.println("??----- Unkown BBox Type: "
                                    + (nodes[i].featureType & 3));
                        }

                        // Stamped with the same clock value that the expiry check at the end
                        // compares against.
                        nodes[i].lastUsed = GameApp.startMillis;
                        // Size filter threshold: a box must be wider than 1/256 of the query width
                        // and taller than 1/256 of its height, e.g. a query 25600 wide needs a box
                        // width over 100.
                        int width2 = qbbox.width >> 8;
                        int height2 = qbbox.height >> 8;

                        IntArrayBuilder sids = new IntArrayBuilder(512, 128);
                        // process features here in the cache
                        final boolean scaleFilter = ((nodes[i].featureType >> 3 & 7) == 4);
                        // translate x,y from a quantized number [0, 2 ^ 16 - 1] 
                        // to world coords.
                        double quanRatioX = nodes[i].bounds.width / 65535d;
                        // A quantized value q maps to floor(q * width / 65535) + x; e.g. a node at
                        // x 5000 with width 1000 and q 32768 gives 5000 + 500 = 5500.
                        double quanRatioY = nodes[i].bounds.height / 65535d;

                        byte[] features = nodes[i].features;
                        Rect fboxWorld = new Rect();
                        Rect nodeBBox = nodes[i].bounds;

                        for (j = 0; j < features.length;) {
                            // Each record starts with a spec byte and a 3-byte big-endian id (at
                            // most 16777215), followed by its coordinate bytes.
                            int sid = (features[j + 1] & 0xFF) << 16
                                    | (features[j + 2] & 0xFF) << 8
                                    | (features[j + 3] & 0xFF);
                            boolean scaleOK = true;
                            // A zero spec matches every scale. Otherwise the high nibble is the
                            // lowest scale and the low nibble the number of scales, with 0 meaning
                            // no upper bound: spec 0x32 allows scales 3 and 4, and spec 0x30
                            // allows any scale from 3 up.
                            int spec = features[j] & 0xFF;
                            if (spec != 0) {
                                int min = spec >>> 4 & 0xF;
                                int range = spec & 0xF;
                                int max = range == 0 ? Integer.MAX_VALUE
                                        : range + min;
                                scaleOK = (mapScale >= min && mapScale < max);
                            }

                            j += 4;
                            if (scaleOK) {
                                if (isBox) {
                                    // Box records hold four quantized values: min x, min y, max x,
                                    // max y. Minimums are floored and maximums ceiled, so the
                                    // world box never falls inside the quantized one, and width
                                    // and height are max minus min.
                                    fboxWorld.x = (int) Math.floor(((features[j] & 0xFF) << 8
                                            | features[j + 1] & 0xFF) * quanRatioX) + nodeBBox.x;
                                    fboxWorld.y = (int) Math.floor(((features[j + 2] & 0xFF) << 8
                                            | features[j + 3] & 0xFF) * quanRatioY) + nodeBBox.y;
                                    fboxWorld.width = (int) Math.ceil(((features[j + 4] & 0xFF) << 8
                                            | features[j + 5] & 0xFF) * quanRatioX) + nodeBBox.x
                                            - fboxWorld.x;
                                    fboxWorld.height = (int) Math.ceil(((features[j + 6] & 0xFF) << 8
                                            | features[j + 7] & 0xFF) * quanRatioY) + nodeBBox.y
                                            - fboxWorld.y;
                                    if (fboxWorld.intersects(qbbox)) {
                                        if (!scaleFilter
                                                || (fboxWorld.width > width2)
                                                && (fboxWorld.height > height2)) {
                                            sids.add(sid);
                                        }
                                    }
                                } else if (point) {
                                    // Point records hold two quantized values and match only when
                                    // the point lies in the query box.
                                    int x = (int) Math.floor(((features[j] & 0xFF) << 8
                                            | features[j + 1] & 0xFF) * quanRatioX) + nodeBBox.x;
                                    int y = (int) Math.floor(((features[j + 2] & 0xFF) << 8
                                            | features[j + 3] & 0xFF) * quanRatioY) + nodeBBox.y;
                                    if (qbbox.contains(x, y)) {
                                        sids.add(sid);
                                    }
                                }
                            }
                            // The coordinates are skipped even when the scale test failed, then
                            // any extension block.
                            j += bboxType;
                            if (extended) {
                                int len2 = (features[j] & 0xFF) << 8
                                        | ((features[j + 1] & 0xFF));
                                j += 2;
                                j += len2;
                            }
                        }

                        // Leaves with no matching ids add nothing to the result.
                        if (sids.size > 0) {
                            int[] sidArray = new int[sids.size];
                            System.arraycopy(sids.data, 0, sidArray, 0, sids.size);
                            result.addElement(sidArray);
                        }
                    }
                }
            }

            int[] resultIds = null;
            if (result.size() == 1) {
                resultIds = (int[]) result.firstElement();
            }
            if (result.size() > 1) {
                int[][] tmp = new int[result.size()][];
                result.copyInto(tmp);
                resultIds = IntArrayBuilder.merge(tmp);
            }
            result.removeAllElements();

            // Above cacheLimit, entries with no bytes are dropped, and nodes whose lastUsed is
            // more than 60000 behind GameApp.startMillis lose their bytes and leave the cache.
            if (cache.size() > cacheLimit) {
                // first release all expired features

                for (i = cache.size() - 1; i >= 0; i--) {
                    FeatureTreeNode node = (FeatureTreeNode) cache
                            .elementAt(i);
                    if (node.features == null) {
                        cache.removeElementAt(i);
                        continue;
                    }
                    if (GameApp.startMillis - node.lastUsed > 60000) {
                        node.features = null;
                        cache.removeElementAt(i);
                    }
                }

                // Then the least recently used entries lose their bytes until at most cacheTarget
                // remain; e.g. off Android and BlackBerry, 10 unexpired entries exceed the limit
                // of 4 and are cut to 8.
                while (cache.size() > cacheTarget) {
                    FeatureTreeNode fn = (FeatureTreeNode) cache.firstElement();
                    if (fn.features != null) {
                        fn.features = null;
                    }
                    cache.removeElementAt(0);
                }
            }
            return resultIds;
        } catch (Exception ex) {
            // Any failure, including a truncated stream, prints the trace and returns null.
            ex.printStackTrace();
        }
        return null;
    }
}
