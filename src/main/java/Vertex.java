final class Vertex
{
	int xCoord, yCoord, zCoord;
	public double error = 0.0;
	boolean kept = false;
	/*
	 * vertex of a line being simplified; z is always set to 0
	 */
	Vertex(int x,int y,int z,boolean keepVertex)
	{
		xCoord = x;
		yCoord = y;
		// z is forced to 0 and kept starts false, whatever the arguments hold.
		zCoord = 0;
		kept = false;
	}
}
