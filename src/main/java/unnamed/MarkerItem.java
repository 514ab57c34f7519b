/*
 * Marker type that adds no members of its own to ActionTarget.
 */
package unnamed;

public interface MarkerItem extends ActionTarget {

}
