/*
 * Simplifies a line held as a Vector of Vertex objects by recursive splitting. simplify finds the
 * interior vertex farthest from the chord between two ends and stores that squared distance in its
 * error field; when the distance exceeds the threshold, it marks the vertex kept and repeats on
 * both sides. All distances are squared, so a threshold must be given in squared units.
 * getSelectedIndices returns the kept vertices; selectIndicesAbove instead compares stored errors
 * with a new threshold and adds both endpoints.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class VertexSimplifier 
{
	public Vector vertices; 

	public VertexSimplifier()
	{
		this.vertices = new Vector();
	}
	
	/**
	 * Two passes: one counts kept vertices to size the array, the other fills it with their
	 * positions in ascending order.
	 */
	public final int[] getSelectedIndices() {
        int pointsSelected = 0;
        int pointCount = vertices.size();
        Vertex vertex = null;
        Enumeration e = vertices.elements();
        for (int i = 0; i < pointCount; i++) {
            vertex = (Vertex) e.nextElement();
            if (vertex.kept) {
                pointsSelected++;
            }
        }
        int[] pointIndices = new int[pointsSelected];
        int ptr = 0;
        e = vertices.elements();
        for (int i = 0; i < pointCount; i++) {
            vertex = (Vertex) e.nextElement();
            if (vertex.kept) {
                pointIndices[ptr++] = i;
            }
        }
        return pointIndices;
    }

	public final int[] selectIndicesAbove (double error) 
	{
		int pointsSelected = 0;
		int pointCount = vertices.size();
		Vertex vertex = null;
		Enumeration e = vertices.elements();
		while (e.hasMoreElements()) 
		{
			vertex = (Vertex)e.nextElement();
			if (vertex.error > error) 
			{
				pointsSelected++;
			}
		}
		// With nothing above the threshold, the result depends on the endpoints alone: both when
		// they are farther apart than the threshold, only the first otherwise. firstElement throws
		// on an empty Vector, so the list must not be empty.
		if (pointsSelected == 0) 
		{
			Vertex first = (Vertex)vertices.firstElement();
			Vertex last = (Vertex)vertices.lastElement();
			double height;
			if (first.zCoord == last.zCoord)
				height = squaredDistToSegment(first.xCoord, first.yCoord, last.xCoord, last.yCoord, last.xCoord, last.yCoord);
			else
				height = ((double) first.xCoord - last.xCoord) * ((double) first.xCoord - last.xCoord)
						+ ((double) first.yCoord - last.yCoord) * ((double) first.yCoord - last.yCoord)
						+ ((double) first.zCoord - last.zCoord) * ((double) first.zCoord - last.zCoord);

			if (height > error) 
			{
				int[] indices = new int[2];
				indices[0] = 0;
				indices[1] = pointCount - 1;
				return indices;
			} 
			else 
			{
				int[] indices = new int[1];
				indices[0] = 0;
				return indices;
			}
		}
		// The result is 0, then the selected positions in order, then pointCount - 1.
		int[] pointIndices = new int[pointsSelected + 2];
		pointIndices[0] = 0;
		pointIndices[pointsSelected + 1] = pointCount - 1;
		int ptr = 1;
		e = vertices.elements();
		for (int i = 0; i < pointCount; i++) 
		{
			vertex = (Vertex)e.nextElement();
			if (vertex.error > error) 
			{
				pointIndices[ptr++] = i;
			}
		}
		return pointIndices;
	}
	private static double squaredHeight(long xval3D,long yval3D,long zval3D,long xval1,long yval1,long zval1,long xval2,long yval2,long zval2)
	{
		// Equal z on all three points falls back to the 2D form. Otherwise the squared length of
		// the cross product of (b - a) and (c - a), divided by the squared length of b - c, is the
		// squared distance from a to the line through b and c.
		if(zval3D == zval1 && zval1 == zval2) return squaredDistToSegment(xval3D,yval3D,xval1,yval1,xval2,yval2);
		double[] pta = { xval3D, yval3D, zval3D };
		double[] ptb = new double[] { xval1, yval1, zval1 };
		double[] ptc = new double[] { xval2, yval2, zval2 };
		double[] ptab = new double[]{ptb[0] - pta[0], ptb[1] - pta[1], ptb[2] - pta[2]};
		double[] ptac = new double[]{ptc[0] - pta[0], ptc[1] - pta[1], ptc[2] - pta[2]};
		double a = ptab[1] * ptac[2] - ptab[2] * ptac[1];
		double b = ptab[2] * ptac[0] - ptab[0] * ptac[2];
		double c = ptab[0] * ptac[1] - ptab[1] * ptac[0];
		double bcMagSq = a * a + b * b + c * c;
		double ax = ptb[0] - ptc[0];
		double ay = ptb[1] - ptc[1];
		double az = ptb[2] - ptc[2];
		double bcDistSq = ax * ax + ay * ay + az * az;
		double result = bcMagSq / bcDistSq;
		return result;
	}
	private static double squaredDistToSegment(long xval3D, long yval3D,long xval1,long yval1,long xval2,long yval2) 
	{		
		// Equal ends give the plain squared distance to that point.
		if (xval1 == xval2 && yval1 == yval2)
			return ((xval3D - xval1) * (xval3D - xval1) + (yval3D - yval1) * (yval3D - yval1));
		double dx = xval1 - xval2;
		double dy = yval1 - yval2;
		// dist is twice the signed triangle area; its square divided by the squared base is the
		// squared distance from the point to the line through both ends. Example: ends (0,0) and
		// (10,0) with point (5,3) give dist -30, and 900 / 100 = 9.
		long dist = ((yval1 - yval3D) * (xval2 - xval1) - (xval1 - xval3D) * (yval2 - yval1));
		return ((double) dist * dist) / (dx * dx + dy * dy);
	}
	final void simplify(int start,int end,double error)
	{
		int i;
		Vertex startVertex, endVertex, middleVertex;
		double inError = 0.0;		
		double nextError;
		int nextSplitIndex = 0;
		// Loops on the right part instead of recursing, so recursion depth grows only with left
		// splits.
		while(true)
		{
			nextError = 0.0;
			nextSplitIndex = 0;
			startVertex = (Vertex)vertices.elementAt(start);
			endVertex = (Vertex)vertices.elementAt(end);
			for (i = start + 1; i < end; i++) 
			{
				middleVertex = (Vertex)vertices.elementAt(i);
				if (middleVertex.zCoord == startVertex.zCoord && startVertex.zCoord == endVertex.zCoord)
				{
					inError = squaredDistToSegment(
							middleVertex.xCoord, middleVertex.yCoord,
							startVertex.xCoord, startVertex.yCoord,
							endVertex.xCoord, endVertex.yCoord);
				}
				else
				{
					inError = squaredHeight(
							middleVertex.xCoord, middleVertex.yCoord, middleVertex.zCoord,
							startVertex.xCoord, startVertex.yCoord, startVertex.zCoord,
							endVertex.xCoord, endVertex.yCoord, endVertex.zCoord);
				
				}
				// Strict > keeps the first of equal errors. If no interior vertex scores above
				// 0.0, nextSplitIndex stays 0 and nextError stays 0.0, which ends the loop for any
				// non-negative threshold.
				if (inError > nextError) 
				{
					nextError = inError;
					nextSplitIndex = i;
				}
			}
			middleVertex = (Vertex)vertices.elementAt(nextSplitIndex);
			middleVertex.error = nextError;
			if(middleVertex.error > error)
			{
				middleVertex.kept = true;
				// The left part is handled by recursion; start then moves to the split, so the
				// loop handles the right part.
				this.simplify(start,nextSplitIndex,error);
				start = nextSplitIndex;
			}else break;
		}
		
	}
}
