/*
 * Keeps track of which Screen is on the display and switches to it. show takes either a Screen,
 * shown directly, or a Widget, shown by first switching to the widget's UiCanvas (or the app
 * canvas if it has none) and then adding it as a view sized to the app canvas. Before each switch,
 * the outgoing screen gets onPause and the incoming one gets onHide after it is made current on
 * the Display. Other methods forward lifecycle calls to the current screen or report it.
 */
import javax.microedition.lcdui.Displayable;

public class Navigator {
    /**
     * Last screen placed on the Display; null until the first show.
     */
    public Screen currentScreen = null;

    public void show(ItemCounter target) {
        try {
            if (this.currentScreen == target) {
                return;
            }

            boolean isScreen;
            // Widget.getState always returns 2, so state 2 marks a widget; any other state is
            // treated as a Screen.
            if ((isScreen = target.getState() != 2) == true) {
                if (this.currentScreen != null) {
                    this.currentScreen.onPause();
                }

                this.currentScreen = (Screen) target;
                Displayable displayable = ((Screen) target).getDisplayable();
                GameApp.getDisplay().setCurrent(displayable);
                ((Screen) target).onHide();
                return;
            }

            UiCanvas canvas;
            // Switches screens only when the widget belongs to a canvas other than the current
            // one; otherwise the widget is simply placed on the current canvas.
            if ((canvas = ((Widget) target).getRoot()) != this.currentScreen) {
                // A widget not yet attached to any canvas is shown on the app-wide GameApp.canvas.
                if (canvas == null) {
                    if (this.currentScreen != GameApp.canvas) {
                        if (this.currentScreen != null) {
                            this.currentScreen.onPause();
                        }
                        this.currentScreen = GameApp.canvas;
                        Displayable displayable = this.currentScreen.getDisplayable();
                        GameApp.getDisplay().setCurrent(displayable);
                        this.currentScreen.onHide();
                    }
                } else {
                    if (this.currentScreen != null) {
                        this.currentScreen.onPause();
                    }
                    this.currentScreen = canvas;
                    Displayable displayable = this.currentScreen.getDisplayable();
                    GameApp.getDisplay().setCurrent(displayable);
                    this.currentScreen.onHide();
                }
            }

            // Reached for every widget after any screen switch; placeWidget casts currentScreen to
            // UiCanvas.
            this.placeWidget((Widget) target);
        } catch (Exception e) {
            // Any exception during the switch is not rethrown; GameApp.hookPause is called
            // instead.
            GameApp.hookPause();
        }
    }

    public ItemCounter getCurrent() {
        // For a screen in state 1, returns the top form of that UiCanvas rather than the canvas;
        // returns null when nothing has been shown.
        return this.currentScreen != null ? (this.currentScreen.getState() == 1 ? ((UiCanvas)this.currentScreen).getTopForm() : this.currentScreen) : null;
    }

    public Screen getCurrentScreen() {
        return this.currentScreen;
    }

    public Displayable getDisplayable() {
        Screen screen;
        return (screen = this.currentScreen) != null ? screen.getDisplayable() : null;
    }

    public void resumeCurrent() {
        Screen screen;
        if ((screen = this.currentScreen) != null) {
            // Forwards to the current screen's onDestroy; does nothing when no screen is current.
            screen.onDestroy();
        }

    }

    public void pauseCurrent() {
        Screen screen;
        if ((screen = this.currentScreen) != null) {
            // Forwards to the current screen's onShow; does nothing when no screen is current.
            screen.onShow();
        }

    }

    public void placeWidget(Widget widget) {
        UiCanvas canvas;
        // Sizes the widget to the full app canvas.
        this.placeWidget(widget, 0, 0, (canvas = GameApp.canvas).bounds.width, canvas.bounds.height);
    }

    public void placeWidget(Widget widget, int left, int top, int width, int height) {
        if (!widget.disposed) {
            // The bounds always start at 0,0; only width and height come from the arguments.
            widget.setBoundsRect(0, 0, width, height);
            ((UiCanvas) this.currentScreen).showView(widget);
        } else {
            // A disposed widget is not shown; GameApp.hookStop is called instead.
            GameApp.hookStop();
        }
    }
}
