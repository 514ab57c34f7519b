import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Represents an alert window.
 */
public final class AlertDialog extends Container implements CommandHandler {
    
    // alert buttons
    private AlertCommand yesButton;
    private AlertCommand noButton;
    private AlertCommand okButton;
    private AlertCommand cancelButton;
    
    // default alert item
    private BrowserWidget defaultItem;
    
    // widget the user was on prior to the alert being displayed
    private BrowserWidget previousItem;
    
    // key to send when the alert is dismissed
    private int dismissKey = 4;
    
    // handset specific alternative key to send when the alert is dismissed
    private int dismissAltKey = 3;    
    
    // display image of user's screen as the background image of the dialog
    private boolean autoDismiss = true;
    
    /**
     * Creates an alert window with the specified message and buttons.
     * @param message message to display
     * @param specifiedImage screen body image
     * @param numButtons set of buttons to show
     * @param defaultIndex button to make the default
     */
    public AlertDialog(String message, Image specifiedImage, byte numButtons, 
            byte defaultIndex) {
        // The message panel and the button panel are added to this container at the end of the
        // constructor, message first.
        super(new ContainerLayout(1));

        // The null check runs before the display is read, so a rejected alert never captures the
        // current widget.
        if (message == null) {
            throw new NullPointerException("Alert message cannot be null.");
        }
        
        // set the previous widget
        BrowserDisplay display = BrowserDisplay.getInstance();
        // This is captured before the dialog is shown, so handleCommand can hand focus back to it.
        // It may be null, and handleCommand skips the restore in that case.
        previousItem = display.getCurrentWidget();

        // calculate the width and height of the dialog        
        int width = ((Displayable) display).getWidth();
        // The dialog takes three quarters of the screen width. For example, a 240-pixel display
        // gives itemWidth 180, and each half-width button gets 90.
        int height = ((Displayable) display).getHeight();
        
        // these should be set to the widest widths and tallest heights
        int itemWidth = width * 3 / 4;
        
        // the button panel at the bottom, image at the top-left, and text to 
        // its right
        Container buttonPanel = null;
        Container messagePanel = new Container(new ContainerLayout(0));
        messagePanel.markDirty(true);
        
        // fetch the config store
        ConfigStore config = BrowserDisplay.getConfig();

        
        // Any exception while building buttons is logged and not rethrown. Construction carries on
        // with whatever buttonPanel and defaultItem hold at that point.
        try {
            
            // create buttons
            switch (numButtons) {
                
                // A value of 2 gives a single Ok button that is always the default. defaultIndex
                // is ignored here.
                case 2: {
                    
                    // create the button panel layout
                    buttonPanel = new Container(new GridLayout(1, 1));
                    
                    // create the ok button
                    ButtonBar okButtonBar = new ButtonBar((byte) 5);
                    // The button label is taken from the command, so the text shown and the
                    // command bound to the button stay in step.
                    okButton = new AlertCommand(Localizer.translate("Ok"), 
                            Command.OK, 1);
                    okButtonBar.setLabel(okButton.getLabel());
                    okButtonBar.setWidth(itemWidth);
                    okButtonBar.setCommand(okButton);
                    // This is marked default and stored in defaultItem so AlertTransition.tick can
                    // give it focus once the dialog is shown.
                    okButtonBar.setDefault(true);
                    
                    // set as the default item
                    defaultItem = okButtonBar;
                    
                    okButtonBar.setFgColor(config.getColor(
                            "alert.fg.color"));
                    okButtonBar.setBgColor(config.getColor(
                            "alert.bg.color"));
                    okButtonBar.setAlignment(33);
                    // Every button reports to this dialog, so any press goes through
                    // handleCommand, which sends the dismiss keys and restores focus.
                    okButtonBar.setCommandListener(this);
                    
                    // add the button
                    buttonPanel.add(okButtonBar);    
                    
                    // readjust the width to be the width of the container
                    buttonPanel.setPreferredSize(itemWidth, 
                            okButtonBar.getPreferredSize()[1]);
                    
                    break;
                    
                }

                // A value of 6 gives a single Cancel button that is always the default.
                // defaultIndex is ignored here.
                case 6: {
                    
                    // create the button panel layout
                    buttonPanel = new Container(new GridLayout(1, 1));
                    
                    // create the cancel button
                    ButtonBar cancelButtonBar = new ButtonBar((byte) 5);
                    cancelButton = new AlertCommand(Localizer.translate("Cancel"), 
                            Command.CANCEL, 1);
                    cancelButtonBar.setLabel(cancelButton.getLabel());
                    cancelButtonBar.setWidth(itemWidth);
                    cancelButtonBar.setCommand(cancelButton);
                    cancelButtonBar.setDefault(true);
                    
                    // set as the default item
                    defaultItem = cancelButtonBar;
                    
                    cancelButtonBar.setFgColor(config.getColor(
                            "alert.fg.color"));
                    cancelButtonBar.setBgColor(config.getColor(
                            "alert.bg.color"));
                    cancelButtonBar.setAlignment(33);
                    cancelButtonBar.setCommandListener(this);
                    
                    // add the button
                    buttonPanel.add(cancelButtonBar);    

                    // readjust the width to be the width of the container
                    buttonPanel.setPreferredSize(itemWidth, 
                            cancelButtonBar.getPreferredSize()[1]);
                    
                    break;
                    
                }
                
                // A value of 4 gives Yes and No side by side, each half of itemWidth. defaultIndex
                // 2 makes Yes the default and 3 makes No the default; any other value leaves
                // defaultItem null.
                case 4: {
                    
                    // create the button panel layout
                    buttonPanel = new Container(new GridLayout(1, 2));
                    
                    // create the yes button
                    ButtonBar yesButtonBar = new ButtonBar((byte) 5);
                    yesButton = new AlertCommand(Localizer.translate("Yes"), 
                            Command.OK, 1);
                    yesButtonBar.setLabel(yesButton.getLabel());
                    yesButtonBar.setWidth(itemWidth / 2);
                    yesButtonBar.setCommand(yesButton);

                    // Only the button matching defaultIndex is marked default and becomes
                    // defaultItem.
                    if (defaultIndex == 2){
                        
                        yesButtonBar.setDefault(true);
                        
                        // set as the default item
                        defaultItem = yesButtonBar;
                        
                    }

                    yesButtonBar.setFgColor(config.getColor(
                            "alert.fg.color"));
                    yesButtonBar.setBgColor(config.getColor(
                            "alert.bg.color"));
                    yesButtonBar.setAlignment(33);
                    yesButtonBar.setCommandListener(this);
                    
                    buttonPanel.add(yesButtonBar);
                    
                    // create the no button
                    ButtonBar noButtonBar = new ButtonBar((byte) 5);
                    noButton = new AlertCommand(Localizer.translate("No"), 
                            Command.OK, 1);
                    noButtonBar.setLabel(noButton.getLabel());
                    noButtonBar.setWidth(itemWidth / 2);
                    noButtonBar.setCommand(noButton);

                    if (defaultIndex == 3){
                        
                        noButtonBar.setDefault(true);
                        
                        // set as the default item
                        defaultItem = noButtonBar;
                        
                    }

                    noButtonBar.setFgColor(config.getColor(
                            "alert.fg.color"));
                    noButtonBar.setBgColor(config.getColor(
                            "alert.bg.color"));
                    noButtonBar.setAlignment(33);
                    noButtonBar.setCommandListener(this);
                    
                    buttonPanel.add(noButtonBar);
                    
                    // readjust the width to be the width of the container
                    buttonPanel.setPreferredSize(itemWidth, 
                            noButtonBar.getPreferredSize()[1]);

                    break;
                    
                }
                
                // A value of 5 gives Yes, No and Cancel in three columns, each sized to itemWidth
                // / 3. defaultIndex 2, 3 or 4 picks Yes, No or Cancel; any other value leaves
                // defaultItem null.
                case 5: {

                    // create the button panel layout
                    buttonPanel = new Container(new GridLayout(1, 3));
                    
                    // create the yes button
                    ButtonBar yesButtonBar = new ButtonBar((byte) 5);
                    yesButton = new AlertCommand(Localizer.translate("Yes"), 
                            Command.OK, 1);
                    yesButtonBar.setLabel(yesButton.getLabel());
                    yesButtonBar.setWidth(itemWidth / 3);
                    yesButtonBar.setCommand(yesButton);

                    if (defaultIndex == 2){
                        
                        yesButtonBar.setDefault(true);
                        
                        // set as the default item
                        defaultItem = yesButtonBar;
                        
                    }

                    yesButtonBar.setFgColor(config.getColor(
                            "alert.fg.color"));
                    yesButtonBar.setBgColor(config.getColor(
                            "alert.bg.color"));
                    yesButtonBar.setAlignment(33);
                    yesButtonBar.setCommandListener(this);
                    
                    buttonPanel.add(yesButtonBar);
                    
                    // create the no button
                    ButtonBar noButtonBar = new ButtonBar((byte) 5);
                    noButton = new AlertCommand(Localizer.translate("No"), 
                            Command.OK, 1);
                    noButtonBar.setLabel(noButton.getLabel());
                    noButtonBar.setWidth(itemWidth / 3);
                    noButtonBar.setCommand(noButton);

                    if (defaultIndex == 3){
                        
                        noButtonBar.setDefault(true);
                        
                        // set as the default item
                        defaultItem = noButtonBar;
                        
                    }

                    noButtonBar.setFgColor(config.getColor(
                            "alert.fg.color"));
                    noButtonBar.setBgColor(config.getColor(
                            "alert.bg.color"));
                    noButtonBar.setAlignment(33);
                    noButtonBar.setCommandListener(this);
                    
                    buttonPanel.add(noButtonBar);
                    
                    // create the cancel button
                    ButtonBar cancelButtonBar = new ButtonBar((byte) 5);
                    cancelButton = new AlertCommand(Localizer.translate("Cancel"), 
                            Command.OK, 1);
                    cancelButtonBar.setLabel(cancelButton.getLabel());
                    cancelButtonBar.setWidth(itemWidth / 3);
                    cancelButtonBar.setCommand(cancelButton);

                    if (defaultIndex == 4){
                        
                        cancelButtonBar.setDefault(true);
                        
                        // set as the default item
                        defaultItem = cancelButtonBar;
                        
                    }

                    cancelButtonBar.setFgColor(config.getColor(
                            "alert.fg.color"));
                    cancelButtonBar.setBgColor(config.getColor(
                            "alert.bg.color"));
                    cancelButtonBar.setAlignment(33);
                    cancelButtonBar.setCommandListener(this);
                    
                    // add the button
                    buttonPanel.add(cancelButtonBar);

                    // readjust the width to be the width of the container
                    buttonPanel.setPreferredSize(itemWidth, 
                            cancelButtonBar.getPreferredSize()[1]);
                    
                    break;
                    
                }
                
                // Any other numButtons value falls back to a single default Ok button, the same as
                // case 2.
                default: {
                    
                    // create the button panel layout
                    buttonPanel = new Container(new GridLayout(1, 1));
                    
                    ButtonBar okButtonBar = new ButtonBar((byte) 5);
                    okButton = new AlertCommand(Localizer.translate("Ok"), 
                            Command.OK, 1);
                    okButtonBar.setLabel(okButton.getLabel());
                    okButtonBar.setWidth(itemWidth);
                    okButtonBar.setCommand(okButton);
                    okButtonBar.setDefault(true);
                    
                    // set as the default item
                    defaultItem = okButtonBar;
                    
                    okButtonBar.setFgColor(config.getColor(
                            "alert.fg.color"));
                    okButtonBar.setBgColor(config.getColor(
                            "alert.bg.color"));
                    okButtonBar.setAlignment(33);
                    okButtonBar.setCommandListener(this);
                    
                    buttonPanel.add(okButtonBar);    
                    
                    // readjust the width to be the width of the container
                    buttonPanel.setPreferredSize(itemWidth, 
                            okButtonBar.getPreferredSize()[1]);
                    
                }
                
            }

        } catch (Exception e) {
            Logger.error("Failed to create Alert.", e);
        }
        
        // set the max height to the max nonscrollbar height
        int itemHeight = height / 6;
        
        // width left for the message text
        int textWidth = itemWidth;
        
        // adjust according to the size of the graphics
        if (specifiedImage != null) {
            // The image goes before the text, and the text gets itemWidth minus the image width.
            // For example, 180 - 48 = 132 pixels.
            ImageItem image = new ImageItem(specifiedImage, "");
            image.setAlignment(9);
            image.invalidate();
        
            // alter the maximum height
            int imageHeight = specifiedImage.getHeight();
            // The height is the larger of a sixth of the screen and the image height. On a
            // 320-pixel-high screen that is 53, so a 64-pixel image raises it to 64.
            itemHeight = imageHeight > itemHeight ? imageHeight : itemHeight;

            // reduce the text width by the image width
            textWidth -= specifiedImage.getWidth();

            // add image
            messagePanel.add(image);
        }
        
        // add the message
        StringItem stringItem = new StringItem(message, textWidth);
        // The font and alignment are set before the text height is read below.
        stringItem.setFont(config.getFont("alert.font"));
        stringItem.setAlignment(20);
        stringItem.invalidate();
        
        // add the text panel
        messagePanel.add(stringItem);
        
        // adjust the height according to the text height
        int fontHeight = stringItem.getTextHeight() + 8;
        // The text height plus 8 wins if it is taller. For example, a text height of 60 gives 68,
        // which beats 53.
        itemHeight = (fontHeight > itemHeight) ? fontHeight : itemHeight;
        // The inner panel keeps this uncapped height; only the scrollable wrapper below is
        // limited.
        messagePanel.setPreferredSize(itemWidth, itemHeight);
        
        // calculate the maximum message height (3/4th of the screen)
        int maxHeight = 3 * ((Displayable) BrowserDisplay.getInstance()).getHeight() / 4;
        
        // keep the message panel no higher than the max height
        if (itemHeight > ((maxHeight))) {
            // The wrapper is capped at three quarters of the screen height, so 320 gives 240.
            // Content taller than that has to scroll inside the wrapper.
            itemHeight = maxHeight;
        }
        
        // wrap the message in a parser object so that it can be scrolled
        DocumentParser messagePanel_ = new DocumentParser(messagePanel, 1, false);
        // Scrolling lets the capped wrapper show a message panel taller than itemHeight.
        messagePanel_.scrollable = true;
        
        // set the preferred size
        messagePanel_.setPreferredSize(itemWidth, itemHeight);    
        
        // add the message panel
        add(messagePanel_);
        
        // add the button panel
        add(buttonPanel);
        
        // set my preferred size
        int[] size = buttonPanel.getContentSize();
        // The dialog height is the capped message height plus the button panel's content height.
        // For example, 240 + 20 = 260.
        int myHeight = itemHeight + size[1];
        
        setPreferredSize(itemWidth, myHeight);

    }
    
