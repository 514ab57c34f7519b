/*
 * Opens a feature file held in a FileStorage and gives access to its parts: a 32-byte header, two
 * ints, a bounding Rect, then length-prefixed blocks that FeatureLayer reads. The constructors
 * read only the bounds; load parses the whole layer into tileData; openSection returns a stream
 * already placed at a chosen block. currentStream holds one open stream, and each openSection
 * closes the stream it gave before, so a caller must finish with one section before asking for the
 * next. validate checks the trailing CRC once and records the result in the header.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FeatureArchive 
{
	private FileStorage source = null;
	public FeatureLayer tileData = null;
	public Rect bounds = null;
	
	/**
	 * The stream opened last by openSection or readBounds; openSection and closeStream close it.
	 */
	private InputStream currentStream = null;

	/**
	 * Closes the storage and drops the bounds, the cached features and the node tree. Setting
	 * cachedFeatures to null also makes a running FeatureLayer.draw leave its loops.
	 */
	public final void release()
	{
		this.bounds = null;
		if(this.source!=null)
		{
			this.source.closeFile();
			this.source = null;
		}
		
		FeatureLayer l;
		if((l=this.tileData)!=null)
		{
			l.bounds = null;
			if(l.cache!=null)
			{
				FeatureCache c;
				if((c=l.cache).cachedFeatures!=null)
				{
					c.cachedFeatures.clear();
				}
				c.cachedFeatures = null;
				c.queue = null;
				l.cache = null;
			}
			if(l.root!=null)
			{
				l.root.release();
				l.root = null;
			}
			this.tileData = null;
		}
	}
	public FeatureArchive(FileStorage buffer2)
	{
		this.source = buffer2;
		this.readBounds();
	}
	public FeatureArchive(String file)
	{
		FileStorage buffer = GameApp.createBuffer();
		buffer.open(file);
		this.source = buffer;
		this.readBounds();
	}
	public final boolean load()
	{
		InputStream _iS = null;
		try
		{
			_iS = this.source.openInput();
			DataInputStream _dS = new DataInputStream(_iS);
			// Skips the 32-byte header and the two ints to reach the layer record, whose leading
			// Rect is the same bytes readBounds reads.
			_dS.read(new byte[32]);
			_dS.readInt();
			_dS.readInt();
			this.tileData = FeatureLayer.readFrom(_dS);
			_dS.close();
			_iS.close();
			return true;
		}catch(Exception e){e.printStackTrace();}
		finally
		{
			if(_iS!=null)try{_iS.close();}catch(IOException e){}
		}
		return false;
	}
	public static boolean validate(FileStorage file)
	{
		// byte 31 of the header marks a file whose checksum was already verified
		try
		{
			int fileLength = 0;
			// A file shorter than 40 bytes cannot hold both the 32-byte header and the 8-byte
			// checksum trailer.
			if((fileLength = file.size())<40)return false;
			InputStream inFile = file.openInput();
			byte[] buff = new byte[32];
			inFile.read(buff);
			inFile.close();
			if(buff[31] == 0x1)return true;
			if(FeatureArchive.verifyChecksum(file))
			{
				// Sets the flag at offset 31 so that later calls return at the header check
				// without recomputing the CRC.
				file.startWriting(31);
				byte[] v = new byte[1];
				v[0] = 0x1;
				file.writeBytes(v,0,1);
				return true;
			}
			else 
			{
				// A file that fails the check is deleted.
				file.delete();file.closeFile();
			}
		}catch(Exception e){e.printStackTrace();}
		return false;
	}
	private static boolean verifyChecksum(FileStorage file)
	{
		try
		{
			int fileLength = 0;
			if((fileLength = file.size())<8)return false;
			InputStream inFile = file.openInput();
			// The last 8 bytes are a trailer: a fixed four-byte marker, then the CRC of every byte
			// before the trailer, highest byte first.
			inFile.skip(fileLength - 8);
			byte[] buff = new byte[8];
			inFile.read(buff, 0, 8);
			inFile.close();
			if((buff[0]&0xff)!=0x43 ||(buff[1]&0xff)!=0x52 ||(buff[2]&0xff)!=0x43||(buff[3]&0xff) != 0x34)
			{
				// no checksum trailer
				return false;
			}
			inFile = file.openInput();
			// The checksum covers the first fileLength - 8 bytes and is read from a fresh stream.
			int intCRC = Crc32.getInstance().checksumStream(inFile,fileLength - 8);
			// Example: a CRC of 0x12345678 must match trailer bytes 0x12, 0x34, 0x56, 0x78.
			if((buff[4]&0xff)!=intCRC >>> 24||(buff[5]&0xff)!=(intCRC >>> 16 &0xff)||(buff[6]&0xff)!=(intCRC >>> 8 &0xff) || (buff[7]&0xff) != (intCRC & 0xff))
			{
				// different CRC
				inFile.close();
				return false;
			}
			inFile.close();
			return true;
			
		}catch(Exception e){e.printStackTrace();}
		return false;
	}
	public final DataInputStream openSection(int version,int featuresOnly_,int indeixesOnly)throws IOException
	{
		// Both flags must be 0 or 1; any other value returns null.
		if((featuresOnly_!=0 && featuresOnly_!=1)||(indeixesOnly!=0 && indeixesOnly!=1))return null;
			
		if(currentStream!=null)
		{
			this.currentStream.close();
		}	
		if(this.source==null)
		{
			return null;
		}
		DataInputStream file = null;
		this.currentStream = this.source.openInput();
		InputStream inStream = this.currentStream;
		inStream = new BufferedReadStream(inStream);
		// header: 32 bytes, two ints, then the 16 byte bounds
		file = new DataInputStream(inStream);
		file.read(new byte[32]);
		file.readInt();
		file.readInt();
		file.skip(16);
		// After the Rect there is an int A, then an int B, B bytes, and then the next length int
		// C. With flags 0,0 the stream stops at B, which FeatureLayer.draw reads as the index
		// size; with 0,1 it stops at C. With featuresOnly_ 1, A bytes are skipped after A before
		// the same choice is made.
		if(featuresOnly_==0)
		{
			// stream after rect
			if(indeixesOnly == 1)
			{
				file.readInt();
				file.skip(file.readInt());
			}
			else if(indeixesOnly == 0)
			{
				file.readInt();
			}
		}
		else if(featuresOnly_==1)
		{
			//stream after indixes
			file.skip(file.readInt());
			if(indeixesOnly == 1)
			{
				file.readInt();
				file.skip(file.readInt());
			}
			else if(indeixesOnly == 0)
			{
				file.readInt();
			}
		}
		return file;	
	}
	public final void closeStream()throws IOException
	{
		if(currentStream!=null)
			currentStream.close();
		// Cleared so that the next openSection has nothing to close.
		currentStream = null;
	}
	private void readBounds()
	{
		try
		{
			this.currentStream = this.source.openInput();
			DataInputStream file = new DataInputStream(this.currentStream);
			file.read(new byte[32]);
			file.readInt();
			file.readInt();
			// The Rect starts at byte 40, after the 32-byte header and the two ints.
			this.bounds = Rect.read(file);
			file.close();
			this.currentStream.close();
		}catch(Exception e){e.printStackTrace();}
	}
}
