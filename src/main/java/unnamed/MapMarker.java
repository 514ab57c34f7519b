/*
 * Places a labelled map icon at a geographic point, turning the point into screen pixels through
 * the zoom bar. It can add a clear button to an action menu, and choosing that button removes the
 * marker from the zoom bar and refreshes the canvas. refCount starts at 1 and only retain and
 * release change it.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class MapMarker extends IconButton 
{
	//标记ID
	public static int idCounter = 0;
	public TransformPoint target;
	public boolean highlighted;
	public int refCount;
	public String bubbleText;
	
	public TreeNode clearButton;
	
	public MapMarker(int id) 
	{
		super(id);
		target = null;
		highlighted = false;
		refCount = 1;
		bubbleText = null;
		clearButton = null;
	}
	
	public MapMarker(int markerId, int id, TransformPoint point, String label, boolean showLabel, Object data) 
	{
		super(id);
		target = null;
		highlighted = false;
		refCount = 1;
		bubbleText = null;
		clearButton = null;
		idMarker = markerId;
		//加图标
		setIcon(AppController.loadImage("red_circle.png"));
		//设置字体
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		//对齐标记
		setAnchor(5);
		//加标记名
		setLabel(label, 0xff0000, -1, -1, 1);
		showText = showLabel;
		tag = data;
		setTarget(point);
	}
	
	public final void retain() { refCount++; }
	
	public final void release() { refCount--; }
	
	public void onCommand(Marker command) 
	{
		if (command == clearButton) 
		{
			AppController.getZoomBar().removeMarker(this);
			AppController.refreshCanvas();
		}
	}
	
	/**
	 * The action holder is created with priority 1 only when the button is first shown. Hiding the
	 * button drops the holder once its root has no children left.
	 */
	public final void setClearButtonVisible(boolean visible) 
	{
		if (visible) 
		{
			if (action == null) 
			{
				action = new Behavior();
				action.priority = 1;
			}
			
			if (clearButton == null) 
			{
				clearButton = new TreeNode(" 清除 ");
				clearButton.owner = this;
				action.root.addChild(clearButton);
			}
		} 
		else if (clearButton != null) 
		{
			if (action != null)
				action.root.removeChild(clearButton);
			clearButton = null;
			if (action.root.getChildCount() == 0)
				action = null;
		}
	}
	
	public final boolean hasClearButton() { return clearButton != null; }
	
	public final void setTarget(TransformPoint point) 
	{
		if (point == target || !point.sameAs(target)) 
		{
			target = point;
			// The new point is turned into pixels by the zoom bar and the icon is laid out at that
			// position.
			PixelPoint pixel = AppController.getZoomBar().toPixel(point);
			super.layout(pixel.pixelX, pixel.pixelY);
		}
	}
}
