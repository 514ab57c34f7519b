/*
 * Holds a Vector of Tag markers drawn over the map. It also tracks hoveredMarker, the marker with
 * bubble text whose area covers the viewport centre, painted as a speech bubble. refreshSelection
 * is the shared step after keys, show, press, release and drag. It reprojects every marker from
 * geographic to screen coordinates, drops kind-1 markers that left the viewport and recomputes
 * hoveredMarker. removeMarker and removeMarkerByKey delete a marker only once release brings
 * refCount to zero, while removal by kind and removeExpired delete at once. Every path that
 * deletes the hovered marker also clears hoveredMarker.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *标签层(即叠加层中的每项Tag) 
 */
public final class MarkerLayer extends BaseScreen{
	public Vector markers=new Vector();//所有标签
	public Tag hoveredMarker=null;
	
	public final void paint(Graphics g, boolean isDrawMap) {
		// Nothing is drawn when the map itself is not being drawn.
		if(!isDrawMap){//未在地图上
			return;
		}
		Rect vp=Nav.getViewport().copy();
		int i=0;
		for(;i<markers.size();i++){//绘制标签
			Tag marker=(Tag)markers.elementAt(i);
			if(marker.enabled){
				marker.draw(g);
			}
		}
		//绘制气泡
		if(hoveredMarker!=null){//有气泡
			// The bubble is anchored at the marker's anchor point.
			int ox=hoveredMarker.getAnchorX(),oy=hoveredMarker.anchorY;
			String text=hoveredMarker.bubbleText;
			DialogUtil.paintSpeechBubble(g, vp, ox, oy, text);
		} 
	}
	 
	
	public final void onKey(int keyCode) {
		refreshSelection();
	}
	/**
	 * 更新标签的屏幕坐标，删除视域外的临时标签，并找出位于视域中心的带文本标签
	 */
	public final void refreshSelection(){ 
		int i=0;
		hoveredMarker=null;//重置
		for(;i<markers.size();i++){
			Tag marker=(Tag)markers.elementAt(i);
			//marker的地理坐标
			GeoPoint target=marker.target;
			//地理坐标转换成屏幕坐标
			Point p=Nav.toPoint(target);
			Rect vp=Nav.getViewport();
			if(marker.kind==1){
				if(!vp.contains(p.pixelX,p.pixelY)){//超出视域外
					// Only kind-1 markers are dropped when off screen. i-- makes the loop visit
					// the element that slid into slot i.
					markers.removeElementAt(i);
					i--;
					continue;
				}
			}
			
			marker.setPosition(p.pixelX, p.pixelY);//设置标签屏幕坐标
			//视域中心点落在标签内
			if(marker.bubbleText!=null&&marker.contains(vp.x+vp.width/2,vp.y+vp.height/2)){
				hoveredMarker=marker;
			}
		}
	}
	public final Tag findMarkerAt(int x,int y){//找到此点的poi
		int i=0;
		while(i<markers.size()){
			Tag marker=(Tag)markers.elementAt(i);
			if(marker.contains(x, y)){
				return marker;
			}
			i++;
		}
		return null;
	}

	public final void onShow() {
		this.refreshSelection();
	}

	public final void onPress(int x, int y) {
		int i=0;
		for(;i<markers.size();i++){
			Tag marker=(Tag)markers.elementAt(i);
			if(marker.highlighted){
				// Every highlighted marker is re-targeted to the current map centre before
				// reprojection.
				marker.setTarget(Nav.getCenter());
			}
		}
		refreshSelection();
	}

	public final void onRelease(int x, int y) {
		onPress(x, y);

	}

	public final void onDrag(int x, int y) {
		this.refreshSelection();

	}

	/**
	 * 设置标签标志
	 * @param key 标签的键
	 * @param kind 标签类型
	 * @param flag 标志值
	 */
	public final void setMarkerFlag(int key,int kind,boolean flag){
		Tag marker=findMarker(key,kind);
		if(marker!=null){//已经存在
			marker.animated=flag;
		}
	}
	
