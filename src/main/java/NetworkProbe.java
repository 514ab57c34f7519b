/*
 * Checks the server version on a background thread and lets the user pick a network when that
 * check fails or is skipped. run sends a version request in the current proxy mode and may resend
 * once in the other mode. It then polls once a second until onResult fills resultType, the time
 * runs out or failures reaches 2, and with no result it opens the network menu. onResult stores
 * the server's verdict, host, status and url in fields the owning SplashScreen reads, and fixes
 * netId and the saved proxy choice. onChoice and onCancel hand control back to that owner.
 */
import java.util.Random;

/**
 * Background check of the server. It sends a version string over one access mode, retries once
 * over the other, and falls back to a network menu if no result arrives (or shows that menu at
 * once when skipNetwork is set).
 */
public final class NetworkProbe extends Thread implements ChoiceListener, ResponseListener {

    /**
     * Null until a verdict exists: set to "unknow" when no network is available, otherwise to
     * field 1 of a successful reply. SplashScreen waits on it and branches on ok, warn and error.
     */
    public String resultType = null;
    public String message = "";
    /**
     * message and url come from fields 2 and 5 of a successful reply; url stays null when the
     * reply has fewer than six fields.
     */
    public String url = null;
    /**
     * -1 means no network is settled yet. onResult sets it to the id of the first successful
     * response and onChoice sets it to the picked menu index; once it is set, later replies are
     * ignored and no retry is sent.
     */
    private long netId = -1L;
    /**
     * Counts version requests sent by run: 0 before the first, 1 after it, 2 after the single
     * retry.
     */
    private int attempts = 0;
    private NetworkManager settings = (NetworkManager) GameApp.getMediaPlayer();
    private SplashScreen owner = null;
    /**
     * Raised by an unsent response, by an exception in onResult, and also after a successful
     * reply; run stops polling when it equals 2.
     */
    private int failures = 0;
    boolean skipNetwork;

