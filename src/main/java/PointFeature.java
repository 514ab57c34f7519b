/*
 * A single point read as two ints, also the base for labelled points.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class PointFeature extends Feature {

    public int x, y;

    public boolean load(DataInputStream f) throws IOException {
        x = f.readInt();
        y = f.readInt();
        return true;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("POINT[");
        buf.append(x).append(',').append(y).append("] ");
        return buf.toString();
    }

    /**
     * Reads a second tag byte after Feature.read's: 0 gives a plain point, 1 a labelled one. Any
     * other value throws inside, is printed, and yields null. The returned object is not yet
     * loaded.
     */
    static Feature readSubtype(DataInputStream f) {
        try {
            Feature feature;
            switch (f.readUnsignedByte()) {
                case 0:
                    feature = new PointFeature();
                    break;
                case 1:
                    feature = LabelledPointFeature.create();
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

}
