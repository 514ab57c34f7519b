/*
 * Shows live GPS readings in a titled screen with two views, chosen by the data and star-map
 * buttons. The data view is text lines for time, longitude, latitude, altitude, speed, course,
 * count and error. The star-map view is a sky chart of twelve satellite slots with signal bars
 * below it. The buttons set viewMode and paintContent draws whichever view it names. reset hands
 * gpsData or satellites to the notice object for the current view and then asks for a repaint. The
 * back button restores the data view, stops an active notice and returns to the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GpsScreen extends TitleBarScreen 
{
	//视图模式：0数据模式  1卫星模式
	public int viewMode;
	//按钮
	public final TreeNode backItem;
	public final TreeNode satelliteButton;
	public final TreeNode dataButton;
	//GPS当前状态
	public GpsFix gpsData;
	//卫星颜色
	public int[] satelliteColors;
	//卫星信息
	public ViewState[] satellites;
	
	public GpsScreen() 
	{
		super("GPS信息", null);
		//0数据模式
		viewMode = 0;
		//GPS信息
		gpsData = new GpsFix();
		
		backItem = new TreeNode("返回");
		satelliteButton = new TreeNode("星图");
		dataButton = new TreeNode("数据");
		// Both arrays hold twelve entries indexed by satellite slot, and paintContent reads each
		// color by the same index as its satellite; the eleven hues set below step around the
		// color wheel and the last slot is black.
		satelliteColors = new int[12];
		satellites = new ViewState[12];
		
		//添加按钮
		addItem(dataButton);
		// Starts marked because viewMode starts at 0; onCommand keeps one of the two view buttons
		// marked.
		dataButton.marked = true;
		addItem(satelliteButton);
		addItem(backItem);
		
		//实例化
		for(int i = 0; i < 12; i++) { satellites[i] = new ViewState(); }
		
		//显示GPS状态
		if (AppController.getNotice().isActive())
			AppController.getNotice().setActive(true);
		
		//卫星颜色
		satelliteColors[0] = toRgb(200, 72, 72);
		satelliteColors[1] = toRgb(200, 136, 72);
		satelliteColors[2] = toRgb(200, 200, 72);
		satelliteColors[3] = toRgb(136, 200, 72);
		satelliteColors[4] = toRgb(72, 200, 72);
		satelliteColors[5] = toRgb(72, 200, 136);
		satelliteColors[6] = toRgb(72, 200, 200);
		satelliteColors[7] = toRgb(72, 136, 200);
		satelliteColors[8] = toRgb(136, 72, 200);
		satelliteColors[9] = toRgb(200, 72, 200);
		satelliteColors[10] = toRgb(200, 72, 136);
		satelliteColors[11] = toRgb(0, 0, 0);
	}
	
	//计算颜色值
	private static int toRgb(int r, int g, int b) { return (r << 16) + (g << 8) + b; }
	
	public final void onCommand(Marker command) 
	{
		if (backItem == command)
		{
			viewMode = 0;
			
			if (AppController.getNotice().isActive())
				AppController.getNotice().setActive(false);
			
			onBack();
			AppController.returnToCanvas();
		}
		
		// A null command reaches this point only after the back check, so it is dropped here
		// instead of being passed to the superclass.
		if(command == null) return;
		
		if (satelliteButton == command) 
		{
			satelliteButton.marked = true;
			dataButton.marked = false;
			viewMode = 1;
		} 
		else if (dataButton == command) 
		{
			satelliteButton.marked = false;
			dataButton.marked = true;
			viewMode = 0;
		} 
		else 
		{
			// Anything other than the two view buttons goes to the title-bar screen's own
			// handling.
			super.onCommand(command);
		}
	}

	public final void paintContent(Graphics g) 
	{
		super.paintContent(g);
		
		//数据模式
		if (viewMode == 0) 
		{
			//黑色画笔
			g.setColor(0);
			Font font = Font.getDefaultFont();
			g.setFont(font);
			int lineHeight = font.getHeight();
			// Text lines start just inside the content area and each one moves down by one font
			// height.
			int y = area.pixelY + 1;
			
			//处理时间
			int hour = gpsData.time >> 16;
			int minute = gpsData.time >> 8 & 0xff;
			int second = gpsData.time & 0xff;
			StringBuffer sb = new StringBuffer("时间：");
			// Values below 10 get a leading zero, so 5 prints as 05.
			sb.append(hour > 9 ? String.valueOf(hour) : "0"+hour).append(":");
			sb.append(minute > 9 ? String.valueOf(minute) : "0"+minute).append(":");
			sb.append(second > 9 ? String.valueOf(second) : "0"+second).append(" ");
			
			g.drawString(sb.toString(), 5, y, Graphics.TOP|Graphics.LEFT);
			y += lineHeight;
			
			//显示GPS内容
			g.drawString("经度：" + CommonUtils.formatDecimal(gpsData.longitude, 5) + " 度", 5, y, Graphics.TOP|Graphics.LEFT);
			y += lineHeight;
			g.drawString("纬度：" + CommonUtils.formatDecimal(gpsData.latitude, 5) + " 度", 5, y, Graphics.TOP|Graphics.LEFT);
			y += lineHeight;
			g.drawString("高度：" + gpsData.altitude + " m", 5, y, Graphics.TOP|Graphics.LEFT);
			y += lineHeight;
			g.drawString("时速：" + CommonUtils.formatDecimal(gpsData.speed, 1) + " km", 5, y, Graphics.TOP|Graphics.LEFT);
			y += lineHeight;
			g.drawString("方向：" + CommonUtils.formatDecimal(gpsData.course, 1) + " 度", 5, y, Graphics.TOP|Graphics.LEFT);
			y += lineHeight;
			g.drawString("星数：" + gpsData.reserved + " 个", 5, y, Graphics.TOP|Graphics.LEFT);
			y += lineHeight;
			g.drawString("误差：" + CommonUtils.formatDecimal(gpsData.accuracy, 1), 5, y, Graphics.TOP|Graphics.LEFT);
		} 
		else 
		{
			g.setColor(0);
			// Thirty pixels are kept off the height and the chart uses the shorter side; on
			// 240x320 that gives width 240 and height 290, so the centre is (120,145) and the
			// radius is 120, then 110 after the margin below.
			int areaHeight = ((Displayable) this).getHeight() - 30;
			int areaWidth = ((Displayable) this).getWidth();
			int side = areaHeight <= areaWidth ? areaHeight : areaWidth;
			int radius = side / 2;
			int eastToWest = areaWidth / 2;
			int northToSouth = areaHeight / 2;

			//卫星图边界
			radius -= 10;
			
			//设置字体
			g.setColor(0);
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(font);
			int height = font.getHeight();
			
			//同心圆
			g.drawArc(eastToWest - radius, northToSouth - radius, 2 * radius, 2 * radius, 0, 360);
			// The inner ring has half the outer radius, so it marks the halfway distance used for
			// satellite positions.
			g.drawArc(eastToWest - radius / 2, northToSouth - radius / 2, radius, radius, 0, 360);
			
			//N
			int x = font.charWidth('N') + 4;
			g.setColor(0xffffff);
			g.fillRect(eastToWest - x / 2, northToSouth - radius - height / 2, x, height);
			g.setColor(0x0);
			g.drawChar('N', eastToWest, northToSouth - radius - height / 2, Graphics.TOP | Graphics.HCENTER);
			
			//E
			g.setColor(0xffffff);
			g.fillRect((eastToWest + radius) - x / 2, northToSouth - height / 2, x, height);
			g.setColor(0x0);
			g.drawChar('E', eastToWest + radius, northToSouth - height / 2, Graphics.TOP | Graphics.HCENTER);
			
			//S
			g.setColor(0xffffff);
			g.fillRect(eastToWest - x / 2, (northToSouth + radius) - height / 2, x, height);
			g.setColor(0x0);
			g.drawChar('S', eastToWest, (northToSouth + radius) - height / 2, Graphics.TOP | Graphics.HCENTER);
			
			//W
			g.setColor(0xffffff);
			g.fillRect((eastToWest - radius) - x / 2, northToSouth - height / 2, x, height);
			g.setColor(0x0);
			g.drawChar('W', eastToWest - radius, northToSouth - height / 2, Graphics.TOP | Graphics.HCENTER);
			
			//信号强度条区域
			int barLeft = eastToWest - radius;
			// The signal box is 30 pixels tall, spans the chart's diameter and has its bottom 35
			// pixels below the outer circle; the line drawn across it marks half height.
			int barBottom = northToSouth + radius + 35;
			
			//画12颗卫星
			int barWidth = (radius * 2) / 12;
			g.drawRect(barLeft, barBottom - 30, radius * 2, 30);
			g.drawLine(barLeft, barBottom - 15, barLeft + radius * 2, barBottom - 15);
			for(int index = 0; index < 12; index++) {
				// Slots not flagged dirty draw nothing, neither icon nor bar.
				if (!satellites[index].dirty)
					continue;
				
				// scrollX is scaled so 0 lands at the centre, 45 on the inner ring and 90 on the
				// outer one. scrollY is in degrees clockwise from the top, so 90 puts the icon
				// straight right, on the E side.
				int distance = (radius * satellites[index].scrollX) / 90;
				double angle = Math.PI * satellites[index].scrollY / 180D;
				int offsetX = (int)(distance * Math.sin(angle));
				int offsetY = -(int)(distance * Math.cos(angle));
				// pageId 50 fills the whole 30-pixel bar and 25 reaches the half line, 15 pixels
				// high.
				int barHeight = (30 * satellites[index].pageId) / 50;
				
				//卫星图标大小
				int iconSize = radius / 10;
				// Slots with loaded set are drawn filled in their own color; the others are drawn
				// as black outlines.
				if (satellites[index].loaded) 
				{
					//可见
					g.setColor(satelliteColors[index]);
					g.fillRect(barLeft + barWidth * index, barBottom - barHeight, barWidth - 1, barHeight);
					g.fillArc((eastToWest + offsetX) - iconSize, (northToSouth + offsetY) - iconSize, 2 * iconSize, 2 * iconSize, 0, 360);
				} 
				else
				{
					//不可见
					g.setColor(0);
					g.drawRect(barLeft + barWidth * index, barBottom - barHeight, barWidth - 1, barHeight);
					g.drawArc((eastToWest + offsetX) - iconSize, (northToSouth + offsetY) - iconSize, 2 * iconSize, 2 * iconSize, 0, 360);
					g.setColor(0xffffff);
					// The white fill is inset by one pixel inside the black outline, which blanks
					// the half line and anything else behind a hollow bar or icon.
					g.fillRect(barLeft + barWidth * index + 1, (barBottom - barHeight) + 1, barWidth - 1 - 2, barHeight - 2);
					g.fillArc((eastToWest + offsetX) - iconSize + 1, (northToSouth + offsetY) - iconSize + 1, 2 * iconSize - 2, 2 * iconSize - 2, 0, 360);
				}
			}
		}
	}
	
	//刷新GPS数据
	public final void reset() 
	{
		// Nothing happens unless the notice is active; the object passed to it follows the view
		// that is showing.
		if (AppController.getNotice().isActive()) 
		{
			if (viewMode == 0) 
			{
			//GPS当前状态
			AppController.getNotice().setGpsFix(gpsData);
			}
			else 
			{
			//卫星信息
			AppController.getNotice().setSatellites(satellites);
			}
			
			requestRepaint();
		}
	}
}
