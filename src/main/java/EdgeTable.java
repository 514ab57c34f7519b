/**
 * Holds nothing; Node takes one and ignores it.
 */
final class EdgeTable {
}
