/*
 * Empty interface that only extends Task and adds no members.
 */
package unnamed;

public abstract interface ListenerBase extends Task
{
}