	/**
	 * 一般标签
	 * @param key
	 * @param title
	 * @param targetCoord
	 * @param showTitle
	 * @param icon
	 * @return
	 */
	public final Tag addMarker(int key,String title,GeoPoint targetCoord,boolean showTitle,Image icon){
		return addMarkerOfType(key,title,targetCoord,showTitle,icon,0x09);
	}
	public final void addMarkerObject(Tag marker){
		markers.addElement(marker);
		Rect vp=Nav.getViewport();
		if(marker.bubbleText!=null&&marker.contains(vp.x+vp.width/2,vp.y+vp.height/2)){
			hoveredMarker=marker;
		}
	}
	/**
	 * @param key 将文本标签与其它标签区分开来
	 * @param title
	 * @param targetCoord
	 * @param showTitle
	 * @param icon
	 * @param kind
	 * @return
	 */
	public final Tag addMarkerOfType(int key,String title,GeoPoint targetCoord,boolean showTitle,Image icon,int kind){
		// The lookup uses kind 0, the kind every marker created here gets. The kind argument only
		// goes to setType, so a key matches one marker whatever type it was given.
		Tag marker=findMarker(key,0);
		if(marker!=null){//已经存在
			// An existing marker is retained and updated in place, not duplicated. This pairs with
			// the release checks in removeMarker and removeMarkerByKey.
			marker.retain();
			marker.setText(title);
			marker.setTarget(targetCoord);
			marker.setIcon(icon);
			marker.showText=showTitle;
			marker.setType(kind);
		}else{
			marker=new Tag(key);

			marker.kind=0;//文本标签
			marker.setIcon(icon);
			marker.font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

			marker.setType(kind);
			int lh=1;
			if(icon==null){
				lh=5;
			}
			// Label colour depends on the map type.
			if("SATELLITE".equals(Nav.getMapType())){
				marker.setLabel(title,0xFFF0F0,-1,-1,lh);
			}else{
				marker.setLabel(title,0xff0000,-1,-1,lh);
			}
			marker.showText=showTitle;
			marker.setTarget(targetCoord);
			markers.addElement(marker);
		}
		Rect vp=Nav.getViewport();
		if(marker.bubbleText!=null&&marker.contains(vp.x+vp.width/2,vp.y+vp.height/2)){
			hoveredMarker=marker;
		}
		return marker;
	}

	public final Tag findMarker(int key,int kind){
		int i=0;
		while(i<markers.size()){
			Tag marker=(Tag)markers.elementAt(i);
			if(marker.key==key&&marker.kind==kind){//已经存在
				return marker;
			}
			i++;
		}
		return null;
	}
	/**
	 * 删除指定类型的标记
	 * @param type
	 */
	public final void removeMarkersOfType(int type){
		int count=markers.size();
		if(count>0){
			// Walks backwards so removing an element does not shift ones not yet visited.
			for(int i=count-1;i>=0;i--){
				Button tag=(Button)markers.elementAt(i);
				//kind与type相同时才删除
				if(tag.kind==type){
					markers.removeElementAt(i);
					if(tag==hoveredMarker){
						hoveredMarker=null;
					}
				}
			}
		}
	}
	/**
	 * 从地图上删除所有类型为1的标记
	 */
	public final void removeMarkers(){
		removeMarkersOfType(1);
	}
	/**
	 * 删除当前标签
	 * @param tag
	 */
	public final void removeMarker(Tag tag){
		for(int i=0;i<markers.size();){
			Tag getmr=(Tag)markers.elementAt(i);
			
			if(getmr==tag){
				tag.release();
				if(tag.refCount<=0){
					markers.removeElementAt(i);//引用计数为0才真正删除
					if(tag== hoveredMarker){
						hoveredMarker=null;
					}
				}
				break;
			}else{
				i++;
			}
		}
	}
	/**
	 * 删除指定键和类型的标签
	 * @param key
	 * @param kind
	 */
	public final void removeMarkerByKey(int key,int kind){
		for(int i=0;i<markers.size();){
			Tag getmr=(Tag)markers.elementAt(i);
			if(getmr.key==key&&getmr.kind==kind){
				// hoveredMarker is cleared even if the marker stays because its refCount is still
				// above zero.
				if(getmr== hoveredMarker){
					hoveredMarker=null;
				}
				getmr.release();
				if(getmr.refCount<=0){
					markers.removeElementAt(i);
				}
				// Only the first marker matching key and kind is handled.
				break;
			}else{
				i++;
			}
		}
	}
	/**
	 * 判断指定坐标值是否命中了本层元素
	 * @param newx
	 * @param newy
	 * @return
	 */
	public final boolean onTap(int newx,int newy){
		boolean intercepted=false;
		// Checks the last-added marker first, which is drawn last and so lies on top; the first
		// hit stops the search.
		for(int i=markers.size()-1;i>=0;i--){
			Button button=(Button)markers.elementAt(i);
			if(button.isOverCenter(newx, newy)){
				intercepted=true;
				break;
			}
		}
		return intercepted;
	}

	/**
	 * 删除文本标签
	 */
	public final void removeExpired() {
		boolean removed=false;
		for(int i=markers.size()-1;i>=0;i--){
			Tag button=(Tag)markers.elementAt(i);
			if(button.hasClearButton()){
				markers.removeElementAt(i);
				removed=true;
				if(button==this.hoveredMarker){
					hoveredMarker=null;
				}
			}
		}
		// Garbage collection is requested only when at least one marker was removed.
		if(removed){
			AppContext.requestGc();
		}
	}

}
