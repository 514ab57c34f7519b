/*
 * Loads skin colors and image paths from an INI configuration named by the constructor argument,
 * with a default for every key read. If loading fails, valid becomes false and every field keeps
 * its initializer; the five button fields have their own initial values and the rest are zero or
 * null. Image paths are built by appending file names to imagePath.
 */
package unnamed;

public final class SkinConfig{

    /**
     * Becomes false only when the INI configuration fails to load, in which case no other field is
     * assigned.
     */
    public boolean valid = true;
    public String imagePath;
    public int bgColor;
    public int fontColor;
    public String logoImagePath;
    public int listBgColor;
    public int listFontColor;
    public int listFocusBgColor;
    public int listFocusFontColor;
    /**
     * These initializers survive only when loading fails; on success each button field is
     * overwritten with a default of 0.
     */
    public int buttonFontColor = 0xFFFFFF;
    public int buttonBackground1 = 0x00B400;
    public int buttonBackground0 = 0xFFFFFF;
    public int buttonBoldColor = 0;
    public int buttonDisableFontColor = 0;
    public int menuBackground;
    public int menuTitleBgColor;
    public int menuFontColor;
    public int menuFocusBgColor;
    public int menuFocusFontColor;
    public int mainMenuBackground;
    public int iconWidth;
    public int iconHeight;
    public String focusImagePath;

    public SkinConfig(String skinName) {
        IniConfig config = new IniConfig(skinName);
        if (!config.isLoaded()) {
            valid = false;
            return;
        }
        // imagePath defaults to the config's basePath, and a literal "." is also replaced by it,
        // so image names resolve against basePath.
        imagePath = config.getString("system", "image_path", config.basePath);
        if(imagePath.equals(".")){
            imagePath = config.basePath;
        }
        bgColor = config.getInt("flash_form", "bg_color", 0xFFFFFF);
        fontColor = config.getInt("flash_form", "font_color", 0xFFFFFF);
        config.getInt("flash_form", "progress_bg_color", 0xFFFFFF);
        // Logo and focus paths are plain concatenation, e.g. imagePath "skin/" with logo_image
        // "logo.png" gives "skin/logo.png". No separator is inserted, and a missing key yields
        // imagePath alone.
        logoImagePath = imagePath + config.getString("flash_form", "logo_image", "");
        listBgColor = config.getInt("list_form", "bg_color", 0xFFFFFF);
        listFontColor = config.getInt("list_form", "font_color", 0);
        listFocusBgColor = config.getInt("list_form", "focus_bg_color", 0xb400);
        listFocusFontColor = config.getInt("list_form", "focus_font_color", 0xFFFFFF);
        buttonBackground0 = config.getInt("button", "background0", 0);
        buttonBackground1 = config.getInt("button", "background1", 0);
        buttonFontColor = config.getInt("button", "font_color", 0);
        buttonBoldColor = config.getInt("button", "bold_color", 0);
        buttonDisableFontColor = config.getInt("button", "disable_font_color", 0);

        menuBackground = config.getInt("list_menu", "background", 0);
        menuTitleBgColor = config.getInt("list_menu", "title_bg_color", 0);
        menuFontColor = config.getInt("list_menu", "font_color", 0);
        menuFocusBgColor = config.getInt("list_menu", "focus_bg_color", 0);
        menuFocusFontColor = config.getInt("list_menu", "focus_font_color", 0);

        mainMenuBackground = config.getInt("main_menu", "background", 0);
        // Icon size defaults to 60 by 60 when the main_menu keys are absent.
        iconWidth = config.getInt("main_menu", "icon_width", 60);
        iconHeight = config.getInt("main_menu", "icon_height", 60);
        focusImagePath = imagePath + config.getString("main_menu", "focus_image", "");

    }
}
