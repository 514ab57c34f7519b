/**
 * A shared static one-object slot: put overwrites it, take returns and empties it, and isEmpty
 * checks for null.
 */
public final class ObjectSlot
{
	private static Object value = null;

	public static void put(Object value_in) {
		value = value_in;
	}

	public static Object take() {
		Object result = value;
		value = null;
		return result;
	}

	public static boolean isEmpty() {
		if (value == null) {
			return true;
		}
		return false;
	}
}
