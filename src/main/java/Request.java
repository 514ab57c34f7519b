/*
 * Carries one network request: a JsonItem root filled by the add methods, its queue slot, retry
 * budget, timeout and listener. getSessionToken serialises the root behind a header of the
 * class-wide authKey and sessionId, then masks and Base64-encodes it. parseResponse finds the
 * marked payload in the reply, decodes and unmasks it, and handleAuthResponse checks the echoed
 * header before storing the body. getParsedResponse parses that body lazily and starts a login on
 * certain error codes. authKey, sessionId and failCount are static, so all requests share them.
 */
import java.util.Random;
import java.util.Vector;

public class Request implements ValueListener
{
    /**
     * Random and nonzero, generated once when the class loads; every token carries it and
     * responses must echo it.
     */
    private static int authKey = 0;
    /**
     * Starts at 0 and is replaced whenever a response with the matching authKey carries status 1.
     */
    private static int sessionId = 0;
    /**
     * Counts failed responses across all requests and is reset to 0 by a successful one. More than
     * 5 key mismatches, or a further mismatched status after 5 failures, ends the app.
     */
    private static int failCount = 0;
    public long id = 0;
    public int priority = 0;
    public int timeoutMillis = 60000;
    /**
     * NetworkManager.tick decrements this on each dispatch and retries a timed-out request only
     * while it stays above 0.
     */
    public int retryCount = 2;
    /**
     * Index into RequestQueue.queues; tick serves slot 1 first-in first-out and slot 0 newest
     * first.
     */
    public int slot = 1;
    public String url = null;
    public FileStorage handler = null;
    public boolean sent = false;
    public Object attachment = null;
    public boolean cancelled;
    private byte[] responseData = null;
    private JsonItem parsedResponse = null;
    public String errorMessage = null;
    /**
     * When it is -1 on completion, tick refunds the retry and dispatches the request again instead
     * of delivering it.
     */
    public int requeueFlag = 0;
    public ResponseListener listener;
    /**
     * The request's parameters. addDoubleChild works only while its type stays 11, and clear()
     * sets it to null.
     */
    private JsonItem root = new JsonItem(11,
                                         null,
                                         null);
    /**
     * Sums the deltas passed to onValue; reset and resetState set it back to 0.
     */
    public int bytesWritten = 0;
    public int lastIndex = -1;
    /**
     * Token from getSessionToken, reused until a response with the matching authKey clears it, so
     * the next token picks up a changed sessionId.
     */
    private String cachedSessionToken = null;
    
    static
    {
        // Repeats until the key is nonzero, so authKey is never 0.
        while (authKey == 0) {
            authKey = new Random(System.currentTimeMillis()).nextInt();
        }
        sessionId = 0;
        failCount = 0;
    }

    public Request(long id, JsonItem rootItem, int slotIndex, ResponseListener listener)
    {
        slot = slotIndex;
        // A null rootItem keeps the default empty root.
        if (rootItem != null) {
            root = rootItem;
        }
        this.id = id;
        this.listener = listener;
    }

    public final void onValue(int delta) {
        bytesWritten += delta;
    }

