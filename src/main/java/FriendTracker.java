/*
 * Follows subscribed users on the map and uploads this device's GPS position, with one request
 * outstanding at a time. subscribe and unsubscribe maintain a table from serial number to
 * ItemHolder, whose target is that user's UserPin. setLayout picks the highlighted holder, which
 * the map follows. tick uses two BackoffTimers and the distance moved to decide whether to query
 * subscribed positions, with an upload when moved, or only to upload, and it clears needsSend
 * until onResult runs. onResult moves, creates and restyles pins from the query reply and adjusts
 * the timers from an extra value in the reply.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class FriendTracker implements WaypointListener, LayoutSkin, Ticker, 
ResponseListener {
    /**
     * Maps an Integer serial number to its ItemHolder; the holder's target is the UserPin shown
     * for that user, or null until one exists.
     */
    private Hashtable subscriptions;
    /**
     * True when no request is outstanding: tick clears it after sending, and onResult sets it
     * again.
     */
    private boolean needsSend = true;
    //有订阅时, 查询订阅位置的时间间隔
    private BackoffTimer nearbyThrottle = new BackoffTimer(5000, 60000);
    //位置变化时, 上传坐标的时间间隔
    private BackoffTimer movementThrottle = new BackoffTimer(5000, 60000);
    /**
     * Last uploaded position in degrees times 100000. tick measures movement from here, and it
     * changes only when a position is sent.
     */
    private int lastLat = 0;
    private int lastLng = 0;
    private ItemHolder selected;
    /**
     * Read from the GUE setting, default 1. When it is off, tick never reads or sends the GPS
     * position but still queries subscriptions.
     */
    private boolean enabled;

    public FriendTracker() {
        subscriptions = new Hashtable();
        selected = null;
        enabled = true;

        enabled = GameApp.getIntSetting("GUE", 1) == 1;
    }

    public final boolean isLayoutReady() {
        return selected != null;
    }

    /**
     * Moves the highlight from the old pin to the new one. Passing null clears the selection and,
     * while the skin model is following, recentres on the point from
     * getNetwork().getFont().getPhoto().
     */
    public final void setLayout(ItemHolder vSubscription) {
        if (selected != null && selected.target != null) {
            selected.target.setSelected(false);
        }

        selected = vSubscription;
        if (vSubscription != null && vSubscription.target != null) {
            vSubscription.target.setSelected(true);
        }
        if (vSubscription == null && GameApp.getSkinModel().isFollowing()) {

            Waypoint ptTemp = GameApp.getNetwork().getFont()
                    .getPhoto();
            GameApp.getSkinModel().centerOn(ptTemp);
        }
    }

    public final ItemHolder getLayout(int vSerialNum) {
        return (ItemHolder) subscriptions.get(new Integer(vSerialNum));
    }

    /**
     * For a known serial, returns the existing holder without resetting anything.
     */
    public final ItemHolder subscribe(int vSerialNum, String somebody) {
        if (getLayout(vSerialNum) != null) {
            return getLayout(vSerialNum);
        }

        ItemHolder vItemHolder = new ItemHolder(vSerialNum, somebody);
        subscriptions.put(new Integer(vSerialNum), vItemHolder);

        //新用户群组中已存在则更新, 否则加入群组
        UserPin vPNode;
        // A kind-2 mark already on the map with this serial is counted up and reused. Otherwise a
        // new pin is placed at the map centre until a reported position arrives.
        if ((vPNode = (UserPin)(GameApp.getSkinModel().getMarkAt(vSerialNum, 2))) != null) {
            vPNode.increment();
        } else {
            vPNode = new UserPin(vSerialNum, vItemHolder.label, GameApp.getSkinModel().getCenterPoint());
            GameApp.getSkinModel().addMark(vPNode);
        }

        // The pin starts offline; onResult later sets its online state from the reported age.
        vPNode.setOnline(false);
        vPNode.setVisible(true);
        vItemHolder.target = vPNode;

        setLayout(vItemHolder);
        nearbyThrottle.reset();
        movementThrottle.reset();

        return vItemHolder;
    }

    /**
     * aKey must name a current subscription, since the looked-up holder is used without a null
     * check. Its pin is hidden and removed from the map. A selected holder is only deselected,
     * without the recentring that setLayout(null) does.
     */
    public final void unsubscribe(int aKey) {
        ItemHolder vItemHolder;
        vItemHolder = getLayout(aKey);

        //如果群组中存在则删除
        if (vItemHolder.target != null) {
            vItemHolder.target.setVisible(false);
            GameApp.getSkinModel().removeMark(vItemHolder.target);
        }
        if (selected == vItemHolder) {
            selected = null;
        }
        subscriptions.remove(new Integer(aKey));
    }

    public final MenuNode getView() {
        return null;
    }

    public final boolean attach(SkinManager controller, MenuNode page) {
        // Registers with GameApp as updatable and registers this skin for both subscribe commands;
        // handle ignores the commands.
        GameApp.registerUpdatable(this);
        controller.registerSkin(this, "SUBSCRIBE_GPS_CMD");
        controller.registerSkin(this, "CANCEL_SUBSCRIBE_GPS_CMD");

        return true;
    }

    public final boolean isReady() {
        GameApp.registerUpdatableLater(this);
        return true;
    }

    public final void handle(MessageInfo msg) {
    }

    // Respond for 
    // requestMultiCoords    request.id == 0
    // setCoordinate         request.id == 1
    public final void onResult(Request pPRequest) {
        // Set for every reply, including unsent ones, so tick may send again.
        needsSend = true;
        if (pPRequest.id == 0) {
            if (!pPRequest.sent) {
                return;
            }

            JsonItem theKey;
            theKey = pPRequest.getParsedResponse();
            boolean isMovedRange = false;
            // Index 0 is the record count n. A count of 0 skips the loop but still backs off the
            // query timer below.
            int versionNumber = theKey.getIntAt(0);

            if (versionNumber > 0) {
                // 循环新的点,并更新群组中已有的点
                for (int a = 0; a < versionNumber; a++) {
                    int longitude;
                    int latitude;
                    int age;
                    int xiangliang;
                    int zhengbei;

                    // The reply is a count n, then n records of 7 ints (serial, longitude,
                    // latitude, age, an unused value, xiangliang, heading), then an optional extra
                    // value. With n of 2 the records fill indexes 1 to 14 and the extra sits at
                    // 15.
                    int vSerialNum = theKey.getIntAt(1 + a * 7);
                    longitude = theKey.getIntAt(1 + a * 7 + 1);
                    latitude = theKey.getIntAt(1 + a * 7 + 2);
                    age = theKey.getIntAt(1 + a * 7 + 3);
                    // The fifth field of each record is read and discarded.
                    theKey.getIntAt(1 + a * 7 + 4);
                    xiangliang = theKey.getIntAt(1 + a * 7 + 5);
                    // The stored value is 90 minus the reported heading, for example 30 gives 60
                    // and 120 gives -30.
                    zhengbei = 90 - theKey.getIntAt(1 + a * 7 + 6);

                    // Records for serials that are not subscribed are ignored.
                    if (subscriptions.containsKey(new Integer(vSerialNum))) {
                        ItemHolder vItemHolder;
                        vItemHolder = (ItemHolder) subscriptions.get(new Integer(vSerialNum));
                        UserPin vPNode;

                        // A holder without a pin gets one, either reused from the map or created
                        // online at the reported point; both cases count as movement.
                        if ((vPNode = vItemHolder.target) == null) {
                        	// 将要显示的点已存在则更新, 否则新建
                            if ((vPNode = (UserPin)(GameApp.getSkinModel().getMarkAt(vSerialNum, 2))) != null) {
                                vPNode.increment();
                            } else {
                                vPNode = new UserPin(vSerialNum, vItemHolder.label, new Waypoint(
                                        longitude, latitude, GameApp.getSkinModel().getCoordType()));
                                vPNode.setOnline(true);
                                GameApp.getSkinModel().addMark(vPNode);
                            }

                            vPNode.setVisible(true);
                            vItemHolder.target = vPNode;
                            isMovedRange = true;
                        } else {
                            //判断位置是否与旧的一样, 旧的是已显示的点, 新的是刚接收到的点
                            IntPoint ptTemp;
                            // An existing pin moves only when the reported point differs from its
                            // current one, which also counts as movement.
                            ptTemp = vPNode.getPhoto();
                            if (ptTemp.x != longitude || ptTemp.y != latitude) {
                                isMovedRange = true;
                                vPNode.setPosition(new Waypoint(longitude, 
                                        latitude, GameApp.getSkinModel().getCoordType()));
                            }
                        }

                        // 更新用户其他信息
                        vPNode.setOnline(age < 120);
                        // age below 120 marks the pin active; setMotion receives 15 - age, e.g. age
                        // of 10 gives 5.
                        vPNode.startMove(xiangliang, zhengbei, 15 - age);

                        // The selected user's pin is reselected, and the map centres on it unless
                        // the map is being scrolled or dragged.
                        if (vItemHolder == selected) {
                        	//更新
                            selected.target.setSelected(true);
                            if (!GameApp.getMapView().isScrolling() && !GameApp.getMapView().isDragging()) {
                                GameApp.getSkinModel().centerOn(new Waypoint(longitude, 
                                		latitude, GameApp.getSkinModel().getCoordType()));
                            }
                        }

                        // Redraws once for each subscribed record in the reply.
                        GameApp.restartDisplay();
                    } // 在群组中
                }
            } // 返回的点数

            // 根据是否有新的用户进入和是否有用户的信息更新来进行刷新时间的处理
            if (isMovedRange) {
                // Any pin that appears or moves resets the query timer; a reply in which nothing
                // moved backs it off.
                nearbyThrottle.reset();
            } else {
                nearbyThrottle.backoff();
            }

            // 处理返回的附加值
            if (theKey.size() > versionNumber * 7 + 1) {
                int extra;
                // The extra value follows the last record at index 7n + 1 and is read only when
                // the reply holds more values than that, for example more than 22 when n is 3.
                extra = theKey.getIntAt(versionNumber * 7 + 1);
            	// 小于60则重置间隔
                if (extra < 60) {
                    movementThrottle.reset();
                } else {
                	// 否则使用最长间隔
                    movementThrottle.interval = 60000;
                }
            }
        } // 0, requestMultiCoords
        else if (pPRequest.id == 1) {
            if (!pPRequest.sent) {
                return;
            }

            JsonItem theKey;
            theKey = pPRequest.getParsedResponse();
            // Upload reply: a status at index 0, then the same kind of extra value at index 1. Any
            // status other than 0 leaves the timer unchanged.
            int status = theKey.getIntAt(0);
            if (status == 0) {
                int extra;
                extra = theKey.getIntAt(1);
                // 小于60则重置间隔
                if (extra < 60) {
                    movementThrottle.reset();
                } else {
                	// 否则使用最长间隔
                    movementThrottle.interval = 60000;
                }
            }
        } // setCoordinate, 上传位置
    }

    public final void tick() {
        // Nothing is sent while a reply is pending.
        if (!needsSend) {
            return;
        }

        Surface vUpdateController = null;
        FriendTracker aRequester = this;

        // The position is read only when tracking is enabled and getNetwork() reports isEmpty and
        // isVisible; wrapItem fills the GpsFix.
        boolean needLocationUpdate = enabled
                && (vUpdateController = GameApp.getNetwork()).isEmpty()
                && vUpdateController.isVisible();

        boolean hasLocationChanged = false;
        if (needLocationUpdate) {
            GpsFix vGpsInfo = new GpsFix();
            vUpdateController.wrapItem(vGpsInfo);
            if (vGpsInfo.valid) {
                // Degrees are scaled by 100000 and truncated, for example 39.908725 becomes
                // 3990872.
                int vLong = (int) (vGpsInfo.longitude * 100000);
                // Movement counts when the changes in latitude and longitude since the last upload
                // add up to more than 10 units, for example 6 and 5 give 11.
                int vLati = (int) (vGpsInfo.latitude * 100000);

                //检查当前坐标是否变化了
                hasLocationChanged = (Math.abs(vLati - aRequester.lastLat) 
                        + Math.abs(vLong - aRequester.lastLng) > 10);
            }
        }

        //有订阅的用户
        boolean hasNewSubscription = subscriptions.size() > 0;


        //如果没有坐标变化并且没有订阅
        //或者gps的查询请求和更新请求的时间还没到
        if (!(hasLocationChanged && movementThrottle.checkDue()) 
                && !(hasNewSubscription && nearbyThrottle.checkDue())) {
        	//返回
            return;
        }
        //重新设置时间
        movementThrottle.lastTime = GameApp.startMillis;
        // Reaching here means either a moved position with the upload timer due, or subscriptions
        // with the query timer due. Both timers restart together, whichever one was due.
        nearbyThrottle.lastTime = GameApp.startMillis;
        //有订阅则优先查询订阅的用户
        if (hasNewSubscription) {
        	//将订阅的编号组成字符串
            String vNameList = null;

            // The list holds holder indexes joined by commas in Hashtable order, for example
            // "12,40".
            if (aRequester.subscriptions.size() > 0) {
                for (Enumeration e = aRequester.subscriptions.elements(); e
                        .hasMoreElements();) {
                    ItemHolder vItemHolder = (ItemHolder) e.nextElement();
                    if (vNameList == null) {
                        vNameList = vItemHolder.index + "";
                    } else {
                        vNameList = vNameList
                                + "," + vItemHolder.index;
                    }
                }

                //需要更新则先更新并查询
                if (hasLocationChanged) {
                    // With movement, the fix is read again and uploaded together with the query,
                    // and the stored last position takes the new values.
                    GpsFix vGpsInfo = new GpsFix();
                    GameApp.getNetwork().wrapItem(vGpsInfo);

                    //检查坐标
                    Waypoint vCurrentWaypoint;
                    vCurrentWaypoint = new Waypoint(
                            (int) (vGpsInfo.longitude * 100000), 
                            (int) (vGpsInfo.latitude * 100000), (byte) 1);
                    aRequester.lastLat = vCurrentWaypoint.y;
                    aRequester.lastLng = vCurrentWaypoint.x;

                    ServerApi.requestMultiCoordsWithUpload(0, 
                            vCurrentWaypoint.x, vCurrentWaypoint.y, 1, 
                            vGpsInfo.satelliteCount, (int) vGpsInfo.speed, 
                            (int) vGpsInfo.course, vNameList, aRequester);

                } else {
                	//否则只是查询
                    ServerApi.requestMultiCoords(0,  vNameList, aRequester);
                }

                needsSend = false;
            }

            // With any subscription the method always ends here, so uploads then go only with the
            // combined request.
            return;
        }

        //如果要处理gps的更新
        boolean isLocationAvailable = enabled
                && (vUpdateController = GameApp.getNetwork()).isEmpty()
                && vUpdateController.isVisible();

        // Reached only with no subscriptions, a moved position and the upload timer due. The fix
        // is read again and dropped if it is no longer valid.
        if (isLocationAvailable) {
            GpsFix vGpsInfo = new GpsFix();
            vUpdateController.wrapItem(vGpsInfo);

            if (!vGpsInfo.valid) {
                return;
            }

            //保存坐标
            int vLong = (int) (vGpsInfo.longitude * 100000);
            int vLati = (int) (vGpsInfo.latitude * 100000);
            aRequester.lastLat = vLati;
            aRequester.lastLng = vLong;

            //更新坐标
            ServerApi.setCoordinate(1, vLong, vLati,
                    (byte) 1, vGpsInfo.satelliteCount, (int) vGpsInfo.speed, 
                    (int) vGpsInfo.course, aRequester);

            aRequester.needsSend = false;
        }
    }
}
