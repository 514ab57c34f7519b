/*
 * Reads a delta-encoded sequence of integer points and keeps it with its bounding box. readPoints
 * decodes the stream into points as interleaved x,y. load calls it and then scans the points for
 * the box. readSubtype picks this class or a subclass from a tag byte before load runs.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class PointsFeature extends Feature {

    /**
     * Left null when the feature has no points.
     */
    private Rect bbox = null;
    public int[] points = null;

    /**
     * Subclasses call this first and read their own data after it, since the points come first in
     * the stream.
     */
    public boolean load(DataInputStream f) throws IOException {
        if (!readPoints(f)) {
            return false;
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        if (points != null) {
            for (int i = 0; i < points.length; i += 2) {
                if (points[i] < minX) {
                    minX = points[i];
                }
                if (points[i] > maxX) {
                    maxX = points[i];
                }
                if (points[i + 1] < minY) {
                    minY = points[i + 1];
                }
                if (points[i + 1] > maxY) {
                    maxY = points[i + 1];
                }
            }
            // An existing box is updated in place rather than replaced.
            if (bbox != null) {
                bbox.set(minX, minY, maxX - minX, maxY - minY);
            } else {
                // Rect receives the min corner and the extents; a single point gives width and
                // height 0.
                bbox = new Rect(minX, minY, maxX - minX, maxY - minY);
            }
        } else {
            bbox = null;
        }
        return true;
    }

    /**
     * Stream layout: an unsigned short point count, the first x and y as full ints, then the
     * remaining x values as runs of deltas, then the remaining y values the same way. On any
     * exception it prints it and returns false, with points possibly partly filled.
     */
    private boolean readPoints(DataInputStream f) {
        try {
            int size;
            points = null;
            // With a count of 0, points stays null and nothing more is read.
            if ((size = f.readUnsignedShort()) > 0) {
                points = new int[size << 1];
                points[0] = f.readInt();
                points[1] = f.readInt();
                int count;

                // Each run header byte holds a count in its low 6 bits and a width in its top 2
                // bits: 0 signed byte, 1 short, 2 int, 3 rejected. Example: header 0x45 is width 1
                // with count 5, so five shorts follow.
                for (int loop = 1; loop < size; loop += count) {

                    int repetition = f.readUnsignedByte();

                    // A run reaching past the last point throws, which the catch turns into a
                    // false result.
                    count = (repetition) & 63;
                    int flag = (repetition >> 6) & 3;
                    if (flag != 2) {
                        if (flag == 1) {
                            for (int i = 0; i < count; i++) {
                                // Use and store deltas from previous point
                                points[(loop << 1) + (i << 1)]
                                        = f.readShort() + points[(loop << 1) + (i << 1) - 2];
                            }
                        } else {
                            if (flag == 0) {
                                for (int i = 0; i < count; i++) {
                                    // Each delta is added to the previous point's x, which is two
                                    // slots back.
                                    points[(loop << 1) + (i << 1)] = f.readByte() + points[(loop << 1) + (i << 1) - 2];
                                }
                            } else {
                                throw new Exception("Unknow Points Type !");
                            }
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            points[(loop << 1) + (i << 1)] = f.readInt() + points[(loop << 1) + (i << 1) - 2];
                        }
                    }
                }
                // Second pass: the same run format for y, written to the odd slots 1 + 2n.
                for (int loop = 1; loop < size; loop += count) {
                    int repetition = ((f.readUnsignedByte()));
                    count = (repetition) & 63;
                    int format = (repetition >> 6) & 3;
                    if (format != 2) {
                        if (format == 1) {
                            for (int i = 0; i < count; i++) {
                                // Use and store deltas from previous point
                                points[1 + (loop << 1) + (i << 1)]
                                        = f.readShort() + points[1 + (loop << 1) + (i << 1) - 2];
                            }
                        } else {
                            if (format == 0) {
                                for (int i = 0; i < count; i++) {
                                    points[1 + (loop << 1) + (i << 1)] = f.readByte() + points[1 + (loop << 1) + (i << 1) - 2];
                                }
                            } else {
                                throw new Exception("Unknow Points Type !");
                            }
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            points[1 + (loop << 1) + (i << 1)] = f.readInt() + points[1 + (loop << 1) + (i << 1) - 2];
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the subtype byte after Feature.read's family byte: 0 plain, 1 LevelledFeature, 2
     * GroupedFeature. Other values yield null after printing the exception.
     */
    static Feature readSubtype(DataInputStream f) {
        try {
            Feature feature;
            switch (f.readUnsignedByte()) {
                case 0:
                    feature = new PointsFeature();
                    break;
                case 1:
                    feature = LevelledFeature.create();
                    break;
                case 2:
                    feature = GroupedFeature.create();
                    break;
                default:
                    throw new Exception("UnKnow Feature Type");
            }
            return feature;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the box, then each point as its index and [x,y].
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (bbox != null) {
            buf.append("BBOX:").append(bbox.toString()).append('\n');
        }
        if (points != null) {
            buf.append("POINTS(").append(points.length / 2).append("):");
            for (int i = 0; i < points.length; i += 2) {
                buf.append(i / 2).append(' ').append('[').append(points[i]).append(',').append(points[i + 1]).append("] ");
            }
            buf.append('\n');
        }
        return buf.toString();
    }
}
