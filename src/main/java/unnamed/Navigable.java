/*
 * Marks a Task subtype; it adds no members of its own.
 */
package unnamed;

public interface Navigable extends Task {}
