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
}
