/**
 * Clips a ring of interleaved integer x,y pairs to the box given to the constructor. clip returns
 * the input array itself when every vertex is inside or on the box. Otherwise it tests each edge
 * parametrically against the box and collects entry points, exit points and box corners in an
 * Ordinates buffer. It then closes the ring, truncates to int and drops points in the middle of
 * straight horizontal or vertical runs, returning null when no closed ring of at least four points
 * remains.
 */
public final class BoundsClipper {

    private double minX, minY, maxX, maxY;

    public BoundsClipper(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public BoundsClipper() {
    }

    public final int[] clip(int original[]) {
        boolean allInside = true;
        // Bounds are inclusive, so a vertex lying on the box edge counts as inside.
        for (int i = 0, j = original.length / 2; i < j; i++) {
            if (minX > original[i << 1] || maxX < original[i << 1]
                    || minY > original[(i << 1) + 1] || maxY < original[(i << 1) + 1]) {
                allInside = false;
                break;
            }
        }
        if (allInside)
            return original;
        Ordinates ordinates = new Ordinates(this);
        // Edges join consecutive vertices only, so a closed input ring must repeat its first point
        // at the end.
        for (int i = 0, j = original.length / 2 - 1; i < j; i++) {
            double originalX1 = original[i << 1];
            double originalX2 = original[(i << 1) + 2];
            double originalY1 = original[(i << 1) + 1];
            double originalY2 = original[(i << 1) + 3];
            double dx = originalX2 - originalX1;
            double dy = originalY2 - originalY1;
            double nearX;
            double farX;
            if (dx > 0 || (dx == 0 && originalX1 > maxX)) {
                nearX = minX;
                farX = maxX;
            } else {
                nearX = maxX;
                farX = minX;
            }
            double nearY;
            double farY;
            if (dy > 0 || (dy == 0 && originalY1 > maxY)) {
                nearY = minY;
                farY = maxY;
            } else {
                nearY = maxY;
                farY = minY;
            }
            // The tNear values are where the edge's line reaches the far bound of each axis. An
            // edge parallel to an axis never leaves that slab if it lies within it (MAX_VALUE),
            // and counts as already outside otherwise.
            double tNearX = (dx != 0) ? (farX - originalX1) / dx : (originalX1 <= maxX && minX <= originalX1) ? Double.MAX_VALUE : -Double.MAX_VALUE;
            double tNearY = (dy != 0) ? (farY - originalY1) / dy : (originalY1 <= maxY && minY <= originalY1) ? Double.MAX_VALUE : -Double.MAX_VALUE;
            double tFirst = (tNearX < tNearY) ? tNearX : tNearY;
            double tLast = (tNearX < tNearY) ? tNearY : tNearX;
            if (tLast > 0) {
                // The tFar values are where the line crosses the near bounds; t1, the later one,
                // is where it enters the box.
                double tFarX = (dx != 0) ? (nearX - originalX1) / dx : -Double.MAX_VALUE;
                double tFarY = (dy != 0) ? (nearY - originalY1) / dy : -Double.MAX_VALUE;
                double t1 = (tFarX < tFarY) ? tFarY : tFarX;
                // Leaving one slab before entering the other means the edge misses the box; a
                // corner is then added if that exit falls within the edge.
                if (tFirst < t1) {
                    if (0 < tFirst && tFirst <= 1) {
                        if (tFarX < tFarY)
                            ordinates.add(farX, nearY);
                        else
                            ordinates.add(nearX, farY);
                    }
                } else if (0 < tFirst && t1 <= 1) {
                    // Example, box 0..10 in both axes, edge (-5,5) to (5,5): tFarX 0.5, tNearX 1.5
                    // and tNearY MAX give entry (0,5), then the endpoint (5,5) because 1.5 > 1.
                    if (0 <= t1) {
                        // Entry intersection with the clip box
                        if (tFarX > tFarY)
                            ordinates.add(nearX, originalY1 + tFarX * dy);
                        else
                            ordinates.add(originalX1 + tFarY * dx, nearY);
                    }
                    if (1 >= tFirst) {
                        // Exit intersection with the clip box
                        if (tNearX < tNearY)
                            ordinates.add(farX, originalY1 + tNearX * dy);
                        else
                            ordinates.add(originalX1 + tNearY * dx, farY);
                    } else {
                        // The segment ends inside the clip box
                        ordinates.add(originalX2, originalY2);
                    }
                }
                // Checked after both branches, so an edge that misses the box can still contribute
                // this corner.
                if (0 < tLast && tLast <= 1) {
                    // Far corner of the clip box
                    ordinates.add(farX, farY);
                }
            }
        }
        // Too few points left to form a ring
        if (ordinates.last + 1 < 3)
            return null;
        // Closes the ring by appending the first point; an already closed ring of three points has
        // only two distinct ones and is rejected.
        if (ordinates.get(0, 0) != ordinates.get(ordinates.last + 1 - 1, 0) || ordinates.get(0, 1) != ordinates.get(ordinates.last + 1 - 1, 1))
            ordinates.add(ordinates.get(0, 0), ordinates.get(0, 1));
        else if (ordinates.last + 1 == 3)
            return null;
        // Build the resulting integer coordinates
        int[] newints = new int[(ordinates.last + 1) << 1];
        int j = 0;
        for (int i = 0; i < (ordinates.last + 1) << 1; i += 2) {
            // The cast truncates toward zero.
            int newx = (int) ordinates.coords[i];
            int newy = (int) ordinates.coords[i + 1];

            // The first point's neighbours are the point before the closing copy and the second
            // point; if all three share an x or a y, the first point sits inside a straight run.
            if (i == 0) {
                if (ordinates.coords[((ordinates.last + 1) << 1) - 4] == newx && (int) ordinates.coords[i + 2] == newx
                        || ordinates.coords[((ordinates.last + 1) << 1) - 3] == newy && (int) ordinates.coords[i + 3] == newy) {
                    // Replace the first coordinates with the ones before the closing point and drop the tail
                    ordinates.coords[0] = ordinates.coords[((ordinates.last + 1) << 1) - 4];
                    ordinates.coords[1] = ordinates.coords[((ordinates.last + 1) << 1) - 3];
                    // Dropping the old closing point makes the copied point last, so the ring
                    // stays closed; i -= 2 then re-checks the new first point.
                    ordinates.last--;
                    if (ordinates.last + 1 == 3)
                        break;
                    i -= 2;
                    continue;
                }
                newints[j++] = newx;
                newints[j++] = newy;
            } else if (i != ((ordinates.last + 1) << 1) - 2 && (newints[j - 2] == newx && (int) ordinates.coords[i + 2] == newx ||
                    newints[j - 1] == newy && (int) ordinates.coords[i + 3] == newy)) {
                // Skip a point whose x or y repeats both the previous kept point and the next point
            } else {
                newints[j++] = newx;
                newints[j++] = newy;
            }
        }

        // Three points or fewer (6 ints) cannot form a closed ring.
        if (j <= 4 + 2)
            return null;
        if (j != newints.length) {
            int[] temp = new int[j];
            System.arraycopy(newints, 0, temp, 0, j);
            newints = temp;
        }
        return newints;
    }
}
