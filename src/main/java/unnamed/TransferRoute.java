package unnamed;

import java.util.Vector;

public final class TransferRoute{
	public float distanceKm=0;
	public int segmentCount=0;
	public Vector/*TransferSegment*/ segments=new Vector();
	public TransferRoute(TransferPlanScreen tps,float dist,float walk,int count){
		this.distanceKm=dist;
		segmentCount=count;
	}
}
