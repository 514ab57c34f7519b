import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Alert transition effect.
 */
public final class AlertTransition extends ComponentLink {

    // is the transition running
    private boolean running = true;
    
    // time the last frame of the animation was drawn
    private long lastFrameTime;
    
    // the number of frames the transition takes
    private static final int NUM_FRAMES = 8;
    
    // the offset for each frame of the animation
    private int stepX = 0;
    /**
     * stepY is applied scaled by wobbleOffsets, whose entries sum to NUM_FRAMES. The running
     * totals 1, 4, 9, 10, 10, 10, 9, 8 overshoot by two steps and then settle on eight.
     */
    private int stepY = 0;
    
    // counter for animation frames
    private int frameIndex = 0;
    
    // the target coordinates to move to
    private int targetX;
    private int targetY;
    
    // the current x & y coordinates
    private int currentX;
    private int currentY;
    
    // source image for the previous screen (greyed-out)
    private Image backgroundImage = null;
    
    // rendered image of the alert dialog
    private Image snapshotImage = null;
     
    // alert dialog which owns the transition
    private AlertDialog owner;
    
    // the offset to move each message (for wobble effect)
    private int[] wobbleOffsets = new int[] { 1, 3, 5, 1, 0, 0, -1, -1 };
    
    /**
     * Constructor.
     * @param owner widget which owns the transition
     */
    public AlertTransition(AlertDialog owner) {     
        this.owner = owner;

        // set the size of the container
        Displayable displayable = BrowserDisplay.getInstance();
        width = displayable.getWidth();
        height = displayable.getHeight();
        setPreferredSize(width, height);
                
        // calculates the initial position of the alert window
        int startX = owner.x;
        // The dialog starts just below the bottom edge at its final x, so it slides straight up.
        int startY = height;
        
        // the final position of the alert window
        targetX = owner.x;
        // The owner's position is read here, so it must already be set when the transition is
        // constructed.
        targetY = owner.y;
        
        // calculate the step which the animation sequences uses for the effect
        int distanceX = targetX - startX;
        int distanceY = targetY - startY;
        // Integer division drops any remainder. A target y of 80 on a 320-pixel screen gives a
        // distance of -240 and a step of -30, while -245 also gives -30 and ends 5 pixels below
        // the target.
        stepX = distanceX / NUM_FRAMES;
        stepY = distanceY / NUM_FRAMES;
        
        // set the initial position of the alert dialog
        currentX = startX;
        currentY = startY;
        
        // grab a snapshot of the current display screen
        Image bgImage = BrowserDisplay.getInstance().captureScreen(false);
        
        // grey out the background image if we are autodismissing the dialog
        if (owner.isAutoDismiss()) {
        
            // Greying happens only when the dialog auto-dismisses; otherwise the screen capture is
            // used as is.
            int[] rgb = new int[bgImage.getWidth() * bgImage.getHeight()];
            bgImage.getRGB(rgb, 0, width, 0, 0, width, height);
            for (int pos = 0; pos < rgb.length; ++pos) {
                    // get RGB values
                    int r = (rgb[pos] >> 16) & 0xff;
                    int g = (rgb[pos] >> 8) & 0xff;
                    // The grey level is weighted 30/59/11, so pure red 255 gives 76, pure green
                    // gives 150 and pure blue gives 28.
                    int b = rgb[pos] & 0xff;

                    // turn RGB into grey value
                    int greyValue = ((r * 30 / 100) + (g * 59 / 100) + 
                            (b * 11 / 100)) & 0xff;

                    // create the colour value for the grey colour
                    greyValue = greyValue << 16 | greyValue << 8 | greyValue;

                    // set colour
                    rgb[pos] = greyValue;
            }

            // Alpha is not processed, so the greyed backdrop is fully opaque.
            bgImage = Image.createRGBImage(rgb, width, height, false);
            
        }
        
        // The background is captured once here and reused for every frame and for the backdrop
        // shown in tick.
        backgroundImage = bgImage;
        
    }
    
    /**
     * Returns true if the transition is running, false otherwise.
     * @return true if the transition is running, false otherwise
     */
    public final boolean isRunning() {
        return running;
    }
    
    /**
     * Draw the image associated with this transition.
     * @param g graphics to draw it on
     */
    public final void drawFrame(Graphics g) {
        
        // The snapshot is rendered once, on the first call where the owner is valid. Until then
        // nothing at all is drawn, not even the background.
        if (snapshotImage == null) {
            
            // wait until the alert dialog is laid out
            if (!owner.isValid()) {
                return;
            }
            
            // get the full size of the widget
            int width = owner.getWidth();
            int height = owner.getHeight();
            
            // create the image
            Image image = Image.createImage(width, height);

            // grab graphics
            Graphics g2 = image.getGraphics();
            
            // fill with a grey background
            if (owner.isAutoDismiss()) {
                // Without this fill, areas the dialog leaves unpainted stay white, the initial
                // colour of a mutable image.
                g2.setColor(0x838383);
                g2.fillRect(0, 0, width, height);
            }
            
            // paint the dialog
            owner.paint(image.getGraphics());
            
            // The image is cached, so later changes to the dialog do not show during the
            // animation.
            snapshotImage = image;
            
        }        
        
        // write the background image
        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        
        // write the animated image
        g.drawImage(snapshotImage, currentX, currentY, 
                Graphics.LEFT | Graphics.TOP);
        
    }
    
    /**
     * Calculates the position of the transition according to the current time.
     * @return true if the transition is running, false otherwise
     */
    public final boolean tick() {
        
        // get the current time
        long now = System.currentTimeMillis();
        
        // if the number of frames is at the count, this transition is done
        if (frameIndex >= NUM_FRAMES) {
        
            // transition is no longer running
            running = false;
            
            // frameIndex stays at NUM_FRAMES, so every later call to tick repeats this block.
            BrowserDisplay display = BrowserDisplay.getInstance();
            
            // set the image item
            if (owner.isAutoDismiss()) {
                
                // The backdrop is shown before the dialog, and each is tagged with the key
                // handleCommand later sends.
                display.showWidget(new ImageItem(backgroundImage, ""), 
                        owner.getDismissAltKey());
                
            }
            
            // show the alert dialog
            display.showWidget(owner, owner.getDismissKey());
            
            // set the focused item so that key input reaches the alert
            display.setFocusedWidget(owner.getDefaultItem()); 

        } else {
            
            // minimum time between frames
            long frameTime = 30;
            
            // This allows at most one step per 30 ms. lastFrameTime starts at 0, so the first tick
            // always steps, and tick returns false one call after the eighth step.
            if ((now - lastFrameTime) >= frameTime) {
                
                lastFrameTime = now;
                  
                // increment the x and y positions based on the pre-calculated
                // step values
                currentX += stepX;
                
                // adjust y by wobble value to create spring-like effect
                currentY += wobbleOffsets[frameIndex] * stepY;
                
                ++frameIndex;
                
            }
            
        }

        // return the transition running state
        return running;
        
    }
    
}
