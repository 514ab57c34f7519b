/**
 * Growable buffer of double x,y pairs that BoundsClipper fills while clipping and then reads
 * directly through last and coords.
 */
public final class Ordinates {

    /**
     * Index of the last stored point, -1 when empty; the point count is last + 1.
     */
    int last;
    double coords[] = new double[10];

    public Ordinates(BoundsClipper clipper) {
        this.last = -1;
    }

    public final void add(double x, double y) {
        // A point exactly at (0,0) is not stored.
        if (x == 0 && y == 0)
            return;
        last++;
        // Grows by half, to at least 10 doubles, once the new pair would not fit: the sixth point
        // (last 5, slot 11) turns 10 slots into 15.
        if (((last << 1) + 1) >= coords.length) {
            int newsize = ((coords.length * 3) / 2);
            if (newsize < 10)
                newsize = 10;
            double[] temp = new double[newsize];
            System.arraycopy(coords, 0, temp, 0, coords.length);
            coords = temp;
        }
        coords[last << 1] = x;
        coords[(last << 1) + 1] = y;
    }

    public final double get(int index, int dimension) {
        return coords[(index << 1) + dimension];
    }

    public final String toString() {
        StringBuffer buff = new StringBuffer("Ordinates[");
        for (int i = 0; i <= last; i++) {
            buff.append(coords[i << 1]);
            buff.append(" ");
            buff.append(coords[(i << 1) + 1]);
            if (i < last)
                buff.append(";");
        }
        buff.append("]");
        return buff.toString();
    }
}
