/*
 * Enumerates commands for file opening, paging, redrawing, auto-scroll, image display and seed
 * updates; each command's code is its ordinal.
 */
package app.reader.options;

public enum CommandType
{
    NONE,
    
    CMD_FILE_OPEN,
    CMD_SET_PAGE,
    CMD_SET_PAGE_TIFF,
    CMD_PAGE_PREV,
    CMD_PAGE_NEXT,
    CMD_SET_ROW,
    
    CMD_REDRAW,
    CMD_REDRAW_OPEN,
    CMD_REDRAW_IMAGE,
    CMD_REDRAW_THREAD,
    CMD_REDRAW_THREAD_CALC_POS,
    CMD_REDRAW_CACHE_CLEAR,
    CMD_DRAW_AND_SHOW_PAGE_INFO,
    
    CMD_AUTO_SCROLL_START,
    CMD_AUTO_SCROLL_STOP,
    CMD_AUTO_SCROLL_PAGE,
    CMD_AUTO_SCROLL_LINE,
    CMD_AUTO_SCROLL_PIXEL,
    CMD_AUTO_SCROLL_BLIND,
    
    CMD_SHOW_IMAGE,
    CMD_SHOW_IMAGE_OK,
    CMD_SHOW_IMAGE_TOON,
    
    CMD_FILE_SEED_UPDATE,
    ;

    public int getCode()
    {
        return ordinal();
    }

    /**
     * Looks up the code by ordinal, one constant at a time, and gives NONE for unknown codes.
     * Inserting a constant shifts the codes of every later one, so stored codes would map to
     * different commands.
     */
    public static CommandType fromCode(int code)
    {
        CommandType[] values = values();
        for (CommandType value : values)
        {
            if (code == value.getCode()) return value;
        }
        return NONE;
    }
}
