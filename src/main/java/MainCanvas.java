/*
 * Full-screen main canvas that registers itself with GameApp, builds the map screen once in
 * initGame, shows a splash page on the first clearPressedView call, passes resizes to the map
 * screen, and paints an exit notice. Both initGame and clearPressedView turn full screen back on
 * and set GameApp.busy from hasPointerEvents(). When pointer events are reported, they also widen
 * ImageLabel padding to 4 horizontally and 3 vertically.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas
// 主画布（全屏模式、地图界面与退出画面）
// ─────────────────────────────────────────────────────────────────────────────
extends UiCanvas {

  private MapScreen mapView = null;
  private boolean firstShow = true;

  public MainCanvas() {
    setFullScreenMode(true);
    GameApp.setCanvas(this);
  }

  /**
   * 首次调用时创建并显示地图界面，之后的调用直接返回。
   */
  public final void initGame() {
    // A non-null mapView marks the game as set up, so a repeat call returns before the map screen,
    // full screen or padding are touched again.
    if (mapView != null) {
      return;
    }
    mapView = new MapScreen();
    GameApp.showPageOnStack(mapView);
    mapView.initView();

    setFullScreenMode(true);
    GameApp.busy = hasPointerEvents();
    if (GameApp.busy) {
      ImageLabel.labelPadX = 4;
      ImageLabel.labelPadY = 3;
    }
  }

  public final void clearPressedView() {
    // Runs only on BlackBerry, with a map screen whose firstRun is false that holds focus.
    // BlackBerryDevice is loaded by name at run time, and any load, instantiation or cast failure
    // is printed and otherwise ignored.
    if (GameApp.isBlackBerry()
        && (mapView == null ? false : !mapView.firstRun)
        && getFocused() == mapView) {
      try {
        Class cls = Class.forName("BlackBerryDevice");
        ScreenControl control = (ScreenControl) cls.newInstance();
        control.setActive(true);
      }
      catch (Exception e1) {
        e1.printStackTrace();
      }
    }

    setFullScreenMode(true);
    GameApp.busy = hasPointerEvents();
    if (GameApp.busy) {
      ImageLabel.labelPadX = 4;
      ImageLabel.labelPadY = 3;
    }
    // firstShow limits the splash page to the first call; it covers the whole canvas bounds.
    if (firstShow) {
      firstShow = false;
      SplashScreen splash = new SplashScreen(true);
      splash.setBoundsRect(0, 0, bounds.width, bounds.height);
      GameApp.showPageOnStack(splash);
    }
  }

  public final void layoutForms(int width, int height) {
    MainCanvas self = this;
    // The map screen gets the new size before the base class lays out its forms; before initGame
    // there is no map screen, so only the base layout runs.
    if (self.mapView != null) {
      self.mapView.onResize(width, height);
    }
    super.layoutForms(width, height);
  }

  public final void drawExiting() {
    // Paints directly: black background, then "正在退出...." in large red system font at x 10 with its
    // bottom at half the height, then a flush.
    Graphics g = this.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    g.setColor(0xff, 0, 0);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
    String symbol = "正在退出....";
    g.drawString(symbol, 10, this.getHeight() / 2,
                 Graphics.LEFT | Graphics.BOTTOM);
    this.flushGraphics();
  }

}
