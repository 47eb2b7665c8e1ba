package com.alvario.easyview.ezview;

/**
 * The picture effects that a viewer applies to its pages (one set for text pages, one for
 * images); each flag is stored under its View.Effect.* key by the controller.
 */
public class ViewController {
    public boolean blur;
    public boolean blurMore;
    public boolean bold;
    public boolean boldMore;
    public boolean contrast;
    public boolean dark;
    public boolean darkMore;
    public boolean gamma;
    public boolean gray;
    public boolean invert;
    public boolean sepia;
    public boolean sharp;
    public boolean toon;
    public boolean textArt;
    public boolean textArtMore;
    public boolean textArtLow;

    public ViewController() {
    }

    /** A copy of other's flags (a dialog works on a copy and writes it back when it closes). */
    public ViewController(ViewController other) {
        if (other == null) {
            return;
        }
        blur = other.blur;
        blurMore = other.blurMore;
        bold = other.bold;
        boldMore = other.boldMore;
        contrast = other.contrast;
        dark = other.dark;
        darkMore = other.darkMore;
        gamma = other.gamma;
        gray = other.gray;
        invert = other.invert;
        sepia = other.sepia;
        sharp = other.sharp;
        toon = other.toon;
        textArt = other.textArt;
        textArtMore = other.textArtMore;
        textArtLow = other.textArtLow;
    }

    /** True when any effect is on. */
    public boolean hasAny() {
        return blur || blurMore || bold || boldMore || contrast || dark || darkMore || gamma || gray
                || invert || sepia || sharp || toon || textArt || textArtMore || textArtLow;
    }

    public boolean isEnabled() {
        return hasAny();
    }
}
