/*
 * Draws a scrollable list screen with a title bar, rows of MenuItems and a vertical scrollbar, and
 * moves through it by keys or pointer. selectedIndex and topIndex are shared by every kind of
 * movement. Key moves wrap around and pull topIndex so the selection stays within visibleRows
 * rows. Pointer drags shift the painted rows by dragOffsetY while the pointer moves, then turn the
 * distance into whole rows on release. setBounds, reached through onSizeChanged, derives
 * visibleRows and the title, list and scrollbar areas from the font height. Subclasses supply
 * onSelect, which runs on Enter or on a tap on the row that is already selected.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *列表 
 */
public abstract class ListForm extends  Screen
{
	/**
	 * 列表中所有元素数组
	 */
	public Vector items=null;
	/**
	 * 选择项的索引号
	 */
	public int selectedIndex=-1;
	
	/**
	 * 要显示的首项的索引号
	 */
	public int topIndex=0;
	/**
	 * 可见元素的行数
	 */
	public int visibleRows=5;
	/**
	 * 标题条的高度
	 */
	public int titleHeight=20;
	/**
	 *list中每行的高度 
	 */
	public int rowHeight=0;
	/**
	 * 用于绘制列表项的字体
	 */
	public Font font=AppContext.font;
	/**
	 *滚动条宽度 
	 */
	public int scrollBarWidth=0;
	/**
	 * 标题条所在区域
	 */
	public Rect titleBounds=new Rect(0, 0, 0, 0);
	/**
	 *  列表所在区域
	 */
	public  Rect listBounds =new Rect(0,0,0,0);
	/**
	 * 滚动条的范围
	 */
	public Rect scrollBarBounds=new Rect(0, 0, 0, 0);
	/**
	 * 标题
	 */
	public String title="";
	/**
	 * 是否显示索引号
	 */
	public boolean showIndex=true;

	public int dragOffsetY=0;//拖动时的y偏移
	public int scrollOffsetX=0;//水平滚动时X的偏移
	public int backgroundColor=0xb0b0b0;
	public int thumbColor=0x646464;
	public int pointerDownX=-1;
	public int pointerDownY=-1;
	public boolean dragging=false;
	public ListForm(String title)
	{
		this.title=title;
		items=new Vector();
		// Two pixels above the font height; the highlight fills rowHeight-2 of that row.
		rowHeight=font.getHeight()+2;
	}
	/**
	 * 重新设置标题
	 * @param s
	 */
	public void setTitle(String s) {
		title=s;
		requestRepaint();
	}

	@Override
	public void pause()
	{
		// Recomputes the layout from the current size before pausing.
		onSizeChanged(getWidth(), getHeight());
		super.pause();
	}
	/**
	 * 这是列表的区域范围
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public final void setBounds(int x,int y,int w,int h)
	{
		titleBounds.setBounds(x,y,w,h);		
		scrollBarWidth=15;
		titleHeight=font.getHeight()+2;
		
		listBounds.setBounds(x,y+titleHeight,w-scrollBarWidth,h-titleHeight);
		// Integer division drops a partial row: a 200 px screen with an 18 px font gives
		// titleHeight 20, a list height of 180 and rowHeight 20, so 9 rows.
		visibleRows=listBounds.height/rowHeight;
		// The scrollbar x is taken from w alone, so it sits at the right edge as if x were 0.
		scrollBarBounds.setBounds(w-scrollBarWidth,listBounds.y,scrollBarWidth,listBounds.height);
	}
	
	/**
	 *添加项 
	 */
	public final int appendItem(String text,Object data)
	{
		return insertItemAt(-1,0,text,data,null,null);
	}
	/**
	 *插入项 
	 */
	public final int insertItem(int index,String text,Object data)
	{
		return insertItemAt(index,0,text,data,null,null);
	}
	/**
	 * @param text
	 * @param data
	 * @param icon
	 * @param selIcon
	 * @return
	 */
	public final int appendIconItem(String text,Object data,Image icon,Image selIcon)
	{
		return insertItemAt(-1,0,text,data,icon,selIcon);
	}
	
	public final int insertIconItem(int index,String text,Object data,Image icon,Image selIcon)
	{
		return insertItemAt(index,0,text,data,icon,selIcon);
	}

	public final int insertIconItemAt(int index,int type,String text,Object data,Image icon,Image selIcon)
	{
		return insertItemAt(index,type,text,data,icon,selIcon);
	}

