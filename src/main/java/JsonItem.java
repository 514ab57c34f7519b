/*
 * Models a JSON-like tree in which every node has a type code, an optional key and a value, and
 * arrays and objects alike are ARRAY nodes holding a Vector of child items. Trees are built with
 * the put and add methods or parsed from text by parseText, then read through typed getters that
 * find children by index or key; the getters that catch errors return null or -1 instead. toBytes
 * and parseBinary convert a tree to and from a compact binary form. In that form each item starts
 * with a header byte: its type is in the high nibble and its UTF-8 key length in the low nibble.
 * The key follows, then either a fixed-width value or a variable-length count and payload.
 * toString renders the tree back to JSON text, and copy clones it by a binary round trip.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class JsonItem {

    /**
     * Type codes are written into the high four bits of each binary header byte, so every code
     * must stay between 0 and 15; the numbering is part of the binary format, and changing a value
     * breaks data already encoded.
     */
    private static final byte UBYTE = 0;
    private static final byte BYTE = 1;
    private static final byte USHORT = 2;
    private static final byte SHORT = 3;
    private static final byte UINT = 4;
    private static final byte INT = 5;
    private static final byte LONG = 6;
    private static final byte FLOAT = 7;
    private static final byte DOUBLE = 8;
    private static final byte BYTES = 9;
    private static final byte STRING = 10;
    private static final byte ARRAY = 11;

    /**
     * One of the type codes above; it decides which class value holds, and the getters and writers
     * cast by it: Integer for BYTE, UBYTE, SHORT, USHORT and INT, Long for UINT and LONG, Float,
     * Double, byte[] for BYTES, String for STRING, and a Vector of JsonItem for ARRAY.
     */
    public int type;
    /**
     * Null for keyless array elements; in the binary form a non-null key must encode to at most 15
     * UTF-8 bytes, since its length shares the header byte with the type.
     */
    public String key = null;
    public Object value;

    public JsonItem() {
    }

    public JsonItem(int t, String key, Object val) {
        type = t;
        this.key = key;
        value = val;

        // ARRAY items get an empty Vector so the add and put methods, which cast value to Vector,
        // work right away.
        if (type == ARRAY && val == null)
            value = new Vector();
    }

    public final void setString(String str) {
        this.type = STRING;
        value = str;
    }

    public final byte[] getBytes() {
        if (type == BYTES) {
            return (byte[]) value;
        }

        // sneakyThrow lets this checked Exception escape a method that declares none; callers such
        // as getBytesByKey catch it.
        throw sneakyThrow(new Exception("data type error"));
    }

    public final String getString() throws UnsupportedEncodingException {

        // A null value yields null for every type, before any type check.
        if (value == null) return null;

        if (type == STRING) {
            return (String) value;
        }

        // BYTES are decoded as UTF-8; any other type falls back to the value's own toString, so an
        // Integer 42 gives "42".
        if (type == BYTES) {
            return new String((byte[]) value, "UTF-8");
        }

        return value.toString();
    }

    public final int size() {
        // Non-array items report zero children rather than failing.
        if (type != ARRAY) {
            return 0;
        }
        Vector vector = (Vector) value;
        return vector.size();
    }

    public final String getStringAt(int index) {
        try {
            // A bad index, a non-array receiver (getItemAt returns null) or a decode error is
            // printed and turns into null.
            return getItemAt(index).getString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null both when no child has this key and when its text cannot be read.
     */
    public final String getStringByKey(String key) {
        try {
            JsonItem item = getItemByKey(key);
            if (item == null) return null;
            return item.getString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the raw values, not the JsonItem wrappers, of children start through start+len-1 into
     * a Vector of exactly len slots; for start 2 and len 3 it takes children 2, 3 and 4 into slots
     * 0, 1 and 2. Any failure, such as an index past the end, is printed and gives null instead of
     * a partial result.
     */
    public final Vector getItemsRange(int start, int len, boolean b) {
        Vector v;
        int i;
        try {
            v = new Vector(len);
            // setSize fills the slots with null so setElementAt can address each one.
            v.setSize(len);
            for (i = start; i < start + len; i++) {
                v.setElementAt((getItemAt(i)).value, i - start);
            }
            return v;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns -1 on any failure, so a stored -1 reads the same as a missing or unconvertible
     * element.
     */
    public final int getIntAt(int index) {
        try {
            return getItemAt(index).getInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public final int getIntByKey(String key) {
        try {
            // A missing key makes getItemByKey return null, and the resulting NullPointerException
            // is caught here like any other failure.
            return getItemByKey(key).getInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Only the types stored as Integer are unboxed directly. STRING goes through Integer.parseInt,
     * which is how numbers read by parseText, all kept as strings, become ints: "42" gives 42,
     * while "4.5" throws NumberFormatException. UINT, LONG, FLOAT, DOUBLE, BYTES and ARRAY throw a
     * data type error.
     */
    public final int getInt() {
        switch (type) {
            case BYTE:
            case UBYTE:
            case SHORT:
            case USHORT:
            case INT:
                return (Integer) value;

            case STRING:
                return Integer.parseInt((String) value);

            default:
                throw sneakyThrow(new Exception("data type error"));
        }
    }

    /**
     * Widens any numeric type to double and parses STRING values with Double.parseDouble, so text
     * such as "1e3" from parseText gives 1000.0; failures are printed and give -1.
     */
    public final double getDoubleAt(int index) {
        try {
            JsonItem item = getItemAt(index);
            switch (item.type) {
                case BYTE:
                case UBYTE:
                case SHORT:
                case USHORT:
                case INT:
                    return (Integer) item.value;
                case FLOAT:
                    return (Float) item.value;
                case DOUBLE:
                    return (Double) item.value;
                case STRING:
                    return Double.parseDouble((String) item.value);
                default:
                    throw new Exception("data type error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Like getDoubleAt but narrows to float, so a DOUBLE is rounded to the nearest float and INT
     * values beyond 2^24 can lose low digits.
     */
    public final float getFloatAt(int index) {
        try {
            JsonItem item = getItemAt(index);
            switch (item.type) {
                case BYTE:
                case UBYTE:
                case SHORT:
                case USHORT:
                    return (Integer) item.value;
                case INT:
                    return ((Integer) item.value).intValue();
                case FLOAT:
                    return (Float) item.value;
                case DOUBLE:
                    return (float) (double) (Double) item.value;
                case STRING:
                    return Float.parseFloat((String) item.value);
                default:
                    throw new Exception("data type error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    public final byte[] getBytesByKey(String key) {
        try {
            // Null comes back for a missing key, a non-BYTES item or a non-array receiver.
            return getItemByKey(key).getBytes();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for a non-array receiver; on an array, Vector.elementAt throws
     * ArrayIndexOutOfBoundsException for an index outside 0 to size-1, which the index getters
     * catch.
     */
    public final JsonItem getItemAt(int index) {
        if (type != ARRAY)
            return null;

        Vector vector = (Vector) value;
        return (JsonItem) vector.elementAt(index);
    }

    /**
     * Scans children in order and returns the first whose key matches, so with duplicate keys the
     * later ones are never found; key must be non-null because equals is called on it.
     */
    public final JsonItem getItemByKey(String key) {
        int i;
        JsonItem item;

        if (type != ARRAY)
            return null;

        Vector vector = (Vector) value;

        for (i = 0; i < vector.size(); i++) {
            item = (JsonItem) vector.elementAt(i);
            if (key.equals(item.key)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Creates an empty ARRAY child and appends it; addItem does nothing when this item is not an
     * array, yet the new child is still returned, unattached.
     */
    public final JsonItem addArray(String key) {
        JsonItem item = new JsonItem(ARRAY, key, null);
        addItem(item);
        return item;
    }


    public final JsonItem addEntry(int itemType, String key, Object value) {

        if (type != ARRAY)
            return null;

        Vector vector = (Vector) this.value;
        JsonItem item = new JsonItem(ARRAY, null, null);
        vector.addElement(item);
        return item;
    }

    /**
     * Stores the value in the narrowest type whose range holds it, checking signed before unsigned
     * at each width: 100 becomes BYTE, 200 UBYTE, -200 SHORT, 40000 USHORT, 3000000000 UINT, and
     * anything outside both 32-bit ranges LONG. That choice fixes how many bytes the binary writer
     * uses.
     */
    public final JsonItem putLong(String key, long value) {

        if (type != ARRAY)
            return null;

        JsonItem item = new JsonItem();
        item.key = key;
        long v = value;

        if (v < 128 && v >= -128)
            item.type = BYTE;
        else if (v >= 128 && v < 256)
            item.type = UBYTE;
        else if (v < 32768 && v >= -32768)
            item.type = SHORT;
        else if (v >= 32768 && v < 65536)
            item.type = USHORT;
        else if (v <= 2147483647 && v >= -2147483648)
            item.type = INT;
        else if (v > 2147483647 && v < 4294967296l)
            item.type = UINT;
        else {
            item.type = LONG;
        }

        // Types up to INT fit in an int and are boxed as Integer; UINT and LONG need a Long,
        // matching the casts in writeItems and appendJson.
        switch (item.type) {
            case BYTE:
            case UBYTE:
            case SHORT:
            case USHORT:
            case INT:
                item.value = new Integer((int) v);
                break;

            case UINT:
            case LONG:
                item.value = new Long(v);
                break;
        }

        Vector vector = (Vector) this.value;
        vector.addElement(item);
        return item;
    }

    public final JsonItem putString(String key, String value) {

        if (type != ARRAY)
            return null;

        JsonItem item = new JsonItem();
        item.key = key;

        item.setString(value);

        Vector vector = (Vector) this.value;
        vector.addElement(item);

        return item;
    }

    public final JsonItem putBytes(String key, byte value[]) {

        if (type != ARRAY)
            return null;

        JsonItem item = new JsonItem();
        item.key = key;
        item.type = JsonItem.BYTES;
        // The array is stored by reference, so later changes to it show up when the tree is
        // written.
        item.value = value;

        Vector vector = (Vector) this.value;
        vector.addElement(item);

        return item;
    }

    /**
     * Appends the given item as is; returns null and drops it when this item is not an array.
     */
    public final JsonItem addItem(JsonItem item) {

        if (type != ARRAY)
            return null;

        Vector vector = (Vector) value;
        vector.addElement(item);

        return item;
    }

    /**
     * Decodes the binary form made by toBytes into this item, taking its type from the first
     * header byte and, for an ARRAY, replacing its children. Empty or null input returns false;
     * malformed input is printed and rethrown unchecked as a parse failure, so for non-empty input
     * callers see true or an exception.
     */
    public final boolean parseBinary(byte br[]) {
        if (br == null || br.length <= 0) {
            return false;
        }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(br);
            DataInputStream din = new DataInputStream(in);
            // Only the type nibble of the top header is used; the low nibble, which toBytes writes
            // as zero, is ignored.
            int header = din.readUnsignedByte();
            type = header >> 4;

            if (type == ARRAY) {
                // readBoundedLength rejects a count larger than the bytes left, so a corrupt count
                // cannot make the Vector reserve huge space.
                int len = readBoundedLength(din);
                value = new Vector(len);
                ((Vector) value).setSize(len);
                // The Vector is sized to the count first because readItems fills slots by index.
                readItems((Vector) value, din);
            }

            din.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw sneakyThrow(new Exception("Parse Json Data failed:" + e.getMessage()));
        }
        return true;
    }

    /**
     * Reads items in stream order into the pre-sized slots of vector, recursing into nested arrays
     * depth-first, so a child array's items are consumed before its next sibling's header. The
     * loop stops once every slot is filled or the stream runs out; in the latter case the
     * remaining slots stay null.
     */
    private void readItems(Vector vector, DataInputStream din) throws IOException {
        int i, size = 0;
        int still = din.available();

        size = vector.size();

        for (i = 0; din.available() > 0 && i < vector.size(); i++) {
            int header = din.readUnsignedByte();
            int type = header >> 4;
            // The low four bits give the key length, so 0 means no key and 15 is the longest key.
            int keyLen = header & 15;

            JsonItem item = new JsonItem();
            item.type = type;

            if (keyLen != 0) {
                byte keyBuff[] = new byte[keyLen];
                din.read(keyBuff);
                item.key = new String(keyBuff, "UTF-8");
            }

            vector.setElementAt(item, i);

            if (ARRAY == type) {
                int len = readBoundedLength(din);
                item.value = new Vector(len);
                ((Vector) item.value).setSize(len);

                readItems((Vector) item.value, din);
                // continue skips the scalar switch, since the recursive call has already consumed
                // the array's contents.
                continue;
            }

            switch (item.type) {
                case UBYTE:
                    item.value = new Integer(din.readUnsignedByte());
                    break;//byte
                case BYTE:
                    item.value = new Integer(din.readByte());
                    break;//byte
                case USHORT:
                    item.value = new Integer(din.readUnsignedShort());
                    break;
                case SHORT:
                    item.value = new Integer(din.readShort());
                    break;
                case UINT:
                    // UINT is read as a signed int and masked to 64 bits, so bytes FF FF FF FF
                    // give 4294967295 instead of -1.
                    item.value = new Long(din.readInt() & 0xFFFFFFFFL);
                    break;
                case INT:
                    item.value = new Integer(din.readInt());
                    break;
                case LONG:
                    item.value = new Long(din.readLong());
                    break;
                case FLOAT:
                    item.value = new Float(din.readFloat());
                    break;
                case DOUBLE:
                    item.value = new Double(din.readDouble());
                    break;
                case BYTES: {
                    // BYTES and STRING carry a variable-length byte count before their payload,
                    // checked against the remaining data.
                    int len = readBoundedLength(din);
                    item.value = new byte[len];
                    din.read((byte[]) item.value);
                    break;
                }
                case STRING: {
                    int len = readBoundedLength(din);

                    item.value = new byte[len];
                    din.read((byte[]) item.value);
                    item.value = new String((byte[]) item.value, "UTF-8");
                    break;
                }
                default:
                    // An unknown type code consumes no value bytes, so the item keeps a null value
                    // and reading goes on at the next byte.
                    System.out.println("Json Item has Error Type");
                    break;
            }
        }
    }

    //将Json数据转换为二进制Json格式
    public final byte[] toBytes() {
        // Serializes into an in-memory buffer; a false from writeTo, such as for a key longer than
        // 15 bytes, and any other exception both give null.
        byte br[];
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if (!writeTo(baos, null)) {
                return null;
            }

            br = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return br;
    }

    //push write 二进制jsonData 到输出流上去.
    private boolean writeTo(OutputStream os, ValueListener listener) {
        // Writes the top-level header as an ARRAY with no key, whatever this item's own type and
        // key, then the child count and the children. A null value is written as a single zero
        // byte, which readLength reads as a count of zero. Any exception, including those
        // writeItems rethrows unchecked, is printed and reported as false.
        try {
            DataOutputStream stream = new DataOutputStream(os);

            stream.writeByte((ARRAY << 4) | 0);

            if (value != null) {
                writeLength(stream, ((Vector) value).size());
                writeItems((Vector) value, stream, null);
            } else {
                stream.writeByte(0);
            }

            // Closing the DataOutputStream flushes it and also closes os.
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Writes each child as a header byte, the UTF-8 key if any, then the value in the width its
     * type fixes. That is one byte for BYTE and UBYTE, two for SHORT and USHORT, four for INT,
     * UINT and FLOAT, and eight for LONG and DOUBLE. BYTES, STRING and nested ARRAY get a
     * length-prefixed payload. When a listener is given it is told the byte counts of headers,
     * keys and payloads as they go out.
     */
    private void writeItems(Vector vector, DataOutputStream stream, ValueListener listener) {
        if (vector == null) {
            return;
        }

        try {
            int size = 0;
            for (int i = 0; i < vector.size(); i++) {
                JsonItem item = (JsonItem) vector.elementAt(i);

                //Json key != null 写入key数据
                if (item.key != null) {
                    byte[] keyData = item.key.getBytes("UTF-8");
                    // The header keeps the key length in four bits, so a key over 15 bytes cannot
                    // be encoded and aborts the whole write.
                    if (keyData.length > 15) {
                        System.out.println("Json Key is too long ,must <= 15 bytes !");
                        throw new Exception("Json Key is too long ,must <= 15 bytes !");
                    }
                    stream.writeByte((item.type << 4) | keyData.length);

                    // The key is written as UTF-8, and the header stores its byte count.
                    stream.write(keyData);

                    if (listener != null)
                        listener.onValue(keyData.length + 1);
                } else {
                    stream.writeByte((item.type << 4));
                    if (listener != null)
                        listener.onValue(1);
                }

                switch (item.type) {
                    case BYTE:
                    case UBYTE:
                        // writeByte keeps only the low eight bits, so UBYTE 200 and BYTE -56
                        // produce the same byte; the type in the header tells the reader which to
                        // use.
                        stream.writeByte((Integer) item.value);

                        if (listener != null)
                            listener.onValue(1);
                        break;

                    case SHORT:
                    case USHORT:
                        stream.writeShort((Integer) item.value);
                        if (listener != null)
                            listener.onValue(2);
                        break;

                    case UINT:
                        // The Long is narrowed to its low 32 bits; readItems masks them back to
                        // the unsigned value.
                        stream.writeInt((int) (long) (Long) item.value);
                        if (listener != null)
                            listener.onValue(4);
                        break;

                    case INT:
                        stream.writeInt((Integer) item.value);
                        if (listener != null)
                            listener.onValue(4);
                        break;

                    case LONG:
                        stream.writeLong((Long) item.value);
                        if (listener != null)
                            listener.onValue(8);
                        break;

                    case FLOAT:
                        stream.writeFloat((Float) item.value);
                        if (listener != null)
                            listener.onValue(4);
                        break;

                    case DOUBLE:
                        stream.writeDouble((Double) item.value);
                        if (listener != null)
                            listener.onValue(8);
                        break;

                    case BYTES: {
                        if (item.value != null) {
                            byte data[] = (byte[]) item.value;
                            size = data.length;
                            writeLength(stream, size);
                            if (listener == null) {
                                stream.write(data);
                            } else {
                                // With a listener the payload goes out in 4096-byte chunks so
                                // progress is reported per chunk; 10000 bytes become two full
                                // chunks and a final 1808.
                                int off =0;
                                for (int j = 0; j < size / 4096; j++) {
                                    stream.write(data, off, 4096);
                                    listener.onValue(4096);
                                    off += 4096;
                                }
                                if (size - off > 0) {
                                    stream.write(data, off, size - off);
                                    listener.onValue(size - off);
                                }
                            }
                            break;
                        }
                        // A null payload is written as a zero length, which reads back as an empty
                        // byte array.
                        writeLength(stream, 0);
                    }
                    break;

                    case STRING: {
                        if (item.value != null) {
                            byte[] strData = ((String) item.value).getBytes("UTF-8");
                            writeLength(stream, strData.length);
                            stream.write(strData);
                            if (listener != null)
                                listener.onValue(strData.length);

                            break;
                        }
                        // A null string is written as length zero and reads back as an empty
                        // string, not null.
                        writeLength(stream, 0);
                    }
                    break;

                    case ARRAY:
                        if (item.value != null) {
                            writeLength(stream, ((Vector) item.value).size());
                            // The count comes first so the reader can size the Vector before
                            // recursing.
                            writeItems((Vector) item.value, stream, listener);
                        } else {
                            stream.writeByte(0);
                            if (listener != null)
                                listener.onValue(1);
                        }
                        break;
                    default:
                        throw new Exception("Json Item has Error Type");
                }
            }
        } catch (Exception e) {
            // Rethrows unchecked so the exception reaches writeTo, which prints it and returns
            // false.
            throw sneakyThrow(e);
        }
    }

    /**
     * Parses JSON text into this item; the top level does not use the character count parseArray
     * returns, so any text after the outer closing bracket is ignored.
     */
    public final void parseText(String str) {
        int offset = 0;
        parseArray(new StringBuffer(str), offset);
    }

    /**
     * Parses one bracketed group starting at pos, after optional whitespace, and returns how many
     * characters it consumed from pos, including that whitespace and the closing bracket, so the
     * caller can advance past it. Braces and square brackets are treated alike: each becomes an
     * ARRAY item, and whether children get keys depends only on how quoted strings pair up, not on
     * the bracket kind.
     */
    private int parseArray(StringBuffer text, int pos) {
        int readed, start;
        start = pos;
        char c;
        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();
        // hasKey marks that key holds a quoted string not yet assigned; a second quoted string, a
        // number or a nested group makes it a key, while a comma or closing bracket makes it a
        // keyless STRING element.
        boolean hasKey = false;

        pos += skipWhitespace(text, pos);
        if ((c = text.charAt(pos)) != '[' && c != '{') {
            throw sneakyThrow(new Exception("Invalid start char ,want [|{] get " + c));
        }

        // If this item is already an ARRAY, parsed children are appended to the ones it already
        // has.
        if (type != ARRAY) {
            this.value = new Vector();
            this.type = ARRAY;
        }

        pos++;
        while (true) {
            if (pos >= text.length())
                throw sneakyThrow(new Exception("Invalid Format!"));


            // Whitespace is skipped before each token, and the skipped count is added to pos
            // inside the switch expression.
            switch (c = text.charAt(pos += skipWhitespace(text, pos))) {
                case '{':
                case '[':
                    JsonItem ai = new JsonItem(ARRAY, null, null);
                    if (hasKey) {
                        ai.key = key.toString();
                        key.setLength(0);
                        hasKey = false;
                    }
                    addItem(ai);
                    // The child parses its own group and returns the characters it used, closing
                    // bracket included, which moves pos past it.
                    readed = ai.parseArray(text, pos);
                    pos += readed;
                    break;
                case '}':
                case ']':
                    // a quoted string still pending here is the last array element
                    if (hasKey) {
                        JsonItem item = new JsonItem(STRING, null, key.toString());
                        addItem(item);
                        key.setLength(0);
                        hasKey = false;
                    }
                    pos++;
                    return pos - start;
                case '"':
                case '\'':
                    if (!hasKey) {
                        readed = readQuoted(text, pos, key);
                        pos += readed;
                        hasKey = true;
                    } else {
                        // For {"k":"v"} the first string fills key, the colon is skipped, and this
                        // second string yields a STRING item keyed k with value v.
                        readed = readQuoted(text, pos, value);
                        pos += readed;
                        JsonItem item = new JsonItem(STRING, key.toString(), value.toString());
                        addItem(item);
                        key.setLength(0);
                        hasKey = false;
                        value.setLength(0);
                    }
                    break;

                case '.':
                case '+':
                case '-':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // Numbers are kept as their text in STRING items, so 12 is stored as "12"; the
                    // numeric getters parse that text on demand.
                    if (!hasKey) {
                        readed = readNumber(text, pos, value);
                        pos += readed;
                        JsonItem item = new JsonItem(STRING, null, value.toString());
                        addItem(item);
                        System.out.println("GET " + key.toString() + " " + value.toString());
                        value.setLength(0);
                    } else {
                        readed = readNumber(text, pos, value);
                        pos += readed;
                        JsonItem item = new JsonItem(STRING, key.toString(), value.toString());

                        addItem(item);
                        System.out.println("GET " + key.toString() + " " + value.toString());
                        key.setLength(0);
                        hasKey = false;
                        value.setLength(0);
                    }

                    break;

                case ':':
                    pos++;
                    break;

                case ',':
                    // For ["a","b"], "a" is held as a pending key until this comma shows it was an
                    // element, and it is then added without a key.
                    if (hasKey) {
                        JsonItem item = new JsonItem(STRING, null, key.toString());
                        addItem(item);
                        key.setLength(0);
                        hasKey = false;
                    }

                    pos++;
                    break;
                default:
                    // Any other character, including the letters of unquoted words, is printed and
                    // skipped one at a time.
                    System.out.println("Invalid char " + c);
                    pos++;
                    break;
            }
        }
    }

    /**
     * Collects the run of characters that can appear in a number (digits, point, signs and
     * exponent marks) into value and returns the run length. Any order of these is accepted, so
     * 1e-5 and also 1-2 are taken whole, and checking is left to the getters' parse calls.
     */
    private static int readNumber(StringBuffer text, int pos, StringBuffer value) {
        int start = pos;

        while (pos < text.length()) {
            char c = text.charAt(pos);

            if ((c > '9' || c < '0') && c != '.'
                    && c != 'E' && c != 'e' && c != '+'
                    && c != '-')
                break;

            value.append(c);
            pos++;
        }

        return pos - start;
    }

    /**
     * Reads a string quoted with the character at pos, either quote kind, into value and returns
     * the characters consumed, both quotes included. A backslash makes the next character literal,
     * so the input "a\"b" gives a"b and a count of 6, and \n gives n, not a newline.
     */
    private static int readQuoted(StringBuffer text, int pos, StringBuffer value) {
        int start = pos;
        char q;
        char c;

        q = text.charAt(pos++);

        while (pos < text.length()) {
            if ((c = text.charAt(pos)) == '\\') {
                pos++;
                value.append(text.charAt(pos));
            } else {
                if (c == q) {
                    pos++;
                    break;
                }
                value.append(c);
            }
            pos++;
        }

        return pos - start;
    }

    /**
     * Counts spaces, carriage returns, line feeds and tabs from pos and returns how many to skip;
     * the count is zero at the end of the text.
     */
    private static int skipWhitespace(StringBuffer text, int pos) {
        int start = pos;
        char c;

        while (pos < text.length()) {
            c = text.charAt(pos);

            if (c != ' ' && c != 0xD && c != 0xA && c != 0x9)
                break;

            pos++;
        }

        return pos - start;
    }

    // 将JsonItem转换为Text格式
    public final String toString() {

        // Renders this item's children as JSON text; a null value gives an empty string, and any
        // exception, such as a non-array value failing the Vector cast, is printed and gives null.
        try {
            StringBuffer buffer = new StringBuffer();

            appendJson((Vector) value, buffer);

            return buffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Emits an object in braces when any child has a key and an array in square brackets
     * otherwise, so a mixed list writes keys only for its keyed children. Nested arrays recurse,
     * and numbers are written unquoted.
     */
    private void appendJson(Vector vector, StringBuffer buffer) {
        if (vector == null) {
            return;
        }

        try {
            boolean isAry = true;
            for (int i = 0; i < vector.size(); i++) {
                JsonItem item = (JsonItem) vector.elementAt(i);

                //Json key != null 写入key数据
                if (item.key != null)
                    isAry = false;
            }

            if (!isAry) {
                buffer.append('{');
            } else {
                buffer.append('[');
            }

            for (int i = 0; i < vector.size(); i++) {
                JsonItem item = (JsonItem) vector.elementAt(i);

                if (item.key != null)
                    buffer.append("\"" + item.key + "\":");

                if (item.type == ARRAY) {
                    appendJson((Vector) item.value, buffer);
                } else {
                    switch (item.type) {
                        case BYTE:
                        case UBYTE:
                            buffer.append((int) (Integer) item.value);
                            break;
                        case SHORT:
                        case USHORT:
                            buffer.append((int) (Integer) item.value);
                            break;
                        case UINT:
                            buffer.append((long) (Long) item.value);
                            break;
                        case INT:
                            buffer.append((int) (Integer) item.value);
                            break;
                        case LONG:
                            buffer.append((long) (Long) item.value);
                            break;

                        case FLOAT:
                            buffer.append((float) (Float) item.value);
                            break;
                        case DOUBLE:
                            buffer.append((double) (Double) item.value);
                            break;
                        case STRING: {
                            if (item.value != null) {
                                String strData = (String) item.value;
                                // Only double quotes and backslashes are escaped, each by a
                                // preceding backslash, which is what readQuoted undoes; a"b is
                                // written with a backslash before its quote.
                                buffer.append('"');
                                for (int j = 0; j < strData.length(); j++) {
                                    char c = strData.charAt(j);
                                    if (c == '"') {
                                        buffer.append('\\');
                                    } else if (c == '\\') {
                                        buffer.append('\\');
                                    }

                                    buffer.append(c);
                                }
                                buffer.append('"');
                                break;
                            }
                            // A null string is written as an empty quoted string.
                            buffer.append("\"\"");
                        }
                        break;

                        case BYTES: {
                            if (item.value != null) {
                                byte[] data = (byte[]) item.value;
                                // Bytes render as Base64Codec.encode text, so reparsing yields a STRING
                                // item.
                                String strData = Base64Codec.encode(data, 0, data.length);

                                buffer.append('"');
                                for (int j = 0; j < strData.length(); j++) {
                                    char c = strData.charAt(j);
                                    if (c == '"') {
                                        buffer.append('\\');
                                    } else if (c == '\\') {
                                        buffer.append('\\');
                                    }

                                    buffer.append(c);
                                }
                                buffer.append('"');
                                break;
                            }
                            buffer.append("\"\"");
                        }
                        break;
                        default:
                            throw new Exception("Json Item has Error Type " + item);
                    }
                }

                // Commas go between children only, never after the last.
                if (i != vector.size() - 1) {
                    buffer.append(',');
                }
            }

            if (!isAry) {
                buffer.append('}');
            } else
                buffer.append(']');

        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the variable-length count written by writeLength. The number of leading one bits in
     * the first byte, up to three, gives how many more bytes follow, and the remaining bits of
     * that byte are the high part of the value. For bytes 0x81 0x2C the prefix is 10, so one more
     * byte follows and the value is 0x01 << 8 | 0x2C = 300.
     */
    private static int readLength(DataInputStream stream) throws IOException {
        int len = stream.readUnsignedByte();

        if ((len & 0x80) == 0)
            return len;

        if ((len & 0x40) == 0) {
            len &= 0x7F;
            len <<= 8;
            len |= stream.readUnsignedByte();
            return len;
        }
        if ((len & 0x20) == 0) {
            len &= 0x3F;
            len <<= 8;
            len |= stream.readUnsignedByte();
            len <<= 8;
            len |= stream.readUnsignedByte();

            return len;
        }
        if ((len & 0x10) == 0) {
            len &= 0x0F;
            len <<= 8;
            len |= stream.readUnsignedByte();
            len <<= 8;
            len |= stream.readUnsignedByte();
            len <<= 8;
            len |= stream.readUnsignedByte();
            return len;
        }

        return len;
    }

    /**
     * Also checks the count against the bytes still available, so a corrupt count fails with an
     * IOException before anything of that size is allocated.
     */
    private static int readBoundedLength(DataInputStream stream) throws IOException {
        int len = readLength(stream);
        if (len < 0 || len > stream.available()) {
            throw new IOException("Json length exceeds remaining data: " + len);
        }
        return len;
    }

    /**
     * Encodes val in 1 to 4 bytes with a prefix of 0, 10, 110 or 1110 bits for 7-, 14-, 21- or
     * 28-bit values; for 300 it writes 300 | 0x8000 = 0x812C as the two bytes 0x81 0x2C. Values of
     * 2^28 or more throw, unchecked. The returned int is val with its prefix bits set.
     */
    private static int writeLength(DataOutputStream stream, int val) {
        try {
            if (val < 1 << 7) {//7位长度
                stream.writeByte(val);
            } else if (val < 1 << 14) {//14位长度
                val |= 0x8000;
                stream.writeShort(val);
            } else if (val < 1 << 21) {//21位长度
                val |= 0xC00000;
                // The 21-bit form is written as a short holding the top two of its three bytes,
                // then the last byte.
                stream.writeShort(val >> 8);
                stream.writeByte(val & 0xFF);

            } else if (val < 1 << 28) {//28位长度
                val |= 0xE0000000;
                stream.writeInt(val);
            } else {
                throw new Exception();
            }

            return val;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    //jsonitem拷贝
    public final JsonItem copy() {
        // Returns null only when parseBinary throws on the encoded bytes.
        JsonItem newItem = null;
        try {
            newItem = new JsonItem();
            // The copy is a deep copy made by a binary round trip, so it takes on that format's
            // limits, including the key length check. If toBytes returns null, parseBinary
            // returns false and an empty item is returned.
            newItem.parseBinary(this.toBytes());
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
        return newItem;
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, and since T is inferred as RuntimeException at call
        // sites the compiler asks for no throws clause; the RuntimeException return type lets
        // callers write throw sneakyThrow(...) to end a branch.
        throw (T) thrown;
    }

}
