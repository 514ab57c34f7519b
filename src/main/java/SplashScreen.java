/*
 * Shows the startup screen with a logo, a 30-second progress bar and a seconds counter while a
 * NetworkProbe checks in with the server, then decides how startup goes on. touchUpdate starts the
 * probe once and calls handleStartup after the probe has a resultType. On its first call,
 * handleStartup prepares a map cache directory, speed-testing a fallback directory or asking the
 * user to pick one. Once that directory is ready, it starts the game and acts on the probe's
 * verdict. NetworkProbe calls restart or handleStartup back after the user picks a network or
 * cancels.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Widget implements ItemCounter {

    /**
     * 0 until the first touchUpdate; paintSelf counts seconds from it, and restart clears it so
     * the bar starts over.
     */
    private long startTime = 0;
    private Image logoImage = null;
    /**
     * Keeps startLogin to at most one call per probe; restart clears it.
     */
    private boolean loginStarted = false;
    public NetworkProbe networkProbe = new NetworkProbe(this);
    private boolean firstRun = true;
    /**
     * Null until the first handleStartup call; its directoryReady flag gates the rest of
     * handleStartup.
     */
    private StorageLocator cacheDirSelector = null;

    /**
     * True until touchUpdate starts the probe thread. When the screen is built with false, the
     * probe shows the network menu instead of checking in.
     */
    private boolean startPending = true;

    public SplashScreen(boolean startPending) {
        super();

        try {
            byte[] logoBytes = null;
            if (GameApp.skin != null && PrefsCache.getIntOrDefault("SKIN_TYPE", -1) == -1) {
                GameApp.applySetting("SKIN_TYPE", 1);
            }

            // 皮肤有图片。
            if (GameApp.skin != null) {
                logoImage = GameApp.getImage(GameApp.skin.logoPath);
                if (logoImage != null) {
                    int screenWidth = GameApp.getScreenWidth();
                    if (logoImage.getWidth() > screenWidth) {
                        // Scales down to the screen width and keeps the aspect ratio: a 480x120
                        // logo on a 240-pixel screen becomes 240x60. Narrower logos keep their
                        // size.
                        int h = (logoImage.getHeight() * screenWidth) / logoImage.getWidth();
                        logoImage = Utils.scaleImage(logoImage, screenWidth, h);
                    }
                }
            }

            // 皮肤中没有图片，则使用默认图片。
            if (logoImage == null) {
                try {
                    // A failed resource load is ignored so the stored copy can be tried next.
                    logoImage = Image.createImage("/res/logo.png");
                } catch (Exception e) {
                }

                if (logoImage == null) {
                    // A failure here jumps to the catch, so the startPending assignment below is
                    // skipped and the field keeps its default of true.
                    logoBytes = Utils.readStoreBytes("res/logo.png");
                    logoImage = Image.createImage(logoBytes, 0, logoBytes.length);
                }
            }

            this.startPending = startPending;
            if (!this.startPending) {
                this.networkProbe.skipNetwork = true;
            }
        } catch (Exception e) {
            GameApp.hookResume();
        }
    }

    public final int getCount() {
        return Integer.MAX_VALUE;
    }

    public final void paintSelf(Graphics g) {
        long millis = GameApp.startMillis;

        int color = 0xffffff;
        int borderColor = 0;
        int fillColor = 0;

        if (GameApp.skin != null) {
            // With a skin, the bar outline, its fill and the text all use the skin's font colour;
            // without one the background is white and the bar and text are black.
            color = GameApp.skin.bgColor;
            borderColor = GameApp.skin.fontColor;
            fillColor = borderColor;
        }

        g.setColor(color);
        g.fillRect(0, 0, this.bounds.width, this.bounds.height);

        if (this.logoImage != null) {
            Image image = this.logoImage;
            int x = (this.bounds.width - this.logoImage.getWidth()) / 2;
            // Centres the logo horizontally with its bottom edge at the vertical middle.
            int y = this.bounds.height / 2 - this.logoImage.getHeight();
            Utils.drawImageOrPlaceholder(g, image, x, y, Graphics.TOP | Graphics.LEFT);
        }

        // Whole seconds since touchUpdate first recorded startTime; 0 before that.
        int screenWidth = this.startTime == 0L ? 0 : (int) ((millis - this.startTime) / 1000);
        // screenWidth holds the seconds count, while screenWidth2 is the widget width.
        int screenWidth2 = this.bounds.width;
        int height = Font.getDefaultFont().getHeight() / 2;
        int y = this.bounds.height * 3 / 4;
        // The bar spans the middle two thirds of the width, starts three quarters of the way down,
        // and is half a font height tall plus a border pixel.
        int xoff = screenWidth2 / 6;

        g.setColor(borderColor);
        g.drawRect(xoff, y, screenWidth2 - (xoff << 1), height + 1);
        g.setColor(fillColor);
        // 进度条按 30 秒走满。
        int fillw = screenWidth * (screenWidth2 - (xoff << 1)) / 30;
        if (fillw > screenWidth2 - (xoff << 1)) {
            fillw = screenWidth2 - (xoff << 1);
        }
        g.fillRect(xoff + 1, y + 1, fillw, height);

        // The label is the fixed prefix, the edition, a closing parenthesis and the elapsed
        // seconds.
        String text = new StringBuffer()
                .append(new StringBuffer()
                        .append(new StringBuffer()
                                .append(new StringBuffer()
                                        .append(new StringBuffer()
                                                .append("\u0056\u0035\u002e\u0033\u0020\u0052\u0031\u0020\u0028"
                                                        + "")
                                                .append(GeoUtil.getEdition())
                                                .toString())
                                        .append(")\u0020")
                                        .toString())
                                .append(screenWidth).toString())
                        .toString()).toString();
        g.setFont(Font.getDefaultFont());
        g.setColor(borderColor);
        g.drawString(text, screenWidth2 / 2, y + height * 3 / 2, Graphics.HCENTER | Graphics.TOP);
    }

    public final void touchUpdate() {
        reset();
        if (this.startTime == 0L) {
            this.startTime = GameApp.startMillis;
        }
        // A Thread can be started only once, so the flag keeps later updates from starting the
        // probe again.
        if (this.startPending) {
            this.startPending = false;
            this.networkProbe.start();
        }
        // Until the probe has a verdict only the timer advances; the widget's own update and
        // startup are held back.
        if (this.networkProbe.resultType == null) {
            return;
        }
        super.touchUpdate();
        if (!this.loginStarted) {
            // Called on every update until login starts: the cache setup inside runs once, and the
            // later steps wait for directoryReady.
            handleStartup();
        }
    }

    final void restart() {
        this.startTime = 0L;
        this.loginStarted = false;
        // A finished thread cannot be started again, so a fresh probe is made. Its skipNetwork is
        // false, so it checks in with the server.
        this.networkProbe = new NetworkProbe(this);
        this.networkProbe.start();
    }

    final void handleStartup() {
        try {
            if (this.firstRun) {
                this.firstRun = false;

                this.cacheDirSelector = new StorageLocator();
                StorageLocator owner = this.cacheDirSelector;

                try {
                    String imageCacheDir = GameApp.getImageCacheDir();
                    boolean ready = false;
                    if (imageCacheDir != null && !imageCacheDir.equals("")) {
                        // The configured image cache directory is used when it is set and its
                        // folders can be created.
                        ready = GeoUtil.createCacheDirs(imageCacheDir);
                    }

                    // 检查日志目录是否可用。
                    if (!ready && (imageCacheDir = owner.findLogDirectory()) != null && (ready = GeoUtil.prepareCacheDir(imageCacheDir))) {
                        PrefsCache.putInt(new StringBuffer().append("ImageCacheSize" + "").toString(), 0);

                        //
                        // 检查本地地图缓存目录的读取速度。
                        //
                        FileConnection fileConn = null;
                        OutputStream out = null;
                        InputStream in = null;
                        try {
                            // READ_WRITE: the file is needed both to write and
                            // to read back.
                            fileConn = (FileConnection) Connector.open(new StringBuffer("file:///")
                                    .append(imageCacheDir)
                                    .append("test.txt").toString(), Connector.READ_WRITE);
                            if (!fileConn.exists()) {
                                fileConn.create();
                            }
                            // A zero-filled 64 KiB buffer; sixteen writes make a 1 MiB test file.
                            byte[] buffer = new byte[65536];
                            // Writes 64 KiB sixteen times through fresh output streams, each at the
                            // next offset.
                            for (int i = 0; i < 16; ++i) {
                                (out = fileConn.openOutputStream((long) i * buffer.length)).write(buffer);
                                out.close();
                            }
                            in = fileConn.openDataInputStream();
                            long elapsed = System.currentTimeMillis();
                            // Skipping 786432 bytes (768 KiB) in under 1024 ms stores
                            // ImageCacheSize 0 and anything slower stores 1; for example, 1500 ms
                            // gives 1.
                            in.skip((long) 786432);
                            if ((elapsed = System.currentTimeMillis() - elapsed) < 1024L) {
                                PrefsCache.putInt("ImageCacheSize", 0);
                            } else {
                                PrefsCache.putInt(new StringBuffer().append("ImageCacheSize" + "").toString(), 1);
                            }
                            in.close();
                            // The test file is removed before the connection closes. The finally
                            // block then closes everything again and ignores errors from streams
                            // that are already closed.
                            fileConn.delete();
                            fileConn.close();
                            Thread.sleep(500L);
                        } catch (Exception e) {
                            // A failed speed test shows the error but still leaves the directory
                            // counted as ready, since ready was set before the test.
                            GameApp.hookResume();
                            GameApp.showMessage(new StringBuffer().append(new StringBuffer().append("\u521b\u5efa\u8def\u5f84:")
                                    .append(e.getMessage()).toString()).toString());
                        } finally {
                            try {
                                if (in != null) {
                                    in.close();
                                }
                            } catch (Exception ex) {
                            }
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (Exception ex) {
                            }
                            try {
                                if (fileConn != null) {
                                    fileConn.close();
                                }
                            } catch (Exception ex) {
                            }
                        }
                        // Saves ImageCacheSize whether or not the test finished.
                        PrefsCache.save();
                    }

                    // 如果日志的目录也不可用，则让用户选择缓存路径。
                    if (!ready) {
                        // With no usable directory the user picks one in a file browser.
                        // directoryReady stays false, so the steps below are skipped on this call.
                        FileBrowser fileBrowser = new FileBrowser(null,
                                new PathChooserListener(owner), "\u8bf7\u9009\u62e9\u5730\u56fe\u7f13\u5b58\u76ee\u5f55",
                                null, false, null);
                        GameApp.showPageOnStack(fileBrowser);
                    } else {
                        owner.directoryReady = true;
                    }
                } catch (SecurityException e) {
                    GameApp.disableLocalMap(false);
                    owner.directoryReady = true;
                } catch (Exception e) {
                    GameApp.showMessage(e.getMessage());
                    owner.directoryReady = true;
                } catch (NoClassDefFoundError e) {
                    GameApp.showMessage("\u8be5\u7cfb\u7edf\u4e0d\u652f\u6301\u6587\u4ef6\u5b58\u53d6\uff01");
                    owner.directoryReady = true;
                } catch (Error error) {
                    GameApp.showMessage(error.getMessage());
                    owner.directoryReady = true;
                }
            }

            // Runs once the cache directory is settled, on this call or a later one.
            if (this.cacheDirSelector == null || this.cacheDirSelector.directoryReady == true) {
                // 缓存目录处理完毕后，进行下一步。
                GameApp.canvas.initGame();
                // Closes the splash only while it is still attached to a page tree.
                if (getRoot() != null) {
                    requestClose();
                }

                // ok starts login. warn shows the message and exits if the box returns 1 and a url
                // exists, and otherwise logs in. error shows the message, opens any url and exits.
                // Any other value, such as unknow, does nothing more.
                if (this.networkProbe.resultType != null) {
                    if (!this.networkProbe.resultType.equals("ok")) {
                        if (!this.networkProbe.resultType.equals("warn")) {
                            if (this.networkProbe.resultType.equals("error")) {
                                // 对话框显示错误信息。
                                MessageBox.show(null, "\u63d0\u793a", this.networkProbe.message, 1,
                                        30000);
                                if (this.networkProbe.url != null) {
                                    GameApp.midlet
                                            .platformRequest(this.networkProbe.url);
                                }
                                GameApp.destroyApp();
                            } else {
                                this.networkProbe.resultType.equals("unknow");
                            }
                        } else {
                            // 显示警告框和链接。
                            if (1 == MessageBox.show(null, "\u63d0\u793a", this.networkProbe.message, 1, 30000) && this.networkProbe.url != null) {
                                GameApp.midlet.platformRequest(this.networkProbe.url);
                                // 强制退出。
                                GameApp.destroyApp();
                            }
                            if (!this.loginStarted) {
                                this.loginStarted = true;
                                // loginStarted stops the repeated calls from touchUpdate from
                                // starting a second login.
                                LoginResponseHandler.startLogin(null,
                                        null, true);
                            }
                        }
                    } else if (!this.loginStarted) {
                        this.loginStarted = true;
                        LoginResponseHandler.startLogin(null, null, true);
                    }
                } else {
                    // With no verdict, as after the network menu's cancel or its last entry,
                    // startup is stopped through hookStop.
                    GameApp.hookStop();
                }
            }
        } catch (Exception e) {
            GameApp.hookResume();
        }
    }
}
