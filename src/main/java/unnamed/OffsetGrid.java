package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class OffsetGrid implements ActionListener{
	public String providerName="";
	public byte provider=0;// data provide. 2:GOOGLE ; 3: SOGOU; 4:MAPABC
	public int cacheKey=-1;
	public int version=0;
	public short[][][] offsets=null;
	public Rect bounds=new Rect(0,0,0,0);
	
	public boolean loading=false;// is loading offset data
	public boolean ready=false;//whether data is ready.
	public OffsetGrid(int datumX,int datumY,byte prov){
		bounds.setBounds((datumX/0x13880)*0x13880,(datumY/0x13880)*0x13880,0x13880,0x13880);
		cacheKey=computeKey(datumX,datumY,prov);
		provider=prov;
		switch(prov)
		{
		case 2:
			providerName="GOOGLE";
			break;
		case 4:
			providerName="MAPABC";
			break;
		case 3:
			providerName="SOGOU";
			break;
		}
	}
	public static int computeKey(int datumX,int datumY,byte prov){
		return (((datumX/0x13880)<<18)|((datumY/0x13880)<<4))+prov;
	}
	public final boolean isReady(){
		if(!ready) return false;
		if(offsets==null) return true;
		return true;
	}
	public final boolean load(int latiX,int latiY,byte prov,boolean networkfirst,boolean needRequest){
		if(loading) return false;
		ready=false;
		byte[] data=null;
		if(networkfirst)
		{
			String id=providerName.toUpperCase()+"/"+cacheKey+".off";
			CacheFile out=ImageCacheUtil.newCache();
			if(out.fileExists(id))
			{
				out.openFor(id);
				data=new byte[out.getSize()];
				out.read(data,0,data.length);
			}
			out.closeFile();
		}
		if(data==null) {
			if(!AppController.hasNetwork())
			{
				ready=true;
				return false;
			}
			fetchFromNetwork(version,needRequest);
		}
		else {
			parseBytes(data);
			fetchFromNetwork(version,false);
		}
		return true;
	}
	public final void reload(boolean networkfirst){
		System.out.println("do reload 2 "+loading);
		load(bounds.x,bounds.y,provider,networkfirst,true);
	}
	private void fetchFromNetwork(int version,boolean needRequest){
		if(loading) return;
		loading=true;
		String url=QueryBuilder.getOffsetBlockUrl(cacheKey,version);
		HttpRequest g_netMapCache=new HttpRequest(cacheKey,url,this);
		AppController.submitRequestWithFlag(g_netMapCache,needRequest);
	}
	//parse data.
	private void parseBytes(byte[] data){
		ByteArrayInputStream bis=new ByteArrayInputStream(data);
		DataInputStream dos=new DataInputStream(bis);
		parseStream(dos);
	}
	public final void onResponse(HttpRequest req){
		loading=false;
		if(req.success)
		{
			
			Vector pnts=CommonUtils.parseByteArrayList(req.data);
			int status=Integer.parseInt(new String((byte[])pnts.elementAt(0)));
			if(status>=0)
			{
				byte[] filedata=(byte[])pnts.elementAt(1);
				String id=providerName.toUpperCase()+"/"+req.timestamp+".off";
				CacheFile out=ImageCacheUtil.newCache();
				out.openFor(id);
				out.truncateTo(0);
				out.write(filedata,0,filedata.length);
				out.closeFile();
				if(req.timestamp==cacheKey)
					parseBytes(filedata);
			}
		}
		ready=true;
	}
	public final Point offsetAt(Point pt){
		Point c=new Point(pt.pixelX,pt.pixelY);
		applyOffset(c);
		c.pixelX-=pt.pixelX;c.pixelY-=pt.pixelY;
		return c;
	}
	//applies the offset to the given point in place.
	public final Point applyOffset(Point pt)
	{
		if(offsets==null) return pt;
		double dpx=(pt.pixelX-bounds.x)/2500.0,dpy=(pt.pixelY-bounds.y)/2500.0;
		int px=(int)dpx,py=(int)dpy;
		dpx=dpx-px;dpy=dpy-py;
		//Bilinear interpolation
		double offsetx=((1-dpy)*offsets[py][px][0]+dpy*offsets[py+1][px][0])*(1-dpx)+
		              ((1-dpy)*offsets[py][px+1][0]+dpy*offsets[py+1][px+1][0])*dpx;
		double offsety=((1-dpx)*offsets[py][px][1]+dpx*offsets[py][px+1][1])*(1-dpy)+
		              ((1-dpx)*offsets[py+1][px][1]+dpx*offsets[py+1][px+1][1])*dpy;
		pt.pixelX+=(int)(offsetx+0.5);pt.pixelY+=(int)(offsety+0.5);
		
		return pt;
	}
	
	// read offset data.
	private void parseStream(DataInputStream inp){
		try{
			version=inp.readUnsignedShort();
			inp.readInt();
			int east=inp.readUnsignedByte();
			inp.readInt();
			int north=inp.readUnsignedByte();
			inp.readUnsignedShort();
			int coding=inp.readUnsignedByte();
			if(offsets==null)
				offsets=new short[north+1][east+1][2];
			switch(coding)
			{
			case 0://raw.
				readAbsoluteGrid(inp,east+1,north+1);
				ready=true;
				break;
			case 1://RLE
				readDeltaGrid(inp,east+1,north+1);
				ready=true;
				break;
			}
		}catch(Exception ee)
		{
			ee.printStackTrace();
		}
	}
	private void readDeltaGrid(DataInputStream inp,int dx,int dy){
		try{
			offsets[0][0][0]=inp.readShort();
			offsets[0][0][1]=inp.readShort();
			short[][] deltas=new short[dx*dy-1][2];
			decodeRle(inp,deltas);
			int idx=0;

			for(int s=1;s<dy;s++)
			{
				offsets[s][0][0]=(short)(offsets[s-1][0][0]+deltas[idx][0]);
				offsets[s][0][1]=(short)(offsets[s-1][0][1]+deltas[idx][1]);
				idx++;
			}
			// odd rows are stored in reverse order
			for(int r=0;r<dy;r++)
			{
				if(r%2==0){//0,2,4...
					for(int s=1;s<dx;s++)
					{
						offsets[r][s][0]=(short)(offsets[r][s-1][0]+deltas[idx][0]);
						offsets[r][s][1]=(short)(offsets[r][s-1][1]+deltas[idx][1]);
						idx++;
					}
				}
				else
				{
					int scanIdx=idx+(dx-1);
					for(int s=1;s<dx;s++)
					{
						scanIdx--;
						offsets[r][s][0]=(short)(offsets[r][s-1][0]+deltas[scanIdx][0]);
						offsets[r][s][1]=(short)(offsets[r][s-1][1]+deltas[scanIdx][1]);
					}
					idx=scanIdx+(dx-1);
				}
			}
		}catch(Exception Ex)
		{
			Ex.printStackTrace();
		}
	}
	private void readAbsoluteGrid(DataInputStream inp,int dx,int dy){
		try{
		for(int i=0;i<dy;i++)
			for(int j=0;j<dx;j++)
			{
				offsets[i][j][0]=inp.readShort();
				offsets[i][j][1]=inp.readShort();
			}
		}catch(Exception Ex)
		{
			Ex.printStackTrace();
		}
	}
	private final static void decodeRle(DataInputStream inp,short[][]offsets){
		try{
			int pos=0;
			int bodyCount=inp.readInt();
			int bodyDatumPos=inp.available()-bodyCount;
			
			while(inp.available()>bodyDatumPos)
			{
				int one=inp.readUnsignedByte();
				if(one<128)
				{
					int count=one&127;
					byte ox=inp.readByte(),oy=inp.readByte();
					for(int i=0;i<count;i++)
					{
						offsets[pos][0]=ox;offsets[pos][1]=oy;
						pos++;
					}
				}
				else if((one&64)!=0)//11
				{
					int one2=inp.readUnsignedByte();
					int one3=inp.readUnsignedByte();
					int len=(one&63)<<9|(one2<<1)|(one3>>7);
					int angle=((one3&0x7F)<<8)|inp.readUnsignedByte();
					if((len&16384)!=0) len|=0xffff8000;
					if((angle&16384)!=0) angle|=0xffff8000;
					offsets[pos][0]=(short)len;
					offsets[pos][1]=(short)angle;
					pos++;
				}
				else//10
				{
					int one2=inp.readUnsignedByte();
					int len=(one&63)<<1|(one2>>7);
					int angle=one2&0x7F;
					if(len>63) len|=0xffffff80;
					if(angle>63) angle|=0xffffff80;
					offsets[pos][0]=(short)len;
					offsets[pos][1]=(short)angle;
					pos++;
				}
			}
			if(pos!=(32*34))
				new StringBuffer("CoordOffsetTool _RLEDecode Decode Error need pos="+(32*34)+" but =").append(pos).toString();
		}catch(Exception Ex)
		{
			Ex.printStackTrace();
		}
	}
}
