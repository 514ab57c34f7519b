/*
 * Reads a point sequence with a height and serves reduced copies of it per zoom level, built once
 * by VertexSimplifier and cached in levels.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class LevelledFeature extends PointsFeature {

    public int height;
    private int[][] levels = null;

    /**
     * On first call fills levels with index arrays. Level 0 holds the indices kept by simplify at
     * tolerance 4. Each further level holds selectIndicesAbove for the squared tolerance 16, 64,
     * 256 and so on, stopping at the first result with one index or fewer.
     */
    public final int[] pointsAtLevel(int z) {
        if (levels == null) {
	    VertexSimplifier s = new VertexSimplifier();
            int[] values = this.points;
            s.vertices.removeAllElements();
            for (int i = 0; i < values.length; i += 2) {
		s.vertices.addElement( new Vertex(values[i], values[i + 1], 0, false));
            }
	    double TOLERANCE_LOWEST = 4 ;
            int last = s.vertices.size() - 1;
            ((Vertex)s.vertices.elementAt(last)).kept = true;
            ((Vertex)s.vertices.elementAt(0)).kept = true;
	    s.simplify(0, last, TOLERANCE_LOWEST);
            // Start with the points kept by the first simplification
            Vector list = new Vector();
            list.addElement(s.getSelectedIndices());
            // Accumulate coarser simplifications with a doubling tolerance
            double tolerance = TOLERANCE_LOWEST;
            int[] indexes = s.selectIndicesAbove(tolerance * tolerance);
            while (indexes.length > 1) {
                list.addElement(indexes);
                tolerance *= 2;
                indexes = s.selectIndicesAbove(tolerance * tolerance);
            }
            levels = new int[list.size()][];
            list.copyInto(levels);
        }
        // The level is 16 - z: z 16 gives level 0, z 14 gives level 2, and z above 16 returns the
        // unreduced points.
        int N = 16 - z;
        if (N < 0) {
            return points;
        }
        // No level this coarse
        if (levels.length <= N) {
            return null;
        }
        // Return a subset of the original points as indicated by the levels
        int[] s = levels[N];
        // Each index n copies points[2n] and points[2n+1] into the next pair of the result.
        int[] select = new int[s.length << 1];
        for (int i = 0; i < s.length; i++) {
            select[i << 1] = points[s[i] << 1];
            select[(i << 1) + 1] = points[(s[i] << 1) + 1];
        }
        return select;
    }

    static Feature create() {
        try {
            return new LevelledFeature();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final boolean load(DataInputStream f) throws IOException {
        if (!super.load(f)) return false;
        // Height is a signed 16-bit value.
        this.height = f.readShort();
        return true;
    }

    public final String toString() {
        return new StringBuffer(String.valueOf(super.toString())).append("Height:").append(height).append("\n").toString();
    }
}
