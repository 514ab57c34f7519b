/**
 * Entry in a hot key list.
 */
public final class HotKeyEntry {

    /**
     * Initializes the entry; the mapped key starts unset.
     *
     * @param name The descriptive name of the key.
     * @param keyCode The platform's key code.
     * @param defaultKeyCode Not used.
     */
    public HotKeyEntry(String name, int keyCode, int defaultKeyCode) {
        this.name=name;
        this.keyCode=keyCode;
        // -2147483648 equals Integer.MIN_VALUE, the no-binding marker that save() writes out and
        // load() reads back.
        mappedKey = Integer.MIN_VALUE;
    }

    String name;

    int keyCode;

    /**
     * The key bound to this entry, or Integer.MIN_VALUE when none is bound.
     */
    int mappedKey;

}
