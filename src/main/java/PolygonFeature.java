/*
 * Reads one polygon record from a DataInputStream: its vertices, a bounding box derived from them,
 * optional detail levels, a color and an optional name. create reads the type byte and returns an
 * empty instance for type 0 only; load then reads the rest of the record.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class PolygonFeature extends Feature 
{
		
	private Rect bbox = null;
	public int[] points = null;
	public int[][] lodLevels = null;
	public int color = 0;
	private String name = null;

	public final boolean load(DataInputStream file) throws IOException
	{
		// If readPoints fails, load returns false. With zero points nothing after the count is
		// read, and load still returns true.
		if(!this.readPoints(file)) return false;
		if(this.points!=null)
		{
			int lods;
			//--- set Bounding Box
			int xMin = Integer.MAX_VALUE, xMax = Integer.MIN_VALUE, yMin = Integer.MAX_VALUE, yMax = Integer.MIN_VALUE;
			if (this.points!=null) 
			{
				for (int i = 0; i < this.points.length; i+= 2) 
				{
					if (this.points[i] < xMin) xMin = this.points[i];
					if (this.points[i] > xMax) xMax = this.points[i];
					if (this.points[i + 1] < yMin) yMin = this.points[i + 1];
					if (this.points[i + 1] > yMax) yMax = this.points[i + 1];
				}
				if (bbox != null)
				{
					bbox.set(xMin,yMin,xMax - xMin,yMax - yMin);
				}
				else
				{
					bbox = new Rect(xMin,yMin,xMax - xMin,yMax - yMin);
				}
			}
			else bbox = null;		
			// level of details
			lods = file.readUnsignedByte();
			if (lods > 0) 
			{
				this.lodLevels = new int[lods][];
				for (int j = 0; j < lods; j++) 
				{
					int pointsInLod = file.readUnsignedShort();
					this.lodLevels[j] = new int[pointsInLod];
					GeoUtil.readPoints(file, lodLevels[j], 0, 1, pointsInLod);
				}
			}
		
			color = file.readInt(); 
			int nameLength = 0;
			// An unsigned short byte length followed by UTF-8 bytes; a length of 0 leaves name
			// null.
			nameLength = file.readUnsignedShort();
			if (nameLength > 0)
			{
				byte[] buf = new byte[nameLength];
				file.readFully(buf);
				try{this.name = new String(buf,"UTF-8");}catch(Exception e){e.printStackTrace();}
			}
			
		}
		return true;
	}
	private boolean readPoints(DataInputStream file)
	{
		try
		{
			this.points = null;
			int numFests = file.readUnsignedShort();
				
			if (numFests > 0) 
			{
				// Filled in two passes that start at slots 0 and 1 with step 2; load treats even
				// slots as x and odd slots as y.
				this.points = new int[numFests << 1];
				GeoUtil.readPoints(file, this.points, 0, 2, numFests);
				GeoUtil.readPoints(file, this.points, 1, 2, numFests);
	
			}
		}catch(Exception e){e.printStackTrace();return false;}
		return true;
	}
	static Feature create(DataInputStream file) 
	{
		Feature fea = null; 
		try
		{
			// Only type 0 is known; any other byte, or a read error, makes create return null.
			switch(file.readUnsignedByte())
			{
				case 0:
					fea = new PolygonFeature();
				break;
				default:
					throw new Exception("UnKnow Feature Type");
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return fea;
		
	}
	
	public final String toString()
	{
		StringBuffer builder = new StringBuffer();
		builder.append("FeaturePolygon ------------------------------------------- \n");
		if (name != null)
			builder.append("Name:").append(this.name).append('\n');
		builder.append("Color:").append(this.color).append('\n');
		if (this.bbox != null)
			builder.append("BBOX:").append(bbox.toString()).append('\n');
		if (this.points != null) {
			builder.append("POINTS(").append(this.points.length / 2).append("):");
			for (int i = 0; i < this.points.length; i += 2)
				builder.append(i / 2).append(' ').append('[').append(this.points[i]).append(',').append(this.points[i + 1]).append("] ");
			builder.append('\n');
		}
		if (this.lodLevels != null) {
		builder.append("LOD LEVELS :").append(this.lodLevels.length).append("\n");
			for (int i = 0; i < this.lodLevels.length; i++) {
				builder.append("LOD LEVEL : ").append(i).append("\n \tPOINTS(").append(this.lodLevels[i].length).append("):");
				for (int j = 0; j < this.lodLevels[i].length; j++)
					builder.append(j).append(' ').append('[').append(this.lodLevels[i][j]).append("] ");
				builder.append('\n');
			}
		}
		return  builder.toString();
	}
}
