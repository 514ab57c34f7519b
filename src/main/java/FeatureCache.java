/*
 * Holds a layer's table of decoded features, keyed by feature number, and the size limit that
 * FeatureLayer.draw applies to it.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class FeatureCache 
{
	int capacity = 128;
	Vector queue = null;
	Hashtable cachedFeatures = null;
	private int featureSize = 0;
	public FeatureCache()
	{
		// 1024 entries on Android or BlackBerry, otherwise 128.
		this.capacity = GameApp.isAndroid() || GameApp.isBlackBerry() ? 1024 : 128;
	}
	public final boolean loadIndex(DataInputStream file) 
	{
		try
		{
			// reading feature indexs 
			file.readInt();
			FeatureCache cache = new FeatureCache();
			
			int indexSize = file.readInt();
			// Each index entry is 8 bytes, an offset and a length, so 800 bytes mean 100 features.
			this.featureSize = indexSize/8;
			cachedFeatures = new Hashtable();
			// Leaves the stream after both blocks, where readHeader reads the node tree.
			file.skip(indexSize);
			file.skip(file.readInt());
			return true;
		}catch(Exception e){e.printStackTrace();}
		return false;
	}
	public final String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("FeatureSet size ").append(this.featureSize).append("\n");
		return buffer.toString();
	}
}
