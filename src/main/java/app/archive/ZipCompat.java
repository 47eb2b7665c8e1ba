package app.archive;

/**
 * 아무 동작도 하지 않는 준비 메서드만 가진 클래스.
 */
public abstract class ZipCompat {

    /**
     * Callers invoke this before building an MS949 stream. It has no effect.
     */
    public static void prepare() {
    }
}
