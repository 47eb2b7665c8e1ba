package types;

/**
 * What a viewer's confirm dialog does when the user agrees: leave the app, leave the viewer, or
 * open the last, the next or a chosen file.
 */
public enum ExitAction
{
    APP_EXIT,
    VIEW_EXIT,
    OPEN_LAST,
    OPEN_NEXT,
    OPEN_TEXT_SELECT;
}
