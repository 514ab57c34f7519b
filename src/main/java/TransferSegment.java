/**
 * One ride leg: line id, name, stop count, and an ObjectPair holding the boarding and alighting
 * StopRecords.
 */
final class TransferSegment
{
    int lineId;
    String lineName;
    int stopCount;
    ObjectPair endpoints;
    
    TransferSegment(final TransferPlanForm transferPlanForm, final int lineId, final String lineName, final int stopCount) {
        this.endpoints = new ObjectPair();
        this.lineId = lineId;
        this.lineName = lineName;
        this.stopCount = stopCount;
    }
}
