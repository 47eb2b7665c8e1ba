package app.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Smooths fine noise before sharpening: each pixel moves toward the average of its 3x3
 * neighbourhood by the given fraction (0 leaves the image as is, 1 is a full 3x3 blur).
 */
public class ScaleFilter extends GPUImageFilter {
    private final float amount;

    public ScaleFilter(float amount) {
        this.amount = amount;
    }

    @Override
    public int[] filterPixels(int[] argb, int w, int h) {
        int[] out = new int[argb.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx, yy = y + dy;
                        if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                        int c = argb[yy * w + xx];
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                int c = argb[y * w + x];
                out[y * w + x] = (c & 0xFF000000)
                        | clamp(mix((c >> 16) & 0xFF, r / (float) n)) << 16
                        | clamp(mix((c >> 8) & 0xFF, g / (float) n)) << 8
                        | clamp(mix(c & 0xFF, b / (float) n));
            }
        }
        return out;
    }

    private float mix(int value, float average) {
        return value + (average - value) * amount;
    }
}
