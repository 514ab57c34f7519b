/*
 * Keeps points in insertion order in a Vector of Point. toString gives the count and then each
 * pair, for example "2 [1,2] [3,4] ".
 */
import java.util.Vector;

public final class PointList 
{
    public Vector points;
    
    public PointList()
    {
        this.points = new Vector();
    }
    public final void addPoint(int xCoord,int yCoord)
    {
    	Point p;
    	this.points.addElement(p = new Point(this));
    	p.xCoord = xCoord;
    	p.yCoord = yCoord;
    }
    public final String toString() 
    {
	StringBuffer builder = new StringBuffer();
	builder.append(points.size()).append(' ');
	for (int i = 0; i < this.points.size(); i++) 
	{
	    Point p = (Point) points.elementAt(i);
	    builder.append('[').append(p.xCoord).append(',').append(p.yCoord).append("] ");
	}
	return builder.toString();
    }
}
