/*
 * Reads a point followed by a short UTF-8 label and a style byte.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class LabelledPointFeature extends PointFeature {

    public String text = "";
    public int style;

    static Feature create() {
        try {
            return new LabelledPointFeature();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final boolean load(DataInputStream f) throws IOException {
        super.load(f);
        int length;
        // The label length is one unsigned byte, so at most 255 bytes; with zero, text stays
        // empty.
        if ((length = f.readUnsignedByte()) > 0) {
            byte[] buf = new byte[length];
            f.readFully(buf);
            text = new String(buf, "UTF-8");
        }
        // The style byte is read even when there is no label.
        style = f.readUnsignedByte();
        return true;
    }

    public final String toString() {
        return new StringBuffer(String.valueOf(super.toString())).append(" ").append(text).append("\n").toString();
    }
}
