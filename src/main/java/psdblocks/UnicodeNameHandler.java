package psdblocks;

public interface UnicodeNameHandler {
    void unicodeNameLoaded(String name);
}
