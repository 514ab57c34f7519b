/*
 * Holds one transfer plan built by TransferPlanForm: total distance, transferCount ride segments
 * (1 means direct) and the TransferSegment vector it fills.
 */
import java.util.Vector;

final class RouteOption
{
    float distance;
    int transferCount;
    Vector segments;
    
    RouteOption(final TransferPlanForm transferPlanForm, final float distance, final float power, final int transferCount) {
        this.distance = 0.0f;
        this.transferCount = 0;
        this.segments = new Vector();
        this.distance = distance;
        this.transferCount = transferCount;
    }
}
