package app.reader.options;

/**
 * NONE is ordinal 0, and the corners follow as 1 to 4.
 */
public enum TouchCorner
{
    NONE        ,
    TOP_LEFT    , // 상좌
    TOP_RIGHT   , // 상우
    BOTTOM_LEFT , // 하좌
    BOTTOM_RIGHT, // 하우
}
