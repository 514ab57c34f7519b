/*
 * Map pin for another user, with a context menu for chat, lock, profile and my location. startMove
 * registers the pin for periodic tick calls, and each tick moves it along a heading at a given
 * speed until a given number of seconds has passed. Each step changes the shared position object
 * and lays the pin out again through setPosition, and while the pin is locked the map centre
 * follows it. Online and offline icons are loaded once into static fields shared by all pins. The
 * profile action requests player details, which onResult shows in a dialog.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UserPin extends MapPin implements Ticker, ResponseListener {
    /**
     * Loaded on the first setOnline call that needs it and then shared by every UserPin.
     */
    private static Image onlineImage = null;
    private static Image offlineImage = null;
    private boolean pinned;
    private MenuNode profileItem;
    private MenuNode chatItem;
    private MenuNode lockItem;
    /**
     * Static, so the same node sits in every pin's menu; handle recognises it by identity.
     */
    private static MenuNode myLocationItem = new MenuNode(" 我的位置 ");
    private int speed;
    private int heading;
    /**
     * Time left to move; 0 means tick does nothing.
     */
    private int remainingMillis;
    /**
     * Updated only when a step is taken, so time skipped by short ticks builds up into the next
     * step.
     */
    private long lastTickTime;

    public UserPin(int id, String text, Waypoint position) {
        super(id);
        this.pinned = false;
        this.profileItem = new MenuNode(" 查看用户资料 ");
        this.chatItem = new MenuNode(" 聊天 ");
        this.lockItem = null;
        this.speed = 0;
        this.heading = 0;
        this.remainingMillis = 0;
        this.lastTickTime = 0L;
        this.kind = 2;
        Font font = Font.getFont(0, 0, 8);
        this.font = font;
        this.setAnchorFlags(9);
        this.setLabel(text, 16711680, -1, -1, 1);
        this.setPosition(position);
        this.menu = new MenuScreen();
        this.menu.setScreenStyle(1);
        MenuNode menu;
        (menu = this.menu.getRootNode()).addChild(this.chatItem);
        this.lockItem = new MenuNode(" 锁定 ");
        menu.addChild(this.lockItem);
        this.lockItem.enabled = false;
        menu.addChild(this.profileItem);
        menu.addChild(myLocationItem);
        this.menu.sender = this;
    }

    public final void startMove(int speed, int heading, int seconds) {
        // Both speed and seconds must be positive; otherwise motion stops and
        // registerUpdatableLater is called.
        if (seconds > 0 && speed > 0) {
            this.speed = speed;
            this.remainingMillis = seconds * 1000;
            this.heading = heading;
            // Uses GameApp.startMillis as the clock, the same source tick reads.
            this.lastTickTime = GameApp.startMillis;
            GameApp.registerUpdatable(this);
        } else {
            this.remainingMillis = 0;
            GameApp.registerUpdatableLater(this);
        }

    }

    /**
     * A step is taken only after more than a second has passed, or when the remaining time is
     * reached. The final step is cut to the remaining time, and the pin then unregisters.
     */
    public final void tick() {
        if (this.remainingMillis > 0) {
            long now;
            double elapsed;
            if ((elapsed = (now = GameApp.startMillis) - this.lastTickTime) > this.remainingMillis) {
                elapsed = this.remainingMillis;
                GameApp.registerUpdatableLater(this);
            }

            // Gaps of a second or less are skipped unless they use up the remaining time, and
            // lastTickTime is left as it was.
            if (elapsed > 1000.0D || elapsed >= this.remainingMillis) {
                this.remainingMillis = (int)(this.remainingMillis - elapsed);
                // For example, speed 36 over 2000 ms gives 36 * 2000 / 3600 = 20.
                double travelled = this.speed * elapsed / 3600.0D;
                double angle = this.heading * 3.1415926D / 180.0D;
                // A probe of 1000 units along the heading: heading 0 is all north and heading 90
                // is all east.
                double northStep = 1000.0D * Math.cos(angle);
                double eastStep = 1000.0D * Math.sin(angle);
                Waypoint position = this.photo;
                // The probe's map distance times 1000 gives the scale. If distance returns 0.5,
                // stepLength is 500, and travelled 20 at heading 90 moves x by 1000 * 20 / 500 =
                // 40.
                double stepLength = GameApp.getSkinModel().distance(position.x, position.y, position.x + (int)eastStep, position.y + (int)northStep) * 1000.0D;
                double latDelta = northStep * (travelled / stepLength);
                double lonDelta = eastStep * (travelled / stepLength);
                // The int casts truncate, so any fraction of a unit is lost on every step.
                position.y = (int)(position.y + latDelta);
                position.x = (int)(position.x + lonDelta);
                // position is this.photo itself, so MapPin.setPosition's identity check passes and
                // the pin is laid out again.
                this.setPosition(position);
                // The map follows the pin only while the lock item is selected and navigation is
                // not active.
                if (this.lockItem.selected && !GameApp.getSkinModel().isNavigationActive()) {
                    GameApp.getSkinModel().moveCenter(position.x, position.y);
                }

                this.lastTickTime = now;
                GameApp.restartDisplay();
            }
        }

    }

    public final void setOnline(boolean online) {
        if (online) {
            if (onlineImage == null) {
                try {
                    onlineImage = Image.createImage("/res/online.png");
                } catch (Exception e) {
                    // If loading fails, the image stays null and setImage is still called with it.
                    GameApp.hookResume();
                }
            }

            this.setImage(onlineImage);
        } else {
            if (offlineImage == null) {
                try {
                    offlineImage = Image.createImage("/res/offline.png");
                } catch (Exception e) {
                    GameApp.hookResume();
                }
            }

            this.setImage(offlineImage);
        }

    }

    public final void setPinned(boolean pinned) {
        this.pinned = pinned;
        // Pinning also decides whether the lock menu item can be chosen.
        this.lockItem.enabled = pinned;
    }

    public final void setLocked(boolean locked) {
        this.lockItem.selected = locked;
    }

    public final void paintSelf(Graphics graphics) {
        super.paintSelf(graphics);
        if (this.pinned) {
            Image pushpin = GameApp.getImage("pushpin.png");
            // Anchor 20 is Graphics.TOP|LEFT; the pushpin is centred horizontally, with its top 3
            // pixels above the pin's bottom edge.
            graphics.drawImage(pushpin, this.x + (this.width - pushpin.getWidth()) / 2, this.y + this.height - 3, 20);
        }

    }

    public final void handle(MessageInfo source) {
        if (source == this.profileItem) {
            if (GameApp.isNetworkAvailable()) {
                // Request id 0 is answered in onResult case 0.
                ServerApi.getPlayerDetail(0L, this.id, this);
            } else {
                Utils.showMessage("网络不可用");
            }
        } else if (source == this.lockItem) {
            LayoutSkin skin;
            // Toggles the layout: clears it when one is ready, otherwise centres on this user and
            // applies the layout for this user's id.
            if ((skin = (LayoutSkin)GameApp.getSkinManager().findSkin(LayoutSkin.class)).isLayoutReady()) {
                skin.setLayout(null);
            } else {
                GameApp.getSkinModel().centerOn(this.photo);
                skin.setLayout(skin.getLayout(this.id));
            }
        } else if (source == this.chatItem) {
            GameApp.showPageOnStack(new MessageForm(this.id));
        } else if (source == myLocationItem) {
            // Connects the network if it is not empty; otherwise turns navigation on unless the
            // map is already following. The layout is cleared in both cases.
            if (!GameApp.getNetwork().isEmpty()) {
                GameApp.getNetwork().ensureConnected();
            } else if (!GameApp.getSkinModel().isFollowing()) {
                GameApp.getSkinModel().setNavigating(true);
            }

            ((LayoutSkin)GameApp.getSkinManager().findSkin(LayoutSkin.class)).setLayout(null);
        }

    }

    public final void onResult(Request request) {
        switch((int)request.id) {
        case 0:
            if (request.sent) {
                JsonItem response;
                // Shows the string at index 1 of the parsed response as the user's description.
                Utils.showDialog("用户信息", (response = request.getParsedResponse()).getStringAt(1), -1);
            } else {
                Utils.showMessage("获取介绍失败");
            }
        // Case 0 falls through into an empty default.
        default:
        }
    }
}
