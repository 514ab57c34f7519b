/*
 * Map marker for the user given by userId, with a pop-up menu of TreeNode buttons whose selections
 * arrive in onCommand. startTracking and refresh move the marker by dead reckoning from speed and
 * heading, and refresh runs as an AppController job until the duration is used up. The profile
 * button issues an HTTP request whose reply comes back through onResponse, matched by the request
 * timestamp. The online and offline icons are static images shared by all instances and loaded on
 * first use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UserLocationItem extends MapMarker implements NetworkListener, Refreshable {
  public static Image onlineIcon = null;
  public static Image offlineIcon = null;
  public boolean pinned = false; // 是否被固定住
  public TreeNode viewProfileButton = new TreeNode(" 查看用户资料 ");
  public TreeNode showNameButton = new TreeNode(" 显示名字 ");
  public TreeNode sendMessageButton = new TreeNode(" 发送消息 ");
  public TreeNode trackButton = new TreeNode(" 追踪 ");
  public TreeNode lockButton = new TreeNode(" 锁定 ");
  /**
   * Static, so one button instance is added to the menu of every UserLocationItem.
   */
  public static TreeNode myLocationButton = new TreeNode(" 我的位置 ");
  public int speed = 0; // 时速
  public int heading = 0; // 移动指向
  public int durationMs = 0; // 持续移动时间，毫秒数
  public long startTime = 0; // 开始移动的绝对时刻

  public static Class handlerClass;

  public UserLocationItem(int userId, String text, TransformPoint pos) {
    super(userId);

    alignment = 2;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    setAnchor(9);
    setLabel(text, 16711680, 16777215, 16711680, 1);
    showText = false;
    setTarget(pos);
    this.behavior = new Behavior();
    this.behavior.layoutMode = 1;

    // Menu order follows the addChild order; the lock button stays hidden until setTracking(true).
    TreeNode temp = this.behavior.root;
    temp.addChild(viewProfileButton);
    temp.addChild(showNameButton);
    temp.addChild(sendMessageButton);
    temp.addChild(trackButton);
    temp.addChild(lockButton);
    temp.addChild(myLocationButton);
    behavior.owner = this;

    lockButton.visible = false;
  }

  /**
   * 开始追踪用户
   * 
   * @param speed
   *          时速
   * @param heading
   *          用户指向
   * @param seconds
   *          持续秒数
   */
  public final void startTracking(int speed, int heading, int seconds) {
    // A non-positive speed or duration stops any running movement and deregisters the job.
    if (seconds <= 0 || speed <= 0) {
      this.durationMs = 0;
      AppController.removeJob(this);
      return;
    }
    this.speed = speed;
    // Kept in milliseconds and consumed by refresh, which subtracts the elapsed time.
    this.durationMs = seconds * 1000;
    this.heading = heading;
    this.startTime = System.currentTimeMillis();

    AppController.addJob(this);
  }

  public final void refresh() {
    if (this.durationMs > 0) {
      long now = System.currentTimeMillis();
      // Elapsed time since the last move is capped at the remaining duration; reaching it
      // deregisters the job after this final step.
      double delta = (now - this.startTime);
      if (delta > this.durationMs) {
        delta = this.durationMs;
        AppController.removeJob(this);
      }
      // Movement is applied only once more than a second has built up; startTime is not advanced
      // otherwise, so short intervals add up.
      if (delta > 1000) {
        this.durationMs -= delta;

        // calculate a new location
        double stride = this.speed * delta / 3600.0;
        double angle = this.heading * 3.1415926 / 180.0;
        double tempX = 1000.0 * Math.cos(angle);
        double tempY = 1000.0 * Math.sin(angle);
        TransformPoint coord = this.target;
        // Measures in metres how far a 1000-unit probe along the heading reaches on the map, then
        // scales the probe to the stride: if the probe spans 500 m and the stride is 20 m, both
        // components are multiplied by 0.04.
        double tmp = AppController.getZoomBar().distanceKm(coord.x, coord.y,
            coord.x + (int) tempY, coord.y + (int) tempX) * 1000;
        tmp = stride / tmp;

        tempX *= tmp;
        tempY *= tmp;
        // The cosine part is added to y and the sine part to x, matching the probe passed to
        // distanceKm, so heading 0 moves along y.
        coord.y = (int) ((double) coord.y + tempX);
        coord.x = (int) ((double) coord.x + tempY);
        this.setTarget(coord);

        // When locked, the map follows the marker unless a route overlay is shown.
        if (lockButton.marked && !AppController.getZoomBar().isRouteOverlay()) {
          AppController.getZoomBar().setCenter(coord.y, coord.x);
        }
        // Restarts the interval so the next step measures time from this move.
        this.startTime = now;
        AppController.refreshCanvas();
      }
    }
  }

  public final void setOnline(boolean online) {
    if (online) {
      this.loadOnlineIcon();
    } else {
      this.loadOfflineIcon();
    }
  }

  /**
   * Loads the shared image once; if loading fails, the icon is set to null and loading is tried
   * again on the next call.
   */
  private void loadOnlineIcon() {
    if (UserLocationItem.onlineIcon == null) {
      try {
        UserLocationItem.onlineIcon = Image.createImage("/res/online.png");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    this.setIcon(UserLocationItem.onlineIcon);
  }

  private void loadOfflineIcon() {
    if (UserLocationItem.offlineIcon == null) {
      try {
        UserLocationItem.offlineIcon = Image.createImage("/res/offline.png");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    this.setIcon(UserLocationItem.offlineIcon);
  }

  /**
   * Tracking pins the marker, marks the track button and shows the lock button; turning it off
   * hides the lock button again.
   */
  public final void setTracking(boolean on) {
    this.trackButton.marked = on;
    this.pinned = on;
    this.lockButton.visible = on;
  }

  public final void setLocked(boolean on) {
    this.lockButton.marked = on;
  }

  public final void draw(Graphics g) {
    super.draw(g);

    if (this.pinned) {
      // 给标记画上图钉效果
      final Image img = AppController.loadImage("pushpin.png");
      // Centres the pushpin horizontally with its top 3 pixels above the marker's bottom edge; 20
      // is the TOP|LEFT anchor.
      g.drawImage(img, this.left + (this.width - img.getWidth()) / 2,
          this.top + this.height - 3, 20);
    }
  }

  public final void onCommand(Marker source) {
    if (source == viewProfileButton) {
      // 显示用户资料
      if (AppController.hasNetwork()) {
        StringBuffer url = new StringBuffer(ServerUrls.getPlayerDetailUrl());
        url.append("rsargs[]=").append(this.userId);
        // Timestamp 0 identifies this reply in onResponse; retries 1 allows a single attempt.
        HttpRequest request = new HttpRequest(0L, url.toString(), this);
        request.retries = 1;
        AppController.submitRequest(request);
      } else {
        CommonUtils.showTipAndWait("网络不可用");
      }
    } else if (source == lockButton) {
      // 锁定地图到用户位置
      Class handlerx = UserLocationItem.handlerClass;
      // The class is resolved by name once and cached in the static field; a failed lookup becomes
      // a NoClassDefFoundError.
      if (handlerx == null) {
        try {
          handlerx = Class.forName("dh");
        } catch (ClassNotFoundException x) {
          throw new NoClassDefFoundError(x.getMessage());
        }
        UserLocationItem.handlerClass = handlerx;
      }

    	dh map;
      // If the looked-up component reports hasData, its listener is cleared; otherwise the map is
      // centred on this user and the listener for userId is installed.
      if ((map = (dh) AppController.getEngine().getComponent(
          handlerx)).hasData()) {
        // 取消跟踪
        map.addListener(null);
      } else {
        // 跟踪本对象
        AppController.getZoomBar().centerOn(this.target);
        map.addListener(map.getListener(this.userId));
      }
    } else if (source == showNameButton) {
      // Toggles the label and mirrors the new state in the button's mark.
      this.showText = !this.showText;
      ((TreeNode) source).marked = this.showText;
    } else if (source == sendMessageButton) {
      // 发送消息给用户
      MessageComposer messageBox = new MessageComposer("", this.userId + "", "",
          AppController.canvas);
      AppController.pushScreen(messageBox);
    } else if (source == trackButton) {
      // 订阅追踪用户GPS位置
      if (this.pinned == false) {
        // 朝服务器发送订阅用户坐标的消息
        AppController.getEngine().sendCommand("SUBSCRIBE_GPS_CMD", this);
      } else {
        // 朝服务器发送取消订阅用户坐标的消息
        AppController.getEngine().sendCommand("CANCEL_SUBSCRIBE_GPS_CMD", this);
      }
      // The subscribe or cancel command is chosen from the state before toggling, and then the
      // state is flipped.
      this.setTracking(!this.pinned);
    } else if (source == myLocationButton) {
      // 显示自己的位置
      if (!AppController.getNotice().isGpsOn()) {
        // 打开GPS
        AppController.getNotice().startGps();
      }else if(!AppController.getZoomBar().isFollowingSelf()){
        //设置跟踪自己位置
        AppController.getZoomBar().setFollowingSelf(true);
      }

      // After starting GPS, or making the map follow the own position when GPS is already on, the
      // component found through the cached class has its listener cleared.
      Class handlerx = UserLocationItem.handlerClass;
      if (handlerx == null) {
        try {
          handlerx = Class.forName("dh");
        } catch (ClassNotFoundException x) {
          throw new NoClassDefFoundError(x.getMessage());
        }
        UserLocationItem.handlerClass = handlerx;
      }
    	dh map;
      (map = (dh) AppController.getEngine().getComponent(handlerx)).addListener(null);
    }
  }

  public final void onResponse(HttpRequest request) {
    // Dispatches on the timestamp set when the request was made; only 0 is handled.
    switch ((int) request.timestamp) {
    case 0:
      if (request.success) {
        // 显示获得的用户资料...
        Vector args = CommonUtils.parseStringList(request.data);
        // args[0]是远程调用状态
        String result = args.elementAt(1).toString();

        // The second list element holds the profile text shown in the dialog.
        TextDialog.showTextDialog(AppController.canvas, "用户信息", result, 1, -1);
      } else {
        CommonUtils.showTipAndWait("获取介绍失败");
      }
      break;
    }
  }
}