    NetworkProbe(SplashScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        // Started from the network settings, it shows the network menu instead of checking in.
        if (this.skipNetwork) {
            this.showNetworkMenu();
            return;
        }
        if (!GameApp.isNetworkAvailable()) {
            this.resultType = "unknow";
            return;
        }
        // Shared request body: version label, edition, platform and install id joined by bars.
        // Each request appends a bar and the name of its access mode.
        String prefix = new StringBuffer("5.3 R1|").append(GeoUtil.getEdition()).append("|")
                .append(GameApp.getPlatform()).append("|").append(GameApp.installId).toString();
        ServerApi.loadServerHost();
        boolean wap = this.settings.wapProxyEnabled;
        long begin = GameApp.startMillis;
        // 最多等待 30 秒；15 秒无结果或首次失败后换另一种接入方式再试一次。
        while (this.resultType == null && GameApp.startMillis - begin < 30000L && this.failures != 2) {
            System.currentTimeMillis();
            if (this.attempts == 0) {
                ServerApi.checkVersion(wap ? 1 : 0,
                        new StringBuffer(String.valueOf(prefix)).append("|").append(wap ? "cmwap" : "cmnet").toString(),
                        wap ? 1 : 0, this);
                ++this.attempts;
            } else if (this.netId == -1L && this.attempts == 1
                    && (GameApp.startMillis - begin > 15000L || this.failures == 1)) {
                wap = !wap;
                ServerApi.checkVersion(wap ? 1 : 0,
                        new StringBuffer(String.valueOf(prefix)).append("|").append(wap ? "cmwap" : "cmnet").toString(),
                        wap ? 1 : 0, this);
                ++this.attempts;
            }
            try {
                // Each pass rechecks resultType, failures and netId, which onResult changes
                // between passes.
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.resultType == null) {
            this.netId = -1L;
            this.showNetworkMenu();
        }
    }

    /**
     * BlackBerry builds list every access type. Other builds offer only the default or no network.
     * In both lists the last entry is the no-network label that onChoice tests for.
     */
    public final void showNetworkMenu() {
        ServerApi.resetServerHost();
        String[] nets = null;
        if (GameApp.isBlackBerry()) {
            nets = new String[12];
            nets[0] = "\u9ed8\u8ba4";
            nets[1] = "CMNET(\u4e2d\u56fd\u79fb\u52a8)";
            nets[2] = "CMWAP(\u4e2d\u56fd\u79fb\u52a8)" + "-\u4e0d\u65ad\u7f51";
            nets[3] = "UNNET(\u4e2d\u56fd\u8054\u901a)";
            nets[4] = "UNWAP(\u4e2d\u56fd\u8054\u901a)";
            nets[5] = "3GNET(\u4e2d\u56fd\u8054\u901a)";
            nets[6] = "3GWAP(\u4e2d\u56fd\u8054\u901a)";
            nets[7] = "CTNET(\u4e2d\u56fd\u7535\u4fe1)";
            nets[8] = "CTWAP(\u4e2d\u56fd\u7535\u4fe1)";
            nets[9] = "HTTP\u76f4\u8fde\uff08\u7535\u4fe13G\uff09";
            nets[10] = "WIFI";
            nets[11] = "\u4e0d\u4f7f\u7528\u7f51\u7edc";
        } else {
            nets = new String[2];
            nets[0] = "\u9ed8\u8ba4";
            nets[1] = "\u4e0d\u4f7f\u7528\u7f51\u7edc";
        }
        OptionList msgBox = null;
        // The menu opens on the saved nettype index, or 0 when none is stored; this object
        // receives the choice or the cancel.
        msgBox = new OptionList("\u8bf7\u9009\u62e9\u7f51\u7edc\u7c7b\u578b", nets, GameApp
                .getIntSetting("nettype", 0), this);
        msgBox.setBackText("\u53d6\u6d88");
        msgBox.setBackEnabled(true);
        GameApp.showPageOnStack(msgBox);
    }

    public final void onResult(Request response) {
        try {
            if (this.netId != -1L) {
                return;
            }
            // An unsent request counts as a failure; the first one lets run retry in the other
            // mode at once instead of waiting 15 s.
            if (!response.sent) {
                this.failures++;
                new Exception(response.errorMessage);
                GameApp.hookResume();
                return;
            }
            JsonItem fields;
            // A field 0 equal to 0 marks success. Fields 1 to 3 are then read unconditionally, and
            // an empty field 3 falls back to the default host.
            if ((fields = response.getParsedResponse()).getIntAt(0) == 0) {
                this.resultType = fields.getStringAt(1);
                this.message = fields.getStringAt(2);
                if (!fields.getStringAt(3).equals("")) {
                    ServerApi.setServerHost(fields.getStringAt(3));
                } else {
                    ServerApi.resetServerHost();
                }
                if (fields.size() >= 5) {
                    GameApp.setStatus(fields.getStringAt(4));
                }
                if (fields.size() >= 6) {
                    this.url = fields.getStringAt(5);
                }
                // An id of 1 turns the proxy setting on and any other id turns it off, both in
                // NetworkManager and in saved prefs.
                if (this.netId == -1L) {
                    this.netId = response.id;
                    if (response.id == 1L) {
                        this.settings.wapProxyEnabled = true;
                        PrefsCache.putBool("wapproxy_enable", true);
                    } else {
                        this.settings.wapProxyEnabled = false;
                        PrefsCache.putBool("wapproxy_enable", false);
                    }
                }
                // 1：首次安装；2：版本更新。
                int notifyType = 0;
                if (GameApp.installId == 0L) {
                    notifyType = 1;
                } else if (!"5.3 R1".equals(GameApp.getStringSetting("Install_Notify", ""))) {
                    notifyType = 2;
                }
                if (notifyType != 0) {
                    // A new install id is drawn from a generator seeded with startMillis on an
                    // update as well as on a first install. It is then reported and saved together
                    // with the version, so the next start sends nothing.
                    Random random = new Random();
                    random.setSeed(GameApp.startMillis);
                    ServerApi.notifyInstall(GameApp.installId = Math.abs(random.nextLong()), notifyType);
                    GameApp.saveString("Install_Notify", "5.3 R1");
                    GameApp.saveString("Install_Id", String.valueOf(GameApp.installId));
                    PrefsCache.save();
                }
                this.failures++;
                return;
            }
            // A failed status is resubmitted while retries remain. With none left nothing changes,
            // and run keeps polling until its time or failure limit.
            if (response.retryCount > 0) {
                GameApp.getMediaPlayer().submit(response);
                return;
            }
        } catch (Exception e) {
            this.failures++;
            GameApp.hookResume();
        }
    }

    public final boolean onChoice(int id, int index, Object value) {
        // The index is saved whichever entry is picked, so the menu opens on it next time.
        GameApp.applySetting("nettype", index);
        if (!((String) value).equals("\u4e0d\u4f7f\u7528\u7f51\u7edc")) {
            // Setting netId makes this probe ignore any reply still on its way. restart then
            // replaces it with a new probe that checks in over the chosen type.
            this.netId = index;
            NetworkManager manager;
            (manager = (NetworkManager) GameApp.getMediaPlayer()).applyNetworkType(index);
            GameApp.setNetworkAvailable(true);
            this.owner.restart();
            GameApp.showPageOnStack(this.owner);
            GameApp.applySetting("IS_USE_NETWORK", 0);
        } else {
            // The last entry turns networking off and moves on with startup; IS_USE_NETWORK is 1
            // here and 0 when a network was picked.
            GameApp.setNetworkAvailable(false);
            GameApp.applySetting("IS_USE_NETWORK", 1);
            this.owner.handleStartup();
        }
        return true;
    }

    public final void onCancel() {
        // Backing out leaves the network settings unchanged and continues startup.
        this.owner.handleStartup();
    }
}
