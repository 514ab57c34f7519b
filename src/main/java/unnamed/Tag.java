/*
 * Holds the given type as value; the context argument is not kept.
 */
package unnamed;

public class Tag
{
    public int value ;

    public Tag(int type,Object ctx)
    {
        this.value=type ;
    }


}