	public final String getText(int index)
	{
		MenuItem entry;
		if((entry=getItem(index))!=null){
			return entry.label;
		}
		return null;
	}
	/**
	 * @param type
	 * @param text
	 * @param data
	 * @return
	 */
	public final int addItem(int type,String text,Object data)
	{
		MenuItem entry=new MenuItem(type, text,data);
		return addItem(entry);
	}
	/**
	 * 添加项
	 * @param entry
	 * @return
	 */
	public final int addItem(MenuItem entry)
	{
		items.addElement(entry);
		// clearItems leaves topIndex and selectedIndex at -1, and the first add afterwards brings
		// both back to 0.
		if(topIndex==-1)
			topIndex=0;
		if(selectedIndex==-1){//选中第一项
			selectedIndex=0;
			resetItem(0);
		}
		requestRepaint();
		return size()-1;
	} 
	/**
	 * 插入项
	 */
	public final int insertEntry(int pos, int type, String text, Object data){
		return insertItemAt(pos,type,text,data,null,null);
	}
	/**
	 * 插入项到指定位置
	 * @param pos 插入位置
	 * @param type 菜单项所在的深度即上下级关系
	 * @param text 菜单项的文本
	 * @param data 附加数据
	 * @param icon 菜单项左图标
	 * @param selIcon 选择时的左图标
	 * @return
	 */
	public final int insertItemAt(int pos, int type, String text, Object data,Image icon,Image selIcon)
	{
		//insert an item to the specified location
		requestRepaint();
		MenuItem entry = new MenuItem(type,text,data);
		entry.selectedIcon=selIcon;
		entry.icon=icon;
		// Any out-of-range pos, including -1, appends instead of inserting.
		if(pos >= 0 && pos < items.size()){
			items.insertElementAt(entry,pos);
			if(selectedIndex==-1){//选中第一项
				selectedIndex=0;
				resetItem(0);
			}
			return pos;
		}else{
			return addItem(entry);
		}
	}

	/**
	 * 设置项的图标
	 * @param index
	 * @param icon
	 * @param selIcon
	 */
	public final void setIcons(int index,Image icon,Image selIcon){
		getItem(index).icon=icon;
		getItem(index).selectedIcon=selIcon;
		requestRepaint();
	}
	/**
	 *设置文本
	 */
	public final void setText(int pos, String text){
		//set the text of the item at pos
		getItem(pos).label = text;
		requestRepaint();
	}
	/**
	 *删除项目
	 */
	public final void removeItem(int index)
	{
		removeItemAt(index);
	}
	/**
	 * 删除项目
	 * @param index index of item to remove
	 */
	public final void removeItemAt(int index)
	{
		if(index < items.size()){
			items.removeElementAt(index);
			// Clamps the selection to the new last row: with 3 rows and row 2 selected, removing
			// row 2 selects row 1. Emptying the list leaves both indexes at -1.
			if(selectedIndex >= items.size()) {
				selectedIndex = items.size()-1;
			}
			if(selectedIndex<topIndex){
				topIndex = selectedIndex;
			}
		}
		requestRepaint();
	}
	/**
	 * 清除列表所有项
	 */
	public final void clearItems()
	{
		items.removeAllElements();
		if(selectedIndex >= items.size()) {
			selectedIndex = items.size()-1;
		}
		if(selectedIndex<topIndex){
			topIndex = selectedIndex;
		}
		requestRepaint();
	}

	/**
	 * 根据索引获取项目的引用
	 * @param index
	 * @return
	 */
	public final MenuItem getItem(int index){
		if(index>=0 && index<items.size()){
			return(MenuItem)items.elementAt(index);
		}
		return null;
	}
	
	/**
	 * 设置选中的项目索引
	 * @param pos 项目的索引，如果它不小于项目个数，则不执行任何操作
	 */
	public final void setSelectedIndex(int pos){
		//set the selected item to the new position
		if(pos<size()){
			selectedIndex = pos;
		}
	}

	/**
	 * 获取选中的项
	 * @return the selected item
	 */
	public final MenuItem getSelectedItem(){
		return getItem(selectedIndex);
	}

	/**
	 * 获取列表中项目的个数
	 * @return 项目的个数
	 */
	public final int getItemCount(){
		//return number of items in list
		return items.size();
	}

	public final int size(){
		return getItemCount();
	}

