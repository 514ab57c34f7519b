/**
 * Collects ints into a growable array, and merges sorted int arrays into one ascending array
 * without repeats.
 */
public final class IntArrayBuilder {
    public int[] data = null;
    public int size = 0;
    private int STEP = 128;

    /**
     * Starts with room for 512 values; each growth adds 128 slots.
     */
    public IntArrayBuilder(int capacity, int step) {
        data = new int[512];
        STEP = 128;
    }

    /**
     * size is the count of valid entries; data may be longer.
     */
    public final void add(int i) {
        if (size >= data.length) {
            int[] temp = new int[data.length + STEP];
            System.arraycopy(data, 0, temp, 0, data.length);
            data = null;
            data = temp;
        }
        data[size++] = i;
    }

    /**
     * Expects each list sorted ascending. Each round takes the smallest current head, with ties
     * going to the lower list index. Example: {1,3} and {2,3} yield 1, 2, 3, and the second 3 is
     * dropped as equal to the last output.
     */
    public static int[] merge(int[][] lists) {
        int size = 0;
        for (int i = 0; i < lists.length; i++)
            size += lists[i].length;
        int[] temp = new int[size];
        size = 0;
        // Start at head of every list
        int[] indexes = new int[lists.length];
        int record = 0, bestlist = 0, value = 0;
        while (true) {
            // Seed selection
            bestlist = -1;
            record = Integer.MAX_VALUE;
            for (int i = 0; i < lists.length; i++)
                // Pick the list whose current head is the smallest
                if (indexes[i] < lists[i].length && (value = lists[i][indexes[i]]) < record) {
                    record = value;
                    bestlist = i;
                }
            if (bestlist == -1)
                break;
            // Suppress when the same value is sequentially equal
            if ((size == 0) || record != temp[size - 1])
                temp[size++] = record;
            indexes[bestlist]++;
        }
        // Trim the array if needed
        if (size != temp.length) {
            int[] temp2 = new int[size];
            System.arraycopy(temp, 0, temp2, 0, temp2.length);
            return temp2;
        }
        return temp;
    }
}
