import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Show the hot key setting form to allow the user to change what key maps to what hot key.
 */
public final class HotKeySettingForm extends MenuForm {

    /**
     * Constructor to set up the list of hotkeys.
     */
    public HotKeySettingForm() {
        super("\u81ea\u5b9a\u4e49\u5feb\u6377\u952e");
        waitingForKey=false;
        entries=null;
        saveButton=new MenuNode("\u4fdd\u5b58");

        setBackText("\u53d6\u6d88");
        addItem(saveButton);

        final int textColor = GameApp.textColor;
        if (GameApp.skin != null) {
            final int ink = GameApp.skin.listFontColor;
            final int curItemBack = GameApp.skin.listFocusBgColor;
            final int curItemSelected = GameApp.skin.listFocusFontColor;
        }
        active=false;
    }
    

    /**
     * Retrieve the entries for the hot key list and adds them to the menu.
     */
    public final void onHide() {
    	// Each item is inserted at index 0, so entries appear in reverse order above the save
    	// item. Item data is the shared HotKeyEntry, so edits change the manager's entries
    	// directly.
    	entries = HotKeyManager.getInstance().getEntries();
        for(int i=0; i<entries.size(); i++){
        	HotKeyEntry entry = (HotKeyEntry) entries.elementAt(i);
        	// Unbound entries get a fixed label instead of a call to getKeyName.
        	if(entry.mappedKey==Integer.MIN_VALUE)
        		insertItem(0, entry.name + " (\u65e0)",entry);
        	else
        		insertItem(0, entry.name + " (" + ((Canvas)getRoot()).getKeyName(entry.mappedKey) + ")",entry);
        }
        super.onHide();

    } 
    /**
     * Handles menu commands; the save button stores the hot keys and closes the form.
     *
     * @param s The selected command
     */
    public final void handle(MessageInfo s) {
        // Edits already live in the shared entries; this only persists them and closes the form.
        if(s==saveButton) {
        	HotKeyManager.getInstance().save();
            requestClose();
            return;
        }
        super.handle(s);
    }

    /**
     * Assigns the pressed key to the selected entry, or clears it. The right key waits for the
     * next key to assign, the left key clears the binding, and the menu and up/down keys go to the menu.
     *
     * @param keyCode The keycode to assign.
     * @return Returns <code>true</code> if the key was handled here.
     */
    public final boolean isKeyHeld(int keyCode) {
        try {
            reset();
            // In waiting mode the next key of any kind, menu keys included, becomes the binding
            // and is saved at once.
            if(waitingForKey)
            {
                ListRow kci = getSelectedItem();
                HotKeyEntry ce = (HotKeyEntry)kci.data;
                ce.mappedKey=keyCode;
                kci.setTitle(ce.name + " (" + ((Canvas)getRoot()).getKeyName(ce.mappedKey) + ")");
                waitingForKey=false;
                HotKeyManager.getInstance().save();
                return true;
            }
            else
            {
                // Outside waiting mode, the navigation keys go to the menu and are never bound.
                if(keyCode==KeyMap.leftMenuKey || keyCode==KeyMap.rightMenuKey || keyCode==KeyMap.upKey || keyCode==KeyMap.downKey)
                    return super.isKeyHeld(keyCode);
                else if(keyCode==KeyMap.rightKey)
                {
                    // The right key clears the binding and waits for the next key to bind.
                    waitingForKey=true;
                    ListRow kci = getSelectedItem();
                    HotKeyEntry ce = (HotKeyEntry)kci.data;
                    ce.mappedKey=Integer.MIN_VALUE;
                    kci.setTitle(ce.name+"( ? )");
                    return true;
                }
                else if(keyCode==KeyMap.leftKey)
                {
                    ListRow kci = getSelectedItem();
                    HotKeyEntry ce = (HotKeyEntry)kci.data;
                    ce.mappedKey = Integer.MIN_VALUE;
                    kci.setTitle(ce.name + " (\u65e0)");
                    return true;
                }
                // Any other key toggles: its current binding unbinds it, otherwise it becomes the
                // binding. Unlike waiting mode, this is saved only by the save item.
                ListRow kci = getSelectedItem();
                HotKeyEntry ce = (HotKeyEntry)kci.data;
                if(ce.mappedKey == keyCode) {
                    ce.mappedKey = Integer.MIN_VALUE;
                    kci.setTitle(ce.name + " (\u65e0)");
                    return true;
                } 
                else {
                    ce.mappedKey=keyCode;
                }
                kci.setTitle(ce.name + " (" + ((Canvas)getRoot()).getKeyName(ce.mappedKey) + ")");
                return true;
            }
        }
        catch(Exception e) {
            new StringBuffer("HotKeySettingForm keyReleased:").append(e).toString();
            GameApp.hookStop();
            return true;
        }
    }

    /**
     * Paints the form, ignoring exceptions raised while painting.
     *
     * @param g The graphics context
     */
    public final void paintSelf(Graphics g) {
        // Exceptions from painting are swallowed so that they do not leave paintSelf.
        try {
            super.paintSelf(g);
        } catch (Exception e) {
            GameApp.hookResume();
        }
    }

    /**
     * True if we are waiting for a key.
     */
    private boolean waitingForKey;

    /**
     * The vector holding the hot keys entries.
     */
    private Vector entries;
    /**
     * The save menu item.
     */
    private MenuNode saveButton;
}