	/**
	 * 向上移动
	 */
	public final void moveUp()
	{
		//move up one item
		int prevSelect = selectedIndex;
		selectedIndex--;
		if(selectedIndex<0){ 
			// Going up from the first row wraps to the last.
			selectedIndex = items.size()-1;
		}
		if(selectedIndex<topIndex){
			topIndex = selectedIndex;
		}
		if((selectedIndex-topIndex)>=visibleRows){
			// Keeps the selection on screen: wrapping from row 0 to row 19 of 20 with 5 visible
			// rows sets topIndex to 15.
			topIndex = selectedIndex-visibleRows+1;
		}
		if(prevSelect!=selectedIndex){
			// The previous row's state is zeroed. Painting uses state as the first character to
			// draw.
			resetItem(prevSelect);
		}
	}
	/**
	 * 向下移动
	 */
	public final void moveDown(){
		if(items.size()==0){
			return;
		}
		int prevSelect = selectedIndex;
		selectedIndex++;
		if(selectedIndex>(items.size()-1)) {
			// Going down from the last row wraps to the first.
			selectedIndex= 0;
		}
		if(selectedIndex < topIndex) {
			topIndex = selectedIndex;
		}
		if((selectedIndex-topIndex)>=visibleRows){
			topIndex = selectedIndex-visibleRows+1;
		}
		if(prevSelect!=selectedIndex){
			resetItem(prevSelect);
		}
	}
	/**
	 * 重新设置状态信息
	 */
	public final void reset(){
		super.reset();
	}

