/*
 * Stands in for GPUImage's jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter (an
 * Android library, not a plain jar): a box blur; blurSize 1.0 averages over a 9-pixel span, and
 * the span grows and shrinks with it.
 */
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageBoxBlurFilter extends GPUImageFilter {
    private final float blurSize;

    public GPUImageBoxBlurFilter(float blurSize) {
        this.blurSize = blurSize;
    }

    @Override
    public int[] filterPixels(int[] argb, int w, int h) {
        int radius = Math.max(1, Math.round(4 * blurSize));
        return blur(blur(argb, w, h, radius, true), w, h, radius, false);
    }

    /** One pass of a box blur along rows (horizontal) or columns. */
    static int[] blur(int[] in, int w, int h, int radius, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[horizontal ? line * w + k : k * w + line];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
