/*
 * Reads one feature from a binary stream: a leading unsigned byte picks the family, the family's
 * factory builds an empty object, and load then reads its body from the same stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

public abstract class Feature {

    /**
     * Returns null on an unknown tag, a failed load or any exception, which is printed; the stream
     * is left wherever reading stopped.
     */
    public static final Feature read(DataInputStream f) {
        try {
            Feature feature = null;
            switch (f.readUnsignedByte()) {
                case 0:
                    feature = PointsFeature.readSubtype(f);
                    break;
                case 1:
                    feature = PointFeature.readSubtype(f);
                    break;
                case 2:
                    feature = PolygonFeature.create(f);
                    break;
                default:
                    System.out.println("UnKnow Feature Type");
            }
            if (feature == null) {
                return null;
            }
            if (!feature.load(f)) {
                return null;
            }
            return feature;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public abstract boolean load(DataInputStream f) throws IOException;

}
