/**
 * Mutable holder for two untyped objects, both null unless the constructor supplies them.
 */
public final class ObjectPair
{
    public Object first = null;
    public Object second = null;

    public ObjectPair() {
    }

    public ObjectPair(Object x, Object y) {
        this.first = x; 
        this.second = y;
    }
}
