package app.theme;

/**
 * A dialog style resolved for the current app settings: the dialog theme, the alert theme, the
 * name of its theme mode and how the window is laid out.
 */
public class ThemeInfo
{
    public int themeResId = 0;
    public int alertThemeResId = 0;
    public String styleName = "dark";
    public ThemeStyle style = ThemeStyle.DARK;
    public boolean fullscreen = false;
    /** Dark content (black text and tints) on a white dialog: set with fullscreen, the white background. */
    public boolean dark = false;
    public boolean edgeToEdge = false;
    public boolean fullWidth = false;
    public boolean transparent = false;
}
