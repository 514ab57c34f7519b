/*
 * Holds no fields; its constructor only allocates two Hashtable instances.
 */
import java.util.Hashtable;

public final class Registry
{
    public Registry()
    {
        new Hashtable();
        new Hashtable();
    }
}
