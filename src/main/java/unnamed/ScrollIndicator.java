/*
 * Draws a scroll bar whose thumb length and offset are proportional to the visible window and the
 * scroll position within the whole content. Callers set the bounds and the range, then call paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 *滚动条 
 */
public final  class ScrollIndicator {
	 
	  
    public Rect bounds=new Rect(0, 0, 0, 0);
    public int position = 0;
    public int visibleSize = 1;
    public int totalSize = 1;
   
	public int horizontal=0;
	public int trackColor=0xb0b0b0;
	public int thumbColor=0x646464;

	public final void setRange(int position,int visibleSize,int totalSize){
		this.position=position;
		this.visibleSize=visibleSize;
		this.totalSize=totalSize;
	}
	public final void setBounds(int x, int y, int width, int height) {
		bounds.setBounds(x,y,width,height);
	}

	public final void paint(Graphics g) {
		// When all content fits, nothing is drawn, not even the track.
		if(totalSize<=visibleSize){
			return;
		}
		g.setColor(trackColor);
		g.fillRect(bounds.x,bounds.y,bounds.width,bounds.height); 
		//绘制外边框
		g.setColor(0, 0, 0);
		g.drawRect(bounds.x,bounds.y,bounds.width,bounds.height);
		// Zero means a vertical bar; any other value draws a horizontal one.
		if(horizontal ==0){
			// For example, with a 100px track, visibleSize 10, totalSize 50 and position 25, the
			// thumb is 20px tall and starts 50px down.
			int height=bounds.height*visibleSize/totalSize;//拇块高度=可见区域/当前全长
			int y=bounds.y+bounds.height*position/totalSize;//拇块位置=(拇块已滚过的)/当前全长 如0~10中显示1~2，拇块应在1/10位置
			g.setColor(thumbColor);
			g.fillRect(bounds.x, y, bounds.width, height);
		}else {
			int width=bounds.width*visibleSize/totalSize;
			int x=bounds.x+bounds.width*position/totalSize;
			g.setColor(thumbColor);
			g.fillRect(x, bounds.y, width,bounds.height);
		}
	}
}
