/*
 * Corrects integer coordinates scaled by 100000 using offsets from a gridded table in two
 * resources. transform moves the point into grid units, loads the surrounding 11x11 node block
 * into the shared static grid when the point lies outside it, and adds a bilinearly interpolated
 * offset; inverseTransform undoes it by repeated calls to transform.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class OffsetCorrector  {
    // grid[0]保存当前已载入格网的原点，其余元素为各格点的偏移量
    private static IntPoint[] grid=null;
    
    /**
     * 通过迭代求transform的逆变换
     * @param p 待转换的坐标点，结果写回该点
     * @return 转换后的坐标点
     */
    public static IntPoint inverseTransform(IntPoint p){
       IntPoint out=new IntPoint(p.x,p.y);
       IntPoint forward=new IntPoint(p.x,p.y);
       // Fixed-point search: if transform adds 30 to x, pass one sees forward=p+30 and moves out
       // to p-30, pass two lands within 5 and stops; after 5 passes the last estimate is kept.
       for(int j=0;j<5;j++){
           forward.x=out.x;
           forward.y=out.y;
           transform(forward);
           if(Math.abs(forward.x-p.x)<5&&Math.abs(forward.y-p.y)<5)break;
           out.x+=p.x-forward.x;
           out.y+=p.y-forward.y;
       }
       p.x=out.x;
       p.y=out.y;
       return p;
    }
    
    /**
     * 根据格网偏移数据修正坐标点
     * @param p 待转换的坐标点，结果写回该点
     * @return 转换后的坐标点
     */
    public static IntPoint transform(IntPoint p){
        DoublePoint e=new DoublePoint(p.x/100000.0,p.y/100000.0);
        // re, b and e name one object, so the shifted, scaled and corrected values all end up in
        // re, which is written back to p.
        DoublePoint re=e;
        DoublePoint b=e;
        e.x-=73;
        b.x*=10;
        b.y*=10;
        // Example: p=(11650000,3990000) gives b=(435,399), so the block with origin (430,390),
        // covering 430..439 by 390..399, is needed.
        if(grid==null||(b.x<grid[0].x||b.y<grid[0].y||b.x>=grid[0].x+10||b.y>=grid[0].y+10))
            loadGrid(b);

        if(grid==null||(b.x<grid[0].x||b.y<grid[0].y||b.x>=grid[0].x+10||b.y>=grid[0].y+10)){
            b.x/=10;
            b.y/=10;
        }else{
            int x=(int)Math.floor(b.x-grid[0].x);
            int y=(int)Math.floor(b.y-grid[0].y);
            double pp=b.y-Math.floor(b.y);
            // Node (col,row) is grid[11*row+col+1]; xp0/yp0 blend rows y and y+1 at column x by
            // the fraction of b.y, and xp1/yp1 do the same at column x+1.
            double xp0=pp*grid[11*(y+1)+x+1].x+(1-pp)*grid[11*y+x+1].x;
            double yp0=pp*grid[11*(y+1)+x+1].y+(1-pp)*grid[11*y+x+1].y;

            double xp1=pp*grid[11*(y+1)+x+1+1].x+(1-pp)*grid[11*y+x+1+1].x;
            double yp1=pp*grid[11*(y+1)+x+1+1].y+(1-pp)*grid[11*y+x+1+1].y;

            pp=b.x-Math.floor(b.x);
            double xi=(1-pp)*xp0+pp*xp1;
            double yi=(1-pp)*yp0+pp*yp1;
            b.x=b.x/10+xi/100000.0;
            b.y=b.y/10+yi/100000.0;
        }
        b.x+=73;
        p.x=(int)(re.x*100000.0);
        p.y=(int)(re.y*100000.0);
        return p;
    }
    
    // 读取包含给定点的11x11格点偏移数据
    private static void loadGrid(DoublePoint p){
        if(grid==null){
            grid=new IntPoint[122];
            for(int i=0;i<grid.length;i++)
                grid[i]=new IntPoint(-1000*100,-1000*100);
        }
        
        InputStream in1=null;
        InputStream in2=null;
        try{
            int pos=0;
            //测试位置的格点坐标为Latic除十取底，Longic除十取底的现象
            grid[0].x=((int)p.x/10)*10;
            grid[0].y=((int)p.y/10)*10;
            in1=grid.getClass().getResourceAsStream("/res/pid.dat");
            in2=grid.getClass().getResourceAsStream("/res/pie.dat");
            DataInputStream f1=new DataInputStream(in1);
            DataInputStream f2=new DataInputStream(in2);
            // pid.dat holds one unsigned short per row, the row's first record number in pie.dat,
            // whose 6-byte records are count, dx, dy.
            f1.skip(grid[0].y<<1);
            
            int floor=grid[0].y;
            floor=floor>=0?floor:0;
            int ceiling=grid[0].y+11;
            ceiling=ceiling>620?620:ceiling;
            for(int i=floor;i<ceiling;i++){
                int mpos=f1.readUnsignedShort()*6;
                f2.skip(mpos-pos);
                pos=mpos;
                int sum=1;
                do{
                    int count=f2.readUnsignedShort();
                    short dx=f2.readShort();
                    short dy=f2.readShort();
                    pos+=6;
                    // Runs cover columns from 1 onward; only the overlap of [sum,sum+count) with
                    // the block's 11 columns is written.
                    int l=grid[0].x>sum?grid[0].x:sum;
                    int h=grid[0].x+11<sum+count?grid[0].x+11:sum+count;
                    if(l>h){
                    }else{
                        for(int j=l;j<h;j++){
                            grid[11*(i-grid[0].y)+j-grid[0].x+1].x=dx;
                            grid[11*(i-grid[0].y)+j-grid[0].x+1].y=dy;
                        }
                    }
                    sum+=count;
                }while(sum<grid[0].x+11);
            }
            f1.close();
            f2.close();
            in1.close();
            in2.close();
        }catch(Exception e){
            // A failed load clears grid, so transform then leaves points uncorrected.
            grid=null;
            GameApp.hookResume();
        }finally{
            try{ if(in1!=null)in1.close(); }catch(Exception ex){}
            try{ if(in2!=null)in2.close(); }catch(Exception ex){}
        }
    }
}
