package app.theme;

/**
 * The look a dialog asks for. AUTO styles follow the app's theme mode; _FULL styles take the
 * whole window width. EasyDialog and BaseDialog resolve a style to its resources.
 */
public enum ThemeStyle
{
    AUTO,
    AUTO_FULL,
    BLACK,
    BLACK_FULL,
    DARK,
    DARK_FULL,
    DIALOG,
    LIGHT,
    LIGHT_FULL;
}
