/*
 * Stands in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter (an
 * Android library, not a plain jar): contrast from 0.0 to 4.0 around mid grey, 1.0 leaving the
 * image as is.
 */
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageContrastFilter extends GPUImageFilter {
    private final float contrast;

    public GPUImageContrastFilter() {
        this(1.2f);
    }

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public int[] filterPixels(int[] argb, int w, int h) {
        int[] out = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            out[i] = (c & 0xFF000000)
                    | clamp(((((c >> 16) & 0xFF) - 127.5f) * contrast) + 127.5f) << 16
                    | clamp(((((c >> 8) & 0xFF) - 127.5f) * contrast) + 127.5f) << 8
                    | clamp((((c & 0xFF) - 127.5f) * contrast) + 127.5f);
        }
        return out;
    }
}
