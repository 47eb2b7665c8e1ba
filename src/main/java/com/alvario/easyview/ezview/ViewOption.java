package com.alvario.easyview.ezview;

import app.decode.QualityLevel;
import app.reader.options.BackColorMode;
import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;

import android.graphics.Rect;

public class ViewOption {
    /**
     * Codes are ordinals, so reordering the constants changes every stored code. An unknown code
     * maps to PERCENT.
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

    /**
     * reset restores the field defaults: scale 50, every edge 0.
     */
    public static class Margins {
        public int scale = 50;
        public int left = 0;
        public int right = 0;
        public int top = 0;
        public int bottom = 0;

        /**
         * Only the four edges are copied; scale has no place in the Rect.
         */
        public Rect toRect() {
            Rect rc = new Rect();
            rc.left = left;
            rc.right = right;
            rc.top = top;
            rc.bottom = bottom;
            return rc;
        }

        public void reset() {
            scale = 50;
            left = 0;
            right = 0;
            top = 0;
            bottom = 0;

        }
    }

    public final ViewController layoutConfig = new ViewController();
    public final Margins padding = new Margins();
    public PageViewMode fitMode = PageViewMode.AUTO;
    /**
     * Takes fitMode's initial value, AUTO. Later changes to fitMode are not carried over.
     */
    public PageViewMode scaleMode = fitMode;
    public ViewDirection pageDirection = ViewDirection.LEFT_RIGHT;
    public boolean dualPage = false;
    public boolean zoomLock = false;
    public BackColorMode backgroundColor = BackColorMode.BLACK;
    public int rotation = 0;
    public boolean keepAspect = false;
    public QualityLevel borderStyle = QualityLevel.NONE;
    public ScaleUnit sizeUnit = ScaleUnit.PERCENT;
    public int gapSize = 20;
    public boolean showPageNumber = true;
    public int thumbWidth=30;
    public int thumbHeight=30;
    public int thumbPadX=20;
    public int thumbPadY=20;
}
