/*
 * Mutable holder for per-view display settings, with defaults set by field initialisers. ScaleUnit
 * converts to and from stored integer codes. Margins holds crop edges plus a centre value, and
 * Effects gathers image filter flags.
 */
package com.alvario.easyview.ezview;

import app.decode.QualityLevel;
import app.reader.options.BackColorMode;
import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;

import android.graphics.Rect;

public class ViewOption {
    /**
     * Codes are ordinals, PIXEL 0 and PERCENT 1, so reordering the constants changes stored
     * values. fromCode returns PERCENT for any unknown code, such as 7.
     */
    public enum ScaleUnit {PIXEL, PERCENT;
        public int getCode() {
            return this.ordinal();
        }

        public static ScaleUnit fromCode(int code) {
            for (ScaleUnit u : values()) {
                if (code == u.getCode()) return u;
            }
            return PERCENT;
        }
    }

    public static class Margins {
        /**
         * Defaults are centre 50 and every edge 0; reset restores exactly these.
         */
        public int center = 50;
        public int left = 0;
        public int right = 0;
        public int top = 0;
        public int bottom = 0;

        /**
         * Copies the four edges into a new Rect on each call; center is not included.
         */
        public Rect getRect() {
            Rect rc = new Rect();
            rc.left = left;
            rc.right = right;
            rc.top = top;
            rc.bottom = bottom;
            return rc;
        }

        public void reset() {
            center = 50;
            left = 0;
            right = 0;
            top = 0;
            bottom = 0;

        }
    }

    public final ViewController layoutConfig = new ViewController();
    public final Margins cut = new Margins();
    public PageViewMode pageMode = PageViewMode.AUTO;
    /**
     * Takes pageMode's initial value, AUTO. Later changes to pageMode are not carried over.
     */
    public PageViewMode splitMode = pageMode;
    public ViewDirection viewDirect = ViewDirection.LEFT_RIGHT;
    public boolean dualPage = false;
    public boolean zoomLock = false;
    public BackColorMode backColorMode = BackColorMode.BLACK;
    public int rotation = 0;
    public boolean keepAspect = false;
    public QualityLevel autoCrop = QualityLevel.NONE;
    /**
     * Unit of pageGap; the defaults are PERCENT with a gap of 20.
     */
    public ScaleUnit pageGapType = ScaleUnit.PERCENT;
    public int pageGap = 20;
    public boolean showPageNumber = true;
    public int thumbWidth=30;
    public int thumbHeight=30;
    public int thumbPadX=20;
    public int thumbPadY=20;
    /** The split mode in force: splitMode as set, kept apart from the page mode resolved from it. */
    public PageViewMode splitModeReal = splitMode;
    public boolean cutSpace = false;
    public boolean shuffle = false;
    public boolean stretch = false;
    /** The colour and detail effects last set on the view. */
    public final Effects effects = new Effects();

    /**
     * Every flag starts false because none has an initialiser.
     */
    public static class Effects {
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
        public boolean textArt;
        public boolean textArtLow;
        public boolean textArtMore;
        public boolean toon;
    }
}
