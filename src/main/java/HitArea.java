/**
 * Pairs a route point index with the screen rectangle that selects it.
 */
final class HitArea {
    int index;
    IntRect area;

    HitArea(int index, IntRect area) {
        this.index = index;
        this.area = area;
    }
}
