/*
 * Shows server-supplied anchors on the map as an overlay, in two kinds. Kind 1 holds general
 * anchors chosen by a bitmask of categories 11 to 19, and kind 2 holds photo points chosen by a
 * single value. setLayerState changes a choice, saves it to PrefsCache and adds or removes that
 * kind's AnchorEntry in anchors; attach restores the saved choices. Changes, presses and onShow
 * mark the layer dirty. Once at least 2000 have passed since the last mark and no reply is
 * pending, onClose sends one getNearAnchors request for the current view. onResult then rebuilds
 * each kind's pin table, adding new pins to the map and removing pins the reply no longer
 * contains.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// 加载锚点层, 对应锚点设置中选中的
// 加载图文兴趣点
public class AnchorLayer extends AbstractMapItem implements WaypointListener, ItemSource, Skin, ResponseListener {
    /**
     * The setters look an entry up before adding one, so they keep at most one entry for each kind
     * (1 general, 2 photo). The order here is the order of kinds in the request string that
     * onClose builds.
     */
    private Vector anchors = new Vector();

    // 最后更新开始时间
    private long lastUpdate = 0;
    // 是否可以发送新的请求
    private boolean needsRefresh = true;
    // 是否需要重新请求
    private boolean dirty = false;
    // 是否已注册到地图
    private boolean loaded = false;
    
    // 各项锚点子项选中状态
    private int activeAnchor = 0;
    
    // 兴趣点
    private int photoAnchor = 0;

    public AnchorLayer() {
    }

    /**
     * Ids here match those taken by setLayerState and getLayerState; any other id, including 4 to 9,
     * yields the default name.
     */
    public final String getLayerName(int categoryId) {
        // Ids 2 and 15 return the same label, as do ids 3 and 14.
        switch (categoryId) {
            case 0:
                return "图趣";
            case 1:
                return "风景";
            case 2:
                return "交易";
            case 3:
                return "交友";
            case 10:
                return "标注";
            case 11:
                return "地名";
            case 12:
                return "户外";
            case 13:
                return "活动";
            case 14:
                return "交友";
            case 15:
                return "交易";
            case 16:
                return "运动";
            case 17:
                return "娱乐";
            case 18:
                return "餐饮";
            case 19:
                return "其他";
            default:  
                    return "未知";     
        }
    }

    /**
     * 设置某个过滤参数
     * @param category 可选值: 0-3 或 10-19 [兴趣点锚点的id或通用锚点的id]
     * @param showing 1 表示显示
     */
    public final void setLayerState(int category, int showing) {
        // Only some calls act. Id 0 acts only with showing 0 and clears the photo choice. Ids 1 to
        // 3 act only with showing 1 and make that id the photo choice. Id 10 clears every general
        // bit whatever showing is. Ids 11 to 19 with showing 1 add one bit each. A showing of 0
        // for ids 1 to 3 or 11 to 19 changes nothing, so single bits are dropped only by clearing
        // them all through id 10.
        switch (category) {
        case 0:
        	if(showing==0)
            setPhotoAnchor(showing);
        	break;
        case 1:
        	if(showing==1)
            setPhotoAnchor(1);
        	break;
        case 2:
        	if(showing==1)
            setPhotoAnchor(2);
        	break;
        case 3:
        	if(showing==1)
            setPhotoAnchor(3);
        	break;
            case 10:
                setActiveAnchor(0);
                break;
            case 11:
            if(showing==1)
            	setActiveAnchor(activeAnchor | 1);
            	break;
            case 12:
            if(showing==1)
            	setActiveAnchor(activeAnchor | 2);
            	break;
            case 13:
            if(showing==1)
            	setActiveAnchor(activeAnchor | 4);	
            	break;
            case 14:
            if(showing==1)
            	setActiveAnchor(activeAnchor | 8);
            	break;
            case 15:
            if(showing==1)
            	setActiveAnchor(activeAnchor | 0x10);
            	break;
            case 16:
            if(showing==1)
            	setActiveAnchor(activeAnchor | 0x20);
            	break;
            case 17:
            if(showing==1)
            	setActiveAnchor(activeAnchor | 0x40);
	            break;
            case 18:
            if(showing==1)
            	setActiveAnchor(activeAnchor | 0x80);
	            break;
            case 19:
            if(showing==1)
            	setActiveAnchor(activeAnchor | 0x100);
            	break;
        }
    }
    
    /**
     * 获取某个过滤参数的值
     * @param category 可选值: 0-3 或 10-19 [兴趣点锚点/子项的id或通用锚点的id]
     * @return 此子项显示则返回1, 隐藏则返回0
     */
    public final int getLayerState(int category) {
        // Mirrors setLayerState: 0 and 10 report whether any item of their group is shown, the others
        // test their own value or bit. Unknown ids return 0.
        int showing = 0;
        switch (category) {
        case 0:
            if (photoAnchor != 0) {
                showing = 1;
            }
            break;
        case 1:
            if (photoAnchor == 1) {
                showing = 1;
            }
            break;
        case 2:
            if (photoAnchor == 2) {
                showing = 1;
            }
            break;
            
        case 3:
            if (photoAnchor == 3) {
                showing = 1;
            }
            break;
            
        case 10:
            if (activeAnchor != 0) {
                showing = 1;
            }
            break;
            
        case 11:
            if ((activeAnchor & 1) == 1) {
                showing = 1;
            }
            break;
        case 12:
        	if ((activeAnchor & 2) > 0) {
	         showing = 1;
	        }
	        break;
        case 13:
        	if ((activeAnchor & 4) > 0) {
	         showing = 1;
	        }
	        break;
        case 14:
        	if ((activeAnchor & 8) > 0) {
	         showing = 1;
	        }
	        break;
        case 15:
        	if ((activeAnchor & 0x10) > 0) {
	         showing = 1;
	        }
	        break;
        case 16:
        	if ((activeAnchor & 0x20) > 0) {
	         showing = 1;
	        }
	        break;
        case 17:
        	if ((activeAnchor & 0x40) > 0) {
		         showing = 1;
		    }
		    break;
        case 18:
        	if ((activeAnchor & 0x80) > 0) {
		         showing = 1;
		    }
		    break;
        case 19:
        	if ((activeAnchor & 0x100) > 0) {
		         showing = 1;
		    }
		    break;			
        }
        return showing;
    }

    /**
     * Returns the pin table, keyed by Integer id, of the first entry of this kind. Returns null
     * when the kind has no entry, for example after removeAnchor.
     */
    private Hashtable getAnchorCache(int anchorKind) {
        // 在缓存中查找
        for (int i = 0; i < anchors.size(); i++) {
            AnchorEntry vAnchorTemp;
            if ((vAnchorTemp = (AnchorEntry) anchors.elementAt(i)).type == anchorKind) {
                return vAnchorTemp.items;
            }
        }
        return null;
    }

    /**
     * Replaces the pin table of the matching entry; when no entry of the kind exists, the new
     * table is not stored anywhere.
     */
    private void setAnchorCache(int anchorKind, Hashtable anchorCache) {
        // 保存到缓存
        for (int i = 0; i < anchors.size(); i++) {
            AnchorEntry vAnchorTemp;
            if ((vAnchorTemp = (AnchorEntry) anchors.elementAt(i)).type == anchorKind) {
                vAnchorTemp.items = anchorCache;
                return;
            }
        }
    }

    public final MenuNode getView() {
        return null;
    }

    // 新设置后立刻重绘
    private void setActiveAnchor(int i) {
        // activeAnchor is a bitmask in which category 11 + n sets bit n, so 11 is 0x1 and 19 is
        // 0x100. For example, showing 12 and then 14 gives 0x2 | 0x8 = 10. The mask is saved
        // before anything else, so attach restores it next time even when it is 0.
        activeAnchor = i;
        PrefsCache.putIfChanged("ACTIVE_ANCHOR", String.valueOf(activeAnchor));

        // A mask of 0 drops the kind-1 entry and takes all of its pins off the map; any other mask
        // keeps one entry whose value carries the mask.
        if (activeAnchor == 0) {
            removeAnchor(1);
        } else {
            AnchorEntry vAnchorEntry;
            // 在现有锚点中查找
            if ((vAnchorEntry = findAnchor(1)) == null) {
                vAnchorEntry = new AnchorEntry(this, 1,
                        String.valueOf(activeAnchor));
                anchors.addElement(vAnchorEntry);
            }

            // This also rewrites an entry found above, so the next request string carries the new
            // mask, for example "1,10".
            vAnchorEntry.value = String.valueOf(activeAnchor);
            requestRefresh();
        }

        // Runs in both branches, so every change restarts the 2000 wait. It leads to a new
        // request, or to none when anchors is empty, since onClose skips an empty list.
        markDirty();
    }

    public final void setPhotoAnchor(int i) {
        // photoAnchor holds one photo category, or 0 for none; a new choice replaces the old one.
        // Any nonzero value is stored and sent as the entry value as it is, following the same
        // steps as setActiveAnchor for kind 2.
        photoAnchor = i;
        PrefsCache.putIfChanged("PHOTO_ANCHOR", String.valueOf(photoAnchor));

        if (photoAnchor == 0) {
            removeAnchor(2);
        } else {
            AnchorEntry vAnchorEntry;
            // 在现有锚点中查找
            if ((vAnchorEntry = findAnchor(2)) == null) {
                vAnchorEntry = new AnchorEntry(this, 2,
                        String.valueOf(photoAnchor));
                anchors.addElement(vAnchorEntry);
            }

            vAnchorEntry.value = String.valueOf(photoAnchor);
            requestRefresh();
        }

        markDirty();
    }

    /**
     * Takes every cached pin of the kind off the map, empties its table and removes the entry.
     * Only the first matching entry is handled, and a kind with no entry is left as it is.
     */
    private void removeAnchor(int anchorKind) {
        for (int i = 0; i < anchors.size(); i++) {
            AnchorEntry vAnchorEntry = (AnchorEntry) anchors.elementAt(i);
            if (anchorKind == vAnchorEntry.type) {
                Hashtable vItems = vAnchorEntry.items;
                for (Enumeration e = vItems.elements(); e.hasMoreElements();) {
                    MapPin mi = (MapPin) e.nextElement();
                    parent.removeMark(mi);
                }
                vItems.clear();
                anchors.removeElementAt(i);
                return;
            }
        }
    }

    private AnchorEntry findAnchor(int anchorKind) {
        for (int i = 0; i < anchors.size(); i++) {
            AnchorEntry vAnchorEntry = (AnchorEntry) anchors.elementAt(i);
            if (anchorKind == vAnchorEntry.type) {
                return vAnchorEntry;
            }
        }
        return null;
    }

    public final boolean attach(SkinManager controller, MenuNode page) {
        // Restores both saved choices, defaulting to 0. Each nonzero value gets a fresh entry with
        // an empty pin table. requestRefresh then registers the overlay and sets dirty, so the
        // first request can go out.
        activeAnchor = PrefsCache.getIntOrDefault("ACTIVE_ANCHOR", 0);
        if (activeAnchor != 0) {
            anchors.addElement(new AnchorEntry(this, 1, String
                    .valueOf(activeAnchor)));
        }

        photoAnchor = PrefsCache.getIntOrDefault("PHOTO_ANCHOR", 0);
        if (photoAnchor != 0) {
            anchors.addElement(new AnchorEntry(this, 2, String
                    .valueOf(photoAnchor)));
        }

        if (anchors.size() > 0) {
            requestRefresh();
        }
        return true;
    }

    // 只注册一次到地图
    private void requestRefresh() {
        // The loaded flag makes the overlay register only once. Nothing here resets loaded, so
        // removing every anchor leaves the overlay registered. lastUpdate is left untouched, so
        // the first wait is measured from whatever it holds, which is 0 if nothing was marked
        // before.
        if (loaded) {
            return;
        }
        GameApp.getSkinModel().addOverlay(this);
        dirty = true;
        loaded = true;
    }

    public final void onPress(int x, int y) {
        // Ignored until the overlay is registered; after that, each call restarts the 2000 wait.
        if (loaded) {
            markDirty();
        }
    }

    private void markDirty() {
        // lastUpdate starts the wait that onClose checks. For example, marked at time 10000,
        // onClose returns at 11500 and may send from 12000 on. Repeated changes keep pushing the
        // request back.
        lastUpdate = GameApp.startMillis;
        dirty = true;
    }

    public final void onShow() {
        markDirty();
    }

    public final boolean isReady() {
        return true;
    }

    public final void handle(MessageInfo msg) {
    }

    /**
     * Each id that is in past but not in curr has its pin removed from the map and from past; ids
     * in both keep their pins. onResult then stores curr in place of past.
     */
    private void removeStaleAnchors(Hashtable past, Hashtable curr) {
        // 移除过期的点
        for (Enumeration keys = past.keys(); keys.hasMoreElements();) {
            Integer key = (Integer) keys.nextElement();
            // 判断是否过期
            if (!curr.containsKey(key)) {
                MapPin mi = (MapPin) past.get(key);
                parent.removeMark(mi);
                past.remove(key);
            }
        }
    }

    public final void onResult(Request pPRequest) {
        // needsRefresh is set before any early return, so a failed or unsent request still lets
        // onClose send the next one.
        needsRefresh = true;

        // An unsent request changes no pins and does not trigger a redraw.
        if (!pPRequest.sent) {
            return;
        }

        JsonItem vJsonAnchorResult;
        vJsonAnchorResult = pPRequest.getParsedResponse();

        JsonItem vJsonItemError = vJsonAnchorResult.getItemByKey("error");

        // A reply with an error key only triggers a redraw; the cached pins stay as they were.
        if (null != vJsonItemError) {
            GameApp.restartDisplay();
            return;
        }

        JsonItem vJsonItemResult = vJsonAnchorResult.getItemByKey("result");

        // 读取服务器端的锚点数据
        for (int a = 0; a < vJsonItemResult.size(); a++) {
            JsonItem vJsonItemAnchor = vJsonItemResult.getItemAt(a);

            // Each result item is handled in its own try, so an exception in one item is printed
            // and the remaining items still load.
            try {

                // 区分catalog, 目录:1,兴趣点:2
                int nCatalog = vJsonItemAnchor.getItemByKey("catalog").getInt();
                if (1 == nCatalog) {
                    // 读取服务器端的数据
                    JsonItem vJsonItemData = vJsonItemAnchor.getItemByKey("data");
                    Hashtable vItemsTemp = new Hashtable();
                    // Ids from this reply collect in vItemsTemp, while vItemsCache still holds the
                    // previous reply's pins until the stale ones are removed below.
                    Hashtable vItemsCache = getAnchorCache(1);

                    // 循环锚点
                    for (int b = 0; b < vJsonItemData.size(); b++) {
                        String vInfo = vJsonItemData.getStringAt(b);
                        AnchorRecord vAnchorRecord = AnchorRecord.fromRecord(-1, vInfo);
                        Integer serialNumber = new Integer(vAnchorRecord.serverId);

                        // A cached id keeps its pin. The pin is put back on the map only when the
                        // map holds no kind-3 mark with that id.
                        if (vItemsCache.containsKey(serialNumber)) {
                            // 如果该点不在地图上, 则加入缓存中的
                            if ((parent.getMarkAt(serialNumber.intValue(), 3)) == null) {
                                parent.addMark((CircleMarker) vItemsCache.get(serialNumber));
                            }
                        } else { // 新点
                            CircleMarker vAnchorMapPin;
                            // If an id is not cached here but the map already has a kind-3 mark
                            // for it, that mark is counted up with increment and then cached. The
                            // layer may later remove it as stale.
                            if ((vAnchorMapPin = (CircleMarker) parent.getMarkAt(serialNumber.intValue(), 3)) != null) {
                                // 如果该点已存在则叠加
                                vAnchorMapPin.increment();
                            } else {
                                // Icon choice by category: one category gets anchor_2.png, four
                                // others share active_anchor.png, and every other category keeps
                                // the dot.
                                Image vIcon = GameApp.getImage("/res/dot.png");
                                if (vAnchorRecord.category.equals("促销")) {
                                    vIcon = GameApp.getImage("/res/anchor_2.png");
                                } else if (vAnchorRecord.category.equals("活动")
                                        || vAnchorRecord.category.equals("租售")
                                        || vAnchorRecord.category.equals("交友")
                                        || vAnchorRecord.category.equals("新闻")) {
                                    vIcon = GameApp.getImage("/res/active_anchor.png");
                                }

                                vAnchorMapPin = new CircleMarker(
                                        serialNumber,
                                        vAnchorRecord.name,
                                        vAnchorRecord.position,
                                        vIcon,
                                        vAnchorRecord);
                                parent.addMark(vAnchorMapPin);

                                // Pins with a picture icon get a label of name and intro joined by
                                // a carriage return; dot pins become filled circles of radius 6.
                                // The comparison is by reference against a fresh getImage call, so
                                // a pin counts as a dot only when getImage returns the same Image
                                // object for the same path.
                                if (vIcon != GameApp.getImage("/res/dot.png")) {
                                    vAnchorMapPin.setLabel(vAnchorRecord.name + "\r"
                                            + vAnchorRecord.intro);
                                } else {
                                    vAnchorMapPin.setRadius(6);
                                    vAnchorMapPin.setFilled(true);
                                }
                            }

                            vItemsCache.put(serialNumber, vAnchorMapPin);
                        }
                        
                        // Example: with cache {5, 7} and reply {7, 9}, a pin for 9 is created,
                        // vItemsTemp becomes {7, 9}, and removeStaleAnchors below takes 5 off the
                        // map.
                        vItemsTemp.put(serialNumber, vItemsCache.get(serialNumber));
                    }

                    // 将过期的点移除
                    removeStaleAnchors(vItemsCache, vItemsTemp);

                    // 保存到缓存
                    setAnchorCache(1, vItemsTemp);
                } // 兴趣点
                else if (2 == nCatalog) {
                    // 读取服务器端的数据
                    JsonItem vJsonItemData = vJsonItemAnchor.getItemByKey("data");
                    Hashtable vItemsTemp = new Hashtable();
                    Hashtable vItemsCache = getAnchorCache(2);

                    // 循环兴趣点
                    for (int b = vJsonItemData.size()-1; b >= 0; b--) {
                        // Photo items are walked from last to first, so the last item in the reply
                        // is added to the map first.
                        JsonItem vInfo = vJsonItemData.getItemAt(b);

                        Integer key = new Integer(vInfo.getIntByKey("id"));

                        // 如果有图才加入
                        if (vInfo.getStringByKey("pic") != null
                                && !vInfo.getStringByKey("pic").equals("")) {
                            // Only items with a non-empty pic reach here. A cached id is re-added
                            // only when the map has no kind-8 mark with it.
                            if (vItemsCache.containsKey(key)) {
                                // 如果该点不在地图上, 则加入缓存中的
                                if ((parent.getMarkAt(key.intValue(), 8)) == null) {
                                    parent.addMark((PhotoPin) vItemsCache.get(key));
                                }
                            } else {
                                //已存在则叠加
                                PhotoPin vAnchorMapPin;
                            	// As with kind 1, a kind-8 mark already on the map with this id is
                            	// counted up and then cached under it.
                            	if ((vAnchorMapPin=(PhotoPin)(parent.getMarkAt(key.intValue(), 8))) != null) {
                                    vAnchorMapPin.increment();

                            	}
                            	else
                            	{
                                vAnchorMapPin = new PhotoPin(
                                        key,
                                        vInfo.getStringByKey("title"),
                                        new Waypoint(vInfo.getIntByKey("longitude"),
                                                vInfo.getIntByKey("latitude"),
                                                parent.getCoordType()));
                             // 设置文本和图像
                                vAnchorMapPin.setInfo(vInfo.getIntByKey("uid"), vInfo
                                        .getStringByKey("upd_time"), vInfo
                                        .getStringByKey("cre_time"), vInfo
                                        .getStringByKey("content"), vInfo
                                        .getStringByKey("tel"), vInfo
                                        .getStringByKey("pic"), vInfo
                                        .getIntByKey("credit"), vInfo
                                        .getIntByKey("classid"));
								parent.addMark(vAnchorMapPin);
                            	}

                            	vItemsCache.put(key, vAnchorMapPin);
                            }
                        } else {
                            // Items without a picture get no key, so they are left out of
                            // vItemsTemp. Any pin cached under their id is treated as stale and
                            // removed.
                            key = null;
                        }
                        if (key != null) {
                            vItemsTemp.put(key, vItemsCache.get(key));
                        }
                    }

                    // 将过期的点移除
                    removeStaleAnchors(vItemsCache, vItemsTemp);

                    // 保存到缓存
                    setAnchorCache(2, vItemsTemp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 重绘
        GameApp.restartDisplay();
    }

    /**
     * Sends at most one request per call, and only when every gate below passes. A failed gate
     * leaves dirty set, so a later call tries again.
     */
    public final void onClose() {
        if (!dirty) {
            return;
        }

        long currTime = GameApp.startMillis;
        // Waits until 2000 have passed since the last markDirty or send. It also waits while
        // needsRefresh is false, meaning a reply is still pending.
        if ((currTime - lastUpdate) < 2000 || !needsRefresh) {
            return;
        }

        if (anchors.size() == 0) {
            return;
        }

        // No request is sent while the map is being dragged or scrolled, when the network is
        // unavailable, or when a page other than the main screen is current.
        if (GameApp.getMapView().isDragging() || GameApp.getMapView().isScrolling() || !GameApp.isNetworkAvailable()
                || GameApp.mainScreen != GameApp.getCurrentPage()) {
            return;
        }

        IntRect area = parent.getViewBounds();
        IntRect vRect = parent.getViewport();
        // dirty and lastUpdate are reset only once the request is certain to go, so the earlier
        // returns keep it pending.
        dirty = false;
        lastUpdate = currTime;

        String vAnchorType = "";

        // Joins the kinds with |, each written as its type, a comma and its value. With mask 10
        // and photo choice 2, in that order, this gives "1,10|2,2".
        for (int i = 0; i < anchors.size(); i++) {
            AnchorEntry vAnchorEntry = (AnchorEntry) anchors.elementAt(i);
            if (!"".equals(vAnchorType)) {
                vAnchorType += "|";
            }
            vAnchorType += vAnchorEntry.type;

            if (null != vAnchorEntry.value) {
                vAnchorType += "," + vAnchorEntry.value;
            }
        } // for

        // The view bounds (left, top, width, height) and the viewport's width and height are sent
        // with the kinds string; the reply comes back through onResult.
        ServerApi.getNearAnchors(0, 
                area.left, area.top, 
                area.width, area.height, 
                vRect.width, vRect.height, vAnchorType,
                this);

        // Blocks further sends until onResult sets needsRefresh again.
        needsRefresh = false;
    }
}
