/*
 * Builds a list with one checkable row per entry of PoiData.CATEGORY_NAMES, and each row starts
 * checked when the matching bit of the overlay's activeAnchor is set. The select command flips the
 * chosen row between the two icons. The back command turns the icons back into a bitmask, passes
 * it to the overlay's setAnchor and returns to the canvas. Whether a row is checked is held only
 * by which icon it holds, so states are compared by icon identity with ==.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 *选择可见的标注分类 
 */
public final class AnnotationVisibilityScreen extends ContainerForm {
	public Image checkedIcon,uncheckedIcon;
	public MenuCommand selectCommand=new MenuCommand(" 选中 ");
	public MenuCommand backCommand=new MenuCommand(" 返回 ");
	public AnchorLayer callback;
	public AnnotationVisibilityScreen( AnchorLayer overlay) {
		 super("可见的标注分类",null);
		 this.callback=overlay;
		 this.addCommand(selectCommand);
		 this.addCommand(backCommand);
        try{
			checkedIcon=Image.createImage(this.getClass().getResourceAsStream("/res/checked.png"));
			uncheckedIcon=Image.createImage(this.getClass().getResourceAsStream("/res/unchecked.png"));
        } catch(Exception e){e.printStackTrace();}
			 
			for(int i=0;i<PoiData.CATEGORY_NAMES.length;i++){
				int id=this.addItem(0,PoiData.CATEGORY_NAMES[i], new Integer(1<<i));
				// Row i starts checked when bit i of activeAnchor is set, so activeAnchor 5
				// (binary 101) checks rows 0 and 2.
				if(((callback.activeAnchor>>i)&1)==0){
					setIcons(id, uncheckedIcon, uncheckedIcon);//未选中
				}else{
					setIcons(id, this.checkedIcon, checkedIcon);//已选中
				} 
			}
			this.setMenu(selectCommand);
			this.setBackMenu(backCommand);
			this.menuButton.setEnabled(false);
			this.showIndex=false;
	}

	public final void showMenu(){
		selectCommand.marked=this.getSelectedItem().icon==checkedIcon;
		super.showMenu();
	}
	
	public final void onCommand(Action cmd){
		if(cmd==this.selectCommand){
			MenuItem item=this.getSelectedItem();
			if(item!=null){
				if(item.icon==this.checkedIcon){
					item.icon=uncheckedIcon;//切换为未选中
					item.selectedIcon=uncheckedIcon;
				}else{
					item.icon=this.checkedIcon;//切换为选中
					item.selectedIcon=this.checkedIcon;
				}
				this.requestRepaint();
			}
		}else if(cmd==this.backCommand){
			int anchors=0;
			for(int i=0;i<PoiData.CATEGORY_NAMES.length;i++){
				MenuItem item=this.getItem(i);
				if(item.icon==this.checkedIcon){
					// Rows are read by position, in the order they were added, so checked rows 0
					// and 3 give 1|8 = 9.
					anchors|=(1<<i);
				}
			}
			callback.setAnchor(anchors);
			AppContext.returnToCanvas();
		}
	}
}
