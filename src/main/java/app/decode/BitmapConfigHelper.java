/*
 * Holds the decode limits for one quality level (maximum width and height plus a compression
 * quality) and turns an image's original size into a power-of-two sample size for decoding.
 * Construction loads the level stored in the app settings through resetToDefault, and setMode or
 * applyLevel later swap in another level's bounds. AUTO is resolved to MID before any bounds are
 * picked, so quality never holds AUTO afterwards. computeSampleSpec reads the current maxima, so
 * the level must be set before it is called for the result to match that level.
 */
package app.decode;

import android.graphics.Bitmap;

import com.alvario.easyview.MyApp;

public class BitmapConfigHelper {

    /**
     * Result of computeSampleSpec: the decoded size after halving or doubling, and the sampleSize
     * that reaches it, starting from 1 (no subsampling).
     */
    public static class SampleSpec {
        public int width;
        public int height;
        public int sampleSize;

        public SampleSpec(int width, int height) {
            this.width = width;
            this.height = height;
            this.sampleSize = 1;
        }
    }

    private int maxWidth;
    private int maxHeight;
    public CacheConfig quality;
    private int compressQuality;

    /**
     * Keeps the level exactly as passed to setMode, including AUTO, while quality holds the
     * resolved level.
     */
    private CacheConfig requestedLevel = CacheConfig.AUTO;
    private CacheConfig initialLevel = CacheConfig.AUTO;

    /**
     * The values set here are replaced at once by resetToDefault, so the level stored in the app
     * settings decides the starting bounds.
     */
    public BitmapConfigHelper() {
        this.quality = CacheConfig.AUTO;
        this.requestedLevel = CacheConfig.AUTO;
        this.initialLevel = CacheConfig.AUTO;
        this.maxWidth = 4096;
        this.maxHeight = 8192;
        this.compressQuality = 80;
        resetToDefault();
    }

    public static Bitmap.Config pixelConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    /**
     * Each named level picks fixed maxima and a compression quality; any other value, which covers
     * THUMB_MODE, gets 1024 by 2048 at 60, the same as LOW.
     */
    public static void applyLevel(BitmapConfigHelper cfg, CacheConfig level) {
        cfg.quality = level;
        resolveLevel(cfg, level);

        if (cfg.quality == CacheConfig.AUTO) {
            cfg.quality = CacheConfig.MID;
        }
        if (cfg.quality == CacheConfig.VERY_LOW) {
            cfg.maxWidth = 512;
            cfg.maxHeight = 1024;
            cfg.compressQuality = 60;
        }
        else if (cfg.quality == CacheConfig.LOW) {
            cfg.maxWidth = 1024;
            cfg.maxHeight = 2048;
            cfg.compressQuality = 60;
        } else if (cfg.quality == CacheConfig.MID) {
            cfg.maxWidth = 2048;
            cfg.maxHeight = 4096;
            cfg.compressQuality = 80;
        } else if (cfg.quality == CacheConfig.HIGH) {
            cfg.maxWidth = 4096;
            cfg.maxHeight = 8192;
            cfg.compressQuality = 80;
        } else if (cfg.quality == CacheConfig.ULTRA) {
            cfg.maxWidth = 8192;
            cfg.maxHeight = 16384;
            cfg.compressQuality = 90;
        } else {
            cfg.maxWidth = 1024;
            cfg.maxHeight = 2048;
            cfg.compressQuality = 60;
        }
    }

    public static void resolveLevel(BitmapConfigHelper cfg, CacheConfig quality_level) {
        cfg.quality = quality_level;
        if (cfg.quality == CacheConfig.AUTO) {
            cfg.quality = CacheConfig.MID;
        }
    }

    public static CacheConfig getCacheConfig() {
        return MyApp.settings.getImageQuality();
    }

    private static void setLevelAndApply(BitmapConfigHelper cfg, CacheConfig level) {
        cfg.requestedLevel = level;
        cfg.quality = level;
        applyLevel(cfg, level);
    }

    public CacheConfig getMode() {
        return quality;
    }

    /**
     * Because quality is resolved, a requested AUTO reports MID's percent, 60.
     */
    public int getQualityPercent() {
        return quality.getPercent();
    }

    /**
     * Example: a 6000 by 4000 image at MID (maxima 2048 by 4096, minSize 1024) halves twice to
     * 1500 by 1000 with sample size 4. It then doubles once because 1000 is below 1024, ending at
     * 3000 by 2000 with sample size 2, so the minimum pass can leave the result above the level's
     * maxima.
     */
    public SampleSpec computeSampleSpec(int originalWidth, int originalHeight, CacheConfig qualityMode) {
        int targetWidth = getMaxWidth();
        int targetHeight = getMaxHeight();
        SampleSpec spec = new SampleSpec(originalWidth, originalHeight);

        int minSize = 0;
        // Every level's maxima are at least 512 by 1024, so for thumbnails this always lowers both
        // targets to a 384 square.
        if (qualityMode == CacheConfig.THUMB_MODE) {
            if (targetWidth > 384 || targetHeight > 384) {
                targetWidth = 384;
                targetHeight = 384;
            }
        } else {
            minSize = 1024;
            // The thresholds compare ordinals, so the order of the CacheConfig constants decides
            // which levels get the larger minimum.
            int levelIndex = qualityMode.getLevelIndex();
            if (levelIndex >= CacheConfig.HIGH.getLevelIndex()) {
                minSize = 2048;
            }
            if (levelIndex >= CacheConfig.ULTRA.getLevelIndex()) {
                minSize = 3172;
            }
        }

        while (spec.width > targetWidth || spec.height > targetHeight) {
            spec.width /= 2;
            spec.height /= 2;
            spec.sampleSize *= 2;
        }

        // Example: a 100 by 80 thumbnail never halves, doubles to 400 by 320 while sampleSize
        // drops to 0, and is then reset to its original size with sample size 1 because it grew
        // past both original dimensions.
        if (qualityMode == CacheConfig.THUMB_MODE) {
            while (spec.width < targetWidth && spec.height < targetWidth) {
                spec.width *= 2;
                spec.height *= 2;
                spec.sampleSize /= 2;
            }
            if (spec.width > originalWidth && spec.height > originalHeight) {
                spec.width = originalWidth;
                spec.height = originalHeight;
                spec.sampleSize = 1;
            }
        } else {
            while (spec.width < minSize || spec.height < minSize) {
                spec.width *= 2;
                spec.height *= 2;
                spec.sampleSize /= 2;
            }
            while (spec.width > 6400 || spec.height > 6400) {
                spec.width /= 2;
                spec.height /= 2;
                spec.sampleSize *= 2;
            }
        }

        // Doubling divides sampleSize with integer division, so it can reach 0; this clamps it to
        // the smallest valid value.
        if (spec.sampleSize < 1) {
            spec.sampleSize = 1;
        }
        return spec;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void resetToDefault() {
        setMode(getCacheConfig());
    }

    public void setMode(CacheConfig level) {
        setLevelAndApply(this, level);
    }

    public static Bitmap.Config getConfig() {
        return pixelConfig();
    }

    public static Bitmap.Config defaultConfig() {
        return pixelConfig();
    }

    public static Bitmap.Config getDefaultConfig() {
        return pixelConfig();
    }
}