    /**
     * Duplicate test used by submit: the same listener object, and a root that is the same object
     * or serialises to the same bytes. A null argument gives false, so empty slots never match.
     */
    public final boolean isSameRequest(Request other) {
        if (other == null || other.listener != listener) {
            return false;
        }
        if (other.root != root) {
            if ((other.root == null) ||
                (root == null) ||
                (!bytesEqual(root.toBytes(), other.root.toBytes()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean bytesEqual(byte[] a, byte[] b) {
        // When either array is null or the lengths differ, it returns a == b, so two nulls are
        // equal and every other such case is not.
        if ((a == null) || (b == null) || (a.length != b.length)) {
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public final JsonItem findChild(String key) {
        return root.addArray(key);
    }

    public final JsonItem addBytesChild(String key,
                                        byte[] data) {
        return root.putBytes(key, data);
    }

    public final JsonItem addStringChild(String key,
                                         String value) {
        return root.putString(key, value);
    }

    public final void mergeChildren(JsonItem other) {
        // Appends each child of other to root in order; a null argument throws
        // NullPointerException.
        for (int i = 0; i < other.size(); i++)
            root.addItem(other.getItemAt(i));
    }

    public final JsonItem addLongChild(String key, long value) {
        return root.putLong(key, value);
    }

    public final JsonItem addDoubleChild(String key,
                                         double value) {
        JsonItem parent = root;
        // Returns null, adding nothing, when root is not of type 11.
        if (parent.type != 11) {
            return null;
        }
        JsonItem item = new JsonItem();
        item.key = key;
        // values inside the positive float range are stored as floats
        if (value >= 1.401298464324817e-45 && value < 3.4028234663852886E38) {
            item.type = 7;
            item.value = new Float(value);
        } else {
            item.type = 8;
            item.value = new Double(value);
        }
        ((Vector) parent.value).addElement(item);
        return item;
    }

    // Response layout: auth key (4 bytes), session id (4 bytes), status (4 bytes), payload
    private byte[] handleAuthResponse(byte[] responseBytes) {
        // Needs the 12-byte header; shorter or null input gives null.
        if ((responseBytes == null) || (responseBytes.length < 12)) {
            return null;
        }
        // With the key echoed and the session and status matching, the body is returned without
        // the header: a 20-byte response yields 8 bytes.
        if (Utils.readInt(responseBytes, 0) == authKey) {
            cachedSessionToken = null;
            if ((Utils.readInt(responseBytes, 4) == sessionId) && (Utils.readInt(responseBytes, 8) == 0)) {
                byte[] result = new byte[responseBytes.length - 12];
                System.arraycopy(responseBytes, 12, result, 0, responseBytes.length - 12);
                failCount = 0;
                return result;
            }
            // Up to 5 failed responses are tolerated. Status 1 adopts the server's session id and
            // passes the payload's "session" string to setName, but the method still returns null,
            // so parseResponse reports false; past 5 the app is destroyed.
            if (failCount < 5) {
                failCount++;
                if (Utils.readInt(responseBytes, 8) == 1) {
                    sessionId = Utils.readInt(responseBytes, 4);
                    try {
                        byte[] data = new byte[responseBytes.length - 12];
                        System.arraycopy(responseBytes, 12, data, 0, data.length);
                        JsonItem parsed = new JsonItem();
                        parsed.parseBinary(data);
                        String sessionStr = parsed.getStringByKey("session");
                        GameApp.getMediaPlayer().setName(sessionStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                GameApp.destroyApp();
            }
        } else {
            // A key mismatch counts as a failure, and the sixth one stops and destroys the app.
            failCount++;
            if (failCount > 5) {
                StringBuffer debugMsg = new StringBuffer("Auth failed:");
                debugMsg.append(authKey).append("|");
                GameApp.hookStop();
                GameApp.destroyApp();
                return null;
            }
        }
        return null;
    }

    /**
     * Header of authKey and sessionId (8 bytes) followed by the root's bytes, so a 10-byte root
     * gives 18 bytes before masking and encoding. The result is cached, and null is returned when
     * root is null and nothing is cached.
     */
    public final String getSessionToken() {
        if (cachedSessionToken != null) {
            return cachedSessionToken;
        }
        if (root == null) {
            return null;
        }
        byte[] rootBytes = root.toBytes();
        byte[] sessionData = new byte[8 + rootBytes.length];
        Utils.writeInt(sessionData, 0, authKey);
        Utils.writeInt(sessionData, 4, sessionId);
        System.arraycopy(rootBytes, 0, sessionData, 8, rootBytes.length);
        sessionData = Base64Codec.maskWithRandomKey(sessionData);
        cachedSessionToken = Base64Codec.encode(sessionData);
        return cachedSessionToken;
    }

    // Payload follows a "@@@@@<length>@" marker
    public final boolean parseResponse(byte[] responseBytes) {
        int markerStart = -1;
        int lengthStart = -1;

        byte marker = 64;
        // Byte 64 is the '@' of the marker. Trace of "xx@@@@@12@" followed by 12 bytes:
        // markerStart 2, the next '@' at 9, length text "12", payload from index 10. Only the
        // first run of five markers is considered.
        for (int i = 0; i < responseBytes.length - 7; i++) {
            if ((responseBytes[i] == marker) &&
                (responseBytes[(i + 1)] == marker) &&
                (responseBytes[(i + 2)] == marker) &&
                (responseBytes[(i + 3)] == marker) &&
                (responseBytes[(i + 4)] == marker)) {
                markerStart = i;
                for (int j = i + 5; j < responseBytes.length - 1; j++) {
                    if (responseBytes[j] == marker) {
                        lengthStart = j;
                        break;
                    }
                }
                break;
            }
        }
        if ((markerStart < 0) || (lengthStart < 0)) {
            return false;
        }
        // Six markers in a row leave an empty length text, which parseInt rejects, so the method
        // returns false.
        String lenStr = new String(responseBytes, markerStart + 5, lengthStart - markerStart - 5);
        int dataLen;
        try {
            dataLen = Integer.parseInt(lenStr);
        } catch (NumberFormatException e) {
            return false;
        }
        // A negative length, or one longer than the bytes after the closing marker, fails.
        if ((dataLen < 0) || (dataLen > responseBytes.length - lengthStart - 1)) {
            return false;
        }

        String dataStr = new String(responseBytes, lengthStart + 1, dataLen);
        byte[] decoded = Base64Codec.decode(dataStr);
        byte[] unmasked = Base64Codec.unmask(decoded);

        // On failure the previous responseData is left as it was.
        byte[] result = handleAuthResponse(unmasked);
        if (result == null) {
            return false;
        }
        responseData = result;
        // Dropping the cached parse makes getParsedResponse read the new body.
        parsedResponse = null;
        return true;
    }

    public final byte[] getResponseData() {
        return responseData;
    }

    /**
     * Parses responseData once and caches the result. A parse failure or exception leaves null, so
     * the next call tries again. A login starts when the first item is unkeyed with value -100, or
     * when an "error" item has code 100.
     */
    public final JsonItem getParsedResponse()
    {
        try
        {
            if (parsedResponse == null)
            {
                parsedResponse = new JsonItem();
                if (!parsedResponse.parseBinary(responseData))
                {
                    parsedResponse = null;
                    return parsedResponse;
                }
                if (parsedResponse.size() > 0)
                {
                    JsonItem first = parsedResponse.getItemAt(0);
                    if ((first.key == null) || (first.key.equals("")))
                    {
                        if (first.getInt() == -100)
                            LoginResponseHandler.startLogin(GameApp.getCurrentPage(), this, true);
                    }
                    else
                    {
                        JsonItem errItem = parsedResponse.getItemByKey("error");
                        if ((errItem != null) && (errItem.getItemByKey("code").getInt() == 100))
                            LoginResponseHandler.startLogin(GameApp.getCurrentPage(), this, true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            parsedResponse = null;
        }
        return parsedResponse;
    }

    /**
     * After this, getSessionToken returns null unless a token was cached, and the add methods
     * operate on a null root.
     */
    public void clear()
    {
        parsedResponse = null;
        responseData = null;
        root = null;
    }

    /**
     * Restores the retry budget of 2 and drops the response; root, url and listener are kept.
     */
    public void reset()
    {
        retryCount = 2;
        responseData = null;
        parsedResponse = null;
        priority = 0;
        bytesWritten = 0;
    }

    /**
     * Used by tick before a retry; it keeps retryCount and any response and always returns true.
     */
    public final boolean resetState()
    {
        priority = 0;
        bytesWritten = 0;
        return true;
    }
}
