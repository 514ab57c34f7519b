/*
 * Corrects pixel coordinates with offsets read from a grid of (dx, dy) pairs stored in tile files.
 * applyCorrection maps a point to a grid cell by dividing each coordinate by 1000. It keeps an 11
 * by 11 window of cells in the shared static table, reloads that window through loadTile whenever
 * the point leaves it, and adds a bilinearly interpolated offset. correct inverts that step by
 * iteration.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class CoordinateCorrector
{
    /**
     * Offsets indexed by window row, window column, then 0 for x and 1 for y; one cell larger than
     * rect each way so interpolation can read the neighbour at +1.
     */
    public static short[][][] table=null ;
    public static Rect rect =null;
    /**
     * Set when a tile read throws; until the window moves again no correction is applied.
     */
    private static boolean loadFailed = false;


    /**
     * Number of grid rows held in each tile file, in file order; rows are numbered cumulatively
     * across files, so file 1 starts at row 485.
     */
    public static final short[] counts = {
        485,149,152,142,124,99,84,74,86,32,
        50,51,50,41,29,29,18,31,25,30,
        26,29,20,22,29,38,32,26,32,42,
        30,43,28,28,39,40,53,87,324,960
    };
     /**
      * Copies rows start to start+count-1 of tile file filename into table rows from offset on,
      * keeping only columns left to left+width-1. The file holds a count byte and that many
      * palette pairs, a row count, one run-count byte per row, then every row's runs as 3-byte
      * records of run length and palette index.
      */
     private static void loadTile(int filename,int start,int offset,int count,int left,int width)
     {
         InputStream is = null;
         CacheFile file = null;
         DataInputStream dis = null;
         try{
                is = table.getClass().getResourceAsStream(new StringBuffer().append("/res/a/").append(filename).append(".dat").toString());
                file =null ;
                if(is==null){
                     file = AppController.getFileStore();
                    file.openFor("res/a/"+filename+".dat");
                     is =file.openStream();
                }
                dis =new DataInputStream(is );
                short[][] vtable =  new short[256][2];
                int len = dis.readUnsignedByte();
                // A count byte of 0 stands for a full 256-entry palette.
                if(len == 0) len = 256;
                int end = 0 ;
                for(int i=0;i<len;i ++ ){
                    vtable[i][0]=dis.readShort();
                    vtable[i][1]=dis.readShort();
                }
                int count1 = dis.readShort();
                // The file's row count is replaced by counts so the skipping below agrees with the
                // row numbering applyCorrection uses.
                if(count1 != counts[filename]){
                    count1 = counts[filename];
                }
                int count2 = 0;
                // Run counts of the rows before start are summed so their 3-byte run records can
                // be skipped below.
                for(int i=0;i<start;i++){
                     count2  = count2 + dis.readUnsignedByte();
                }
                int[] aval = new int[count];
                for(int i=0;i<count;i++){
                    aval[i] = dis.readUnsignedByte();
                }
                // Skips the run counts after the wanted rows, then the run data of the rows before
                // start.
                dis.skipBytes(count1 - start - count);
                dis.skipBytes(count2 *3);
                for(int i=0;i<count;i++){
                    int vtotal = 0;
                    int dx = 0;
                    while(dx < aval[i]) {
                        int sn = dis.readUnsignedShort();
                        int c = dis.readUnsignedByte();
                        dx++;
                        int vstart = vtotal;
                        int vend = vtotal + sn;
                        // Clips the run to the window's columns: a run of length 6 from column 3,
                        // with left 5 and width 11, fills table columns 0 to 3.
                        int s = vstart > left?vstart :left;
                        int e = vend > (left+width)?(left+width):vend;
                        int y=0;
                        try{
                            for(y=s;y<e;y++){
                                table[offset+i][y - left][0] = vtable[c][0];
                                table[offset+i][y - left][1] = vtable[c][1];
                            }
                        }catch(Exception ex){
                            new StringBuffer().append("load table[").append(offset+i).append(",").append(y - left).append("] failed :").append(ex.toString()).toString();
                             ex.printStackTrace();
                        }
                        vtotal= vend;
                        // Later runs lie right of the window, so the row stops here and its
                        // remaining records are skipped.
                        if (vtotal > (left+width))
                            break;
                    }
                    // Each unread run record is 3 bytes.
                    dis.skipBytes( (aval[i]-dx)*3);
                }
                dis.close();
                is.close();
                if(file!=null)file.closeFile() ;
        }catch(Exception ex){
            ex.printStackTrace();
            loadFailed = true;
            try{
                if(dis!=null)dis.close();
                else if(is!=null)is.close();
            }catch(Exception e){}
            try{
                if(file!=null)file.closeFile();
            }catch(Exception e){}
        }
    }

    /**
     * Repeatedly shifts a guess by the remaining error until the corrected guess is within 5
     * pixels of p on both axes, for at most 5 rounds, then writes the guess into p. With a
     * constant +20 x offset and p.x 1000, the guess 1000 corrects to 1020, moves to 980, corrects
     * to 1000 and stops.
     */
    public static PixelPoint correct(PixelPoint p)
    {
        PixelPoint orig = new PixelPoint(p.pixelX,p.pixelY);
        PixelPoint dest = new PixelPoint(p.pixelX,p.pixelY);

        for(int i=0;i<5; i++){
            dest.pixelX = orig.pixelX;
            dest.pixelY = orig.pixelY;
            applyCorrection(dest);

            if(Math.abs(dest.pixelX - p.pixelX)<5 && Math.abs(dest.pixelY - p.pixelY)<5)break;

            orig.pixelX+=p.pixelX-dest.pixelX;
            orig.pixelY+=p.pixelY-dest.pixelY;
        }
        p.pixelX = orig.pixelX;
        p.pixelY = orig.pixelY;
        return p;
    }
    public static PixelPoint applyCorrection(PixelPoint p)
    {
        // Each cell spans 1000 pixels: for pixelX 7315250 the cell column is 5 and acum below is
        // 0.25.
        int x = p.pixelX /1000 - 7310;
        int y = p.pixelY /1000 - 1810;
        // The first call allocates a zeroed table and a placeholder window, so a point outside
        // that window triggers the first load.
        if(table == null){
            table = new short[11][11][2];
            for(int i=0;i<11;i++){
                for(int j=0;j<11;j++){
                    table[i][j][0] = 0;
                    table[i][j][1] = 0;
                }
            }
            rect = new Rect(-20,-20,10,10);
        }
        if(!rect.contains(x,y)){
            // Recentres the window on the cell. Rows rect.y to rect.y+height inclusive are
            // gathered file by file: with rect.y 480 and height 10, rows 480 to 484 come from file
            // 0 and rows 485 to 490 from file 1 as its rows 0 to 5.
            rect.setLocation(x - 5,y - 5);
            loadFailed = false;
            int total=0;
            for(int i=0;i< counts.length  ;i ++){
                int pt = total;
                total += counts[i];
                int s = pt < rect.y?rect.y:pt;
                int e = total < (rect.y + rect.height + 1)?total:rect.y + rect.height + 1;
                if(s < e)loadTile(i,s - pt,s - rect.y,e - s,rect.x,rect.width + 1);
                if(total > (rect.y + rect.height))
                    break;
            }
        }
        // A failed load still moves the window, so without loadFailed later points inside it would
        // use partly filled rows.
        if(table != null && !loadFailed && rect.contains(x,y)){
            // The fractions of the cell in x and y weight the cell against its neighbours at +1.
            double acum = (p.pixelX / 1000.0) - (double)(p.pixelX / 1000);
            double bcum = (p.pixelY / 1000.0) - (double)(p.pixelY / 1000);
            int ty = y - rect.y;
            int tx = x - rect.x;
            // 双线性插值
            double poc = ((double)(table[ty][tx][0]) * (1.0 - bcum) + (double)(table[ty + 1][tx][0]) * bcum) * (1.0 - acum) + ((double)(table[ty][tx + 1][0]) * (1.0 - bcum) + (double)(table[ty + 1][tx + 1][0]) * bcum) * acum;
            double poe = ((double)(table[ty][tx][1]) * (1.0 - acum) + (double)(table[ty][tx + 1][1]) * acum) * (1.0 - bcum) + ((double)(table[ty + 1][tx][1]) * (1.0 - acum) + (double)(table[ty + 1][tx + 1][1]) * acum) * bcum;
            // The rounded offsets are added to p itself, which is also returned.
            p.pixelX +=(int)(poc + 0.5);
            p.pixelY +=(int)(poe + 0.5);
        }
        return  p;
    }

}