	public void paintContent(Graphics g)
	{
		if(dragOffsetY== 0){//拖动时内容不颤动
			g.setClip(0, 0, getWidth(),getHeight());
		} else {
			// While dragging, clipping to the list area keeps the shifted rows off the title and
			// the scrollbar.
			g.setClip(listBounds.x, listBounds.y, listBounds.width, listBounds.height);
		}
		int bg = 0xffffff;
		int fg = 0x000000;
		int ebg = 0x00B400;
		int efg = 0xffffff;

		// A skin, when present, replaces the four default colours.
		if(AppContext.skin != null){
			bg = AppContext.skin.background;
			fg = AppContext.skin.text;
			ebg = AppContext.skin.highlight;
			efg = AppContext.skin.highlightText;
		}
		g.setColor(bg);
		g.fillRect(0, 0, getWidth(), getHeight()); 
		//draw title
		g.setColor(176, 176, 176);
		g.fillRect(titleBounds.x, titleBounds.y, titleBounds.width, titleHeight);
		g.setColor(fg);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,font.getSize()));
		g.drawString(title, titleBounds.x+2, titleBounds.y+1,Graphics.TOP | Graphics.LEFT);

		g.setColor(fg);
		g.drawLine(listBounds.x, listBounds.y+listBounds.height,getWidth(),listBounds.y+listBounds.height);
		g.drawLine(listBounds.x, listBounds.y,getWidth(),listBounds.y);
		g.setColor(backgroundColor);
		g.drawRect(listBounds.x, listBounds.y+1,listBounds.width,listBounds.height-2);//外边框

		if(items.size()>0){//draw items
			int count = 0;
			g.setFont(font);

			// count is the absolute item index, and the loop stops after visibleRows rows or at
			// the last item.
			for (int i=0;i<visibleRows && (count = i+topIndex) < items.size();i++)
			{
				MenuItem entry =(MenuItem)items.elementAt(count);
				// dragOffsetY moves every row together while the pointer is held.
				int y=listBounds.y+2+i*rowHeight + dragOffsetY;//拖动时给的偏量
				if(selectedIndex == count){//选中的项，反色显示
					g.setColor(ebg);
					g.fillRect(listBounds.x+2, y,getWidth(),rowHeight-2);
					g.setColor(efg);
					char[] text=showIndex?
							new StringBuffer(String.valueOf(count)).append(".").append(entry.label).toString().toCharArray():
								entry.label.toCharArray();
						// Indents 12 px per type level, so type 2 starts at listBounds.x + 29
						// before horizontal scrolling.
						int x=5+12*entry.type+listBounds.x;
						//水平滚动时，偏移本项
						x+=this.scrollOffsetX;
						Image ico=(entry.selectedIcon!=null)? entry.selectedIcon:entry.icon;//图标
						if(ico!=null){
							// Centres the icon in the row: an 18 px row and a 14 px icon give an
							// offset of 2, drawn at y+1.
							int ox=(rowHeight-ico.getHeight())/2;
							g.drawImage(ico,x, y+ox-1,Graphics.LEFT|Graphics.TOP);
							x+=ico.getWidth()+2;
						}

						// Draws from character entry.state onward, which skips that many leading
						// characters of the label.
						g.drawChars(text, entry.state,text.length-entry.state,x,
								y,Graphics.LEFT|Graphics.TOP);
					g.setFont(font);
				}else{//没有选中的项
					g.setFont(font); 
					g.setColor(fg);
					// With showIndex on, the row reads "3.Name" for item 3.
					String text=showIndex?count+"."+entry.label:entry.label;
					//文本绘制在区域内，并考虑缩进
					int x=5+12*entry.type;
					//水平滚动时，偏移本项
					x+=this.scrollOffsetX;
					//绘制左图标
					Image ico=entry.icon;
					if(ico!=null){
						int oy=(rowHeight-ico.getHeight())/2;
						g.drawImage(ico, x, y+oy-1, Graphics.LEFT|Graphics.TOP);
						x+=ico.getWidth()+2;
					}
					g.drawString(text,x,y,Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		paintScrollBar(g);
	}
	public final void paintScrollBar(Graphics g){
		g.setColor(backgroundColor);
		g.fillRect(scrollBarBounds.x,scrollBarBounds.y,scrollBarBounds.width,scrollBarBounds.height);
		//绘制外边框
		g.setColor(0, 0, 0);
		g.drawRect(scrollBarBounds.x,scrollBarBounds.y,scrollBarBounds.width,scrollBarBounds.height);
		// extent is how many rows lie beyond one screen, and a thumb is drawn only when it is
		// positive.
		int extent = items.size()- visibleRows;
		if (extent>0)
		{
			// The thumb is a square one bar-width tall, moving along height-width-2 pixels. A 180
			// px bar that is 15 wide has a 163 px track, so topIndex 5 of extent 10 puts the thumb
			// 81 px down, plus 2.
			int h = (scrollBarBounds.height-scrollBarBounds.width-2)*topIndex /extent;
			int y = scrollBarBounds.y + h+2;
			g.setColor(thumbColor);
			g.fillRect(scrollBarBounds.x, y,scrollBarBounds.width,scrollBarBounds.width);
		}
	}
	/**
	 * 处理按键事件
	 */
	public void setState(int stCode)
	{

		if(stCode==KeyCodes.upKey)
		{
			moveUp();
		}else if(stCode==KeyCodes.downKey)
		{
			moveDown();
		}else if(stCode==KeyCodes.enterKey)
		{
			onSelect();			
		}else if(stCode== KeyCodes.leftKey){
			// Left and right keys shift the row text by 10 px.
			scrollBy(-10);
		}else if(stCode== KeyCodes.rightKey){
			scrollBy(10);
		}
		requestRepaint();
	}
	/**
	 * 水平滚动列表
	 * @param dx
	 */
	public final void scrollBy(final int dx){
        if (dx != 0) {
            scrollOffsetX += dx;
            // The offset never goes above 0, so text can move left to show long labels but never
            // starts to the right of its indent.
            if (scrollOffsetX > 0) {
            	scrollOffsetX = 0;
            }
        }
	}
	
	public abstract void onSelect();

	/**
	 * 是否处于播放状态。
	 * @return
	 */
	public final boolean isPlaying()
	{
		return  true;
	}

	/**
	 * 按下时记录起始位置
	 * @param x
	 * @param y
	 */
	public final boolean isOverRight(int x, int y) {
		//记录按下的起始位置
		this.pointerDownX=x;
		// Records the press point and marks a drag in progress. Later move and release events
		// measure from this point.
		this.pointerDownY=y;
		this.dragging=true;
		return true;
	}

	/**
	 * 拖动时的处理
	 * @param x
	 * @param y
	 */
	public final boolean isOverLeft(int x, int y) {
		// The larger axis wins. A horizontal move scrolls at once and moves pointerDownX to x, so
		// each event adds only its own change. A vertical move only records an offset for
		// painting.
		if(Math.abs(x-pointerDownX)>Math.abs(y-pointerDownY)){//水平移动
			scrollBy(x-pointerDownX);
			pointerDownX=x;//首尾相接
			
		}else{//上下移动，垂直滚动
			//移动距离：=当前y-原下按点
			this.dragOffsetY =y-pointerDownY;
		}
		requestRepaint();//绘制到当前位置
		return true;
	}

	/**
	 * 鼠标释放时拖动到目标位置，复位y偏移，并改变topIndex
	 * @param x
	 * @param y
	 */
	public final boolean isOverTop(int x, int y) {
		dragging=false;
		if(Math.abs(x-pointerDownX)>Math.abs(y-pointerDownY)){//水平移动
		//不要复位拖动时的距离，再次拖动按下点会复位
		}else{//垂直拖动
			// A positive distance means the pointer moved up, which raises topIndex.
			int yj= pointerDownY-y;//移动距离:=原下按点-当前y
			//将拖动距离换算成行数
			int step=0;//topIndex要变化的量
			if (yj>0){
				// Rounds to the nearest row: 27 px with 18 px rows gives (27+9)/18 = 2.
				step=(yj+rowHeight/2)/rowHeight;
			}else {
				// Java division truncates toward zero, so -8 px gives (-8-9)/18 = 0.
				step=(yj-rowHeight/2)/rowHeight;
			}
			//修改topIndex
			topIndex+=(step);
			if((topIndex+visibleRows)>getItemCount()){//最后一屏不能超范围
				// With fewer items than visibleRows this goes negative, and the next line sets it
				// back to 0.
				topIndex=getItemCount()-visibleRows;
			}
			if(topIndex<0) topIndex=0;
			//修改选中项
			int prevSelect = selectedIndex;
			  // A selection that scrolled out of view moves to the new top row.
			  if (getItemCount()>0&&(selectedIndex<topIndex||selectedIndex>=topIndex+visibleRows))//选中项不在可见范围内
				selectedIndex = topIndex;	 
			if(prevSelect!=selectedIndex){//如果选中状态改变，相应项重绘
				resetItem(prevSelect);
			}
		}
		// Also runs after a horizontal drag, so any vertical offset from that gesture is dropped.
		dragOffsetY =0;//复位Y偏移
		requestRepaint();//绘制处理到当前位置
		return true;
	}
	/**
	 * 点击时选中项目或滚动列表
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean isOverCenter(int x, int y) {
		//拖动时不处理点击
		if(dragging){
			// dragging stays set from the press until the release, so taps in between are ignored.
			return true;
		}
		requestRepaint();
		 //选中当前项目
		int count = 0;
		for (int i=0;i<visibleRows && ((count = i+topIndex) < items.size());i++)
		{
			int scrSize=getWidth()-scrollBarBounds.width;//滚动条左侧的范围
			//确定选中行
			int l = listBounds.y+i*rowHeight;
			int u = l+rowHeight;
			// A hit must fall left of the scrollbar and strictly inside the row. Rows are measured
			// without dragOffsetY.
			if (x<scrSize&& y > l && y < u)
			{
				// The first tap on a row only selects it; a second tap on the same row runs
				// onSelect.
				if (selectedIndex == count)
				{
					onSelect();
				}else{
					//prevSelect保存前一个选中的
					int prevSelect = selectedIndex; 
					//当前项选中
					selectedIndex = count;
				 
					resetItem(prevSelect);
				}
				return true;
			}
		}
		//下面是滚动条区域
		if(scrollBarBounds.contains(x, y)){
			//1.确定点中滚动条轨道的坐标值
			int m=(y-scrollBarBounds.y);//当前点相对于滚动条轨的范围内的y偏移
			int n=scrollBarBounds.height-scrollBarBounds.width-2;//滚动条轨的范围
			//2.确定求topIndex=(m/n)*(items.size()-visibleRows)
			int newIndex=m*(items.size()-visibleRows)/n;
			//3.设置topIndex和选中项
			if(newIndex>=0&&newIndex<=items.size()-visibleRows){
				topIndex=newIndex;
				selectedIndex=topIndex;
				 
			}
			return true;
		} 
		return false;
	}

	public void onSizeChanged(int w, int h) {
		setBounds(0,0,w, h);
	}

	/**
	 * 将当前指定索引项的状态复位
	 * @param pos index of item to reset
	 */
	public final void resetItem(int pos){
		//resets item at pos.  adjusts state to off (0)
		MenuItem entry =(MenuItem)items.elementAt(pos);
		// Puts the row back to drawing its label from the first character.
		entry.state = 0;   
	}
}
