/*
 * Names what a swipe gesture controls: nothing, brightness, TTS or auto-scroll.
 */
package app.reader.options;

public enum TouchSwipeMode
{
    NONE, // 미사용
    BRIGHT_CONTROL,
    TTS,
    AUTO_SCROLL,
}
