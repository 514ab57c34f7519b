/*
 * Reads a point sequence, then grouped index lists, integer values, an opaque payload and three
 * optional property tables, in a fixed stream order after the base points.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GroupedFeature extends PointsFeature {

    private int[] heights = null;
    private int[] ids = null;
    public int[] values = null;
    private int[] keys = null;
    private byte[][] blobs;
    private byte[] payload;
    public int[][] groups = null;

    /**
     * Returns null if construction throws; the object stays empty until load runs.
     */
    static Feature create() {
        try {
            return new GroupedFeature();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each section starts with an int count; a count of zero or less reads nothing more for that
     * section and leaves its field null, so the sections must be read in exactly this order.
     */
    public final boolean load(DataInputStream f) throws IOException {
        if (!super.load(f)) return false;
        int size;
        // Read Groups
        if ((size = f.readInt()) > 0) {
            groups = new int[size][];
            for (int i = 0; i < size; i++) {
                int groupsize = f.readInt();
                groups[i] = new int[groupsize];
                GeoUtil.readPoints(f, groups[i], 0, 1, groupsize);
            }
        }
        if ((size = f.readInt()) > 0) {
            values = new int[size];
            for (int i = 0; i < size; i++)
                values[i] = f.readInt();
        }
        // Extended data
        if ((size = f.readInt()) > 0) {
            payload = new byte[size];
            f.readFully(payload);
        }
        // Properties
        if ((size = f.readInt()) > 0) {
            // An extra int precedes each property table and is read and discarded.
            f.readInt();
            heights = new int[size];
            GeoUtil.readPoints(f, heights, 0, 1, size);
        }
        if ((size = f.readInt()) > 0) {
            f.readInt();
            ids = new int[size];
            GeoUtil.readPoints(f, ids, 0, 1, size);
        }
        if ((size = f.readInt()) > 0) {
            f.readInt();
            keys = new int[size];
            blobs = new byte[size][];
            for (int i = 0; i < size; i++) {
                int key = f.readInt();
                // A negative length throws NegativeArraySizeException, which Feature.read catches
                // and turns into null.
                int blobLength = f.readInt();
                keys[i] = key;
                blobs[i] = new byte[blobLength];
                f.readFully(blobs[i]);
            }
        }
        return true;
    }

    /**
     * Only the height table is added to the base point listing; groups, values, ids and blobs are
     * not printed.
     */
    public final String toString() {
        StringBuffer result = new StringBuffer(super.toString());
        if (heights != null) {
            result.append("Height:");
            for (int i = 0; i < heights.length; i++) result.append(heights[i]).append(' ');
            result.append('\n');
        }
        return result.toString();
    }
}
