/*
 * Computes standard CRC-32 checksums with the reflected polynomial 0xEDB88320, using a 256-entry
 * table built once per instance; getInstance shares one lazily created instance.
 */
package unnamed;

public final class Crc32
{
	public long[] table;

	public static Crc32 getInstance(){
		if(instance==null)
			instance=new Crc32();
		return instance;
	}

	public Crc32()
	{
		buildTable();
	}

	public static Crc32 instance=null;

	private void buildTable()
	{
		table=new long[256];
		for (int n=0;n<256;++n)
		{
			long crc=n;
			for (int i=0;i<8;++i)
			{
				if ((crc&1)==1)
					crc=(crc>>1)^0xEDB88320L;
				else
					crc>>=1;
			}
			table[n]=crc;
		}
	}

	public final int checksum(byte[] data,int offset,int len)
	{
		long crc=0xFFFFFFFFL;
		int n=offset,ln=n+len;
		for(;n<ln;++n)
			crc=(crc>>8)^table[(int)((crc^data[n])&0xFFL)];
		return (int)(crc^0xFFFFFFFFL);
	}
}
