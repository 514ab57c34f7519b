/*
 * Marker interface that adds no members to Task.
 */
package unnamed;

public interface TaskCallback extends Task
{
}
