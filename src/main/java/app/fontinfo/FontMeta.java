package app.fontinfo;

/**
 * The names a font file gives itself: the English name and, when the font has one, its Korean
 * name (shown to Korean users instead).
 */
public class FontMeta {
    private final String name;
    private final String altName;

    public FontMeta(String name, String altName) {
        this.name = name == null ? "" : name;
        this.altName = altName == null ? "" : altName;
    }

    public String getName() {
        return name;
    }

    public String getAltName() {
        return altName;
    }
}
