/*
 * Record of one bus line: id, display name and an initially null stops vector.
 */
import java.util.Vector;

public final class BusLineInfo
{
    public int lineId;
    public String lineName;
    public Vector stops;
    
    public BusLineInfo() {
        this.stops = null;
    }
}
