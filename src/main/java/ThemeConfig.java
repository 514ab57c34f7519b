// 外观（主题）配置

public final class ThemeConfig {
    /**
     * Stays true only if the ini file loaded; otherwise the constructor returns before reading
     * anything, and every other field keeps its initial value.
     */
    public boolean valid = true;
    public String imagePath;
    public int bgColor;
    public int fontColor;
    public String logoPath;
    public int listBgColor;
    public int listFontColor;
    public int listFocusBgColor;
    public int listFocusFontColor;
    // 按钮色彩设定
    public int buttonFontColor = GameApp.textColor;
    public int buttonBackground1 = 0;
    /**
     * These initial values survive only a failed load, because a loaded file overwrites all button
     * colors and uses 0 for any missing key.
     */
    public int buttonBackground0 = GameApp.textColor;
    public int buttonBoldColor = 0;
    public int buttonDisableFontColor = 0;
    // 列表菜单色彩设定
    public int listMenuBackground;
    public int listMenuTitleBgColor;
    public int listMenuFontColor;
    public int listMenuFocusBgColor;
    public int listMenuFocusFontColor;
    // 主菜单色彩设定
    public int mainMenuBackground;
    public int iconWidth;
    public int iconHeight;
    public String focusImage;
    public ThemeConfig(String path) {
        IniFile ini = new IniFile(path);
        if (!ini.isLoaded()) {
            valid = false;
            return;
        }
        // image_path defaults to ini.basePath, and a value of "." is mapped to it as well, so
        // image names are joined to that path.
        imagePath = ini.getString("system", "image_path", ini.basePath);
        if (imagePath.equals(".")) {
            imagePath = ini.basePath;
        }
        bgColor = ini.getInt("flash_form", "bg_color", 16777215);
        fontColor = ini.getInt("flash_form", "font_color", 16777215);
        ini.getInt("flash_form", "progress_bg_color", 16777215);
        // This is plain concatenation, so imagePath must end with its separator: "img/" plus
        // "logo.png" gives "img/logo.png", and a missing key leaves just imagePath.
        logoPath = imagePath + ini.getString("flash_form", "logo_image", "");
        listBgColor = ini.getInt("list_form", "bg_color", 16777215);
        listFontColor = ini.getInt("list_form", "font_color", 0);
        // Unlike the other list_form colors, the focus background defaults to 0x00B400.
        listFocusBgColor = ini.getInt("list_form", "focus_bg_color", 0x00B400);
        listFocusFontColor = ini.getInt("list_form", "focus_font_color", 16777215);
        // 按钮色彩设定
        buttonBackground0 = ini.getInt("button", "background0", 0);
        buttonBackground1 = ini.getInt("button", "background1", 0);
        buttonFontColor = ini.getInt("button", "font_color", 0);
        buttonBoldColor = ini.getInt("button", "bold_color", 0);
        buttonDisableFontColor = ini.getInt("button", "disable_font_color", 0);
        // 列表菜单色彩设定
        listMenuBackground = ini.getInt("list_menu", "background", 0);
        listMenuTitleBgColor = ini.getInt("list_menu", "title_bg_color", 0);
        listMenuFontColor = ini.getInt("list_menu", "font_color", 0);
        listMenuFocusBgColor = ini.getInt("list_menu", "focus_bg_color", 0);
        listMenuFocusFontColor = ini.getInt("list_menu", "focus_font_color", 0);
        // 主菜单色彩设定
        mainMenuBackground = ini.getInt("main_menu", "background", 0);
        // Icon size defaults to 60 by 60 when the main_menu keys are missing.
        iconWidth = ini.getInt("main_menu", "icon_width", 60);
        iconHeight = ini.getInt("main_menu", "icon_height", 60);
        focusImage = imagePath + ini.getString("main_menu", "focus_image", "");
        // Runs after the last read, once every setting has been copied into fields.
        ini.clear();
    }
}
