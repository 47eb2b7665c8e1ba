/*
 * Stands in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter (an Android
 * library, not a plain jar): the pass-through filter that the others extend. Filters here work on
 * ARGB pixels on the CPU.
 */
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageFilter {

    /** The filtered pixels of a w x h ARGB image; this filter leaves them unchanged. */
    public int[] filterPixels(int[] argb, int w, int h) {
        return argb;
    }

    protected static int clamp(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : Math.round(v));
    }
}
