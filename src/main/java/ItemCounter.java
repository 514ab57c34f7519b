/**
 * Stateful source that also reports a count; CheckTree's constructor accepts one.
 */
public interface ItemCounter extends Stateful {

    int getCount();
}