    /**
     * Handle a command action.
     * @param c command object
     * @param w widget the command was performed on
     */
    public final void handleCommand(Command c, BrowserWidget w) {

        boolean eventToFramework = (c == okButton || c == yesButton || 
            c == noButton || c == cancelButton);
        
        // send the dismiss key to the display
        BrowserDisplay.getInstance().sendKey(dismissKey);
        
        // send the alternative key (for handsets which use a different key)
        if (autoDismiss) {
            // AlertTransition.tick shows the dialog with dismissKey and the greyed backdrop with
            // dismissAltKey, only when autoDismiss is set. Sending both keys mirrors that pairing.
            BrowserDisplay.getInstance().sendKey(dismissAltKey);
        }
        
        // restore the previous item
        if (previousItem != null) {
            // Focus goes back to the widget that had it when the alert was constructed.
            previousItem.setFocused(true);
            BrowserDisplay.getInstance().setFocusedWidget(previousItem);
        }
        
        // pass this widget's command on to its listener
        if (eventToFramework && commandListener != null) {
            // The pressed button's command goes on, so the listener can tell the buttons apart.
            commandListener.handleCommand(c, this);
        }
        
    }

    /**
     * Handle a command on a J2ME displayable.
     * @param c command object
     * @param d displayable the command occurred on
     */    
    public final void commandAction(Command c, Displayable d) {

        // not used
        
    }
    
    /**
     * Returns the widget to be focused for use in a transition.
     * @return item to focus
     */
    public final BrowserWidget getDefaultItem() {
        // This may be null when the buttons failed to build, or when case 4 or 5 got a
        // defaultIndex that matched no button.
        return defaultItem;
    }
        
    /**
     * Returns the dismiss key.
     * @return dismiss key
     */
    public final int getDismissKey() {
        return dismissKey;
    }
    
    /**
     * Returns the alternative dismiss key.
     * @return alternative dismiss key
     */
    public final int getDismissAltKey() {
        return dismissAltKey;
    }
    
    /**
     * Returns true if the greyed-out screen is shown behind the alert and the
     * alternative dismiss key is sent, false otherwise.
     * @return true if the greyed-out screen is shown, false otherwise
    */
    public final boolean isAutoDismiss() {
        // autoDismiss is only set by its initializer, so this returns true.
        return autoDismiss;
    }
    
}
