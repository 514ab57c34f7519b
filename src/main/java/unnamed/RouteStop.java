/*
 * Pairs a leg index and a label, with optional location details in geo.
 */
package unnamed;

public final class RouteStop
{
    public UserLocationItem geo = null ; //GEO相关信息

    public int index = -1 ;

    public String label = null ;


    public RouteStop(int legIndex,String title){

        this.index =legIndex;
        this.label = title;
    }
}
