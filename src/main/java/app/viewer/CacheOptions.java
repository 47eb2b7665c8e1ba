/*
 * Holds cache switches as public booleans, eight on by default and forceRefresh off, with getters,
 * a field-by-field copy and a dirty check that reports only forceRefresh.
 */
package app.viewer;

/**
 * 缓存相关的开关集合：前八项默认开启，forceRefresh 默认关闭。
 */
public class CacheOptions {

    public boolean memoryCache = true;

    public boolean diskCache = true;

    public boolean networkCache = true;

    public boolean imageCache = true;

    public boolean textCache = true;

    public boolean pageCache = true;

    public boolean indexCache = true;

    public boolean metaCache = true;

    /** 是否强制刷新 */
    public boolean forceRefresh = false;

    public CacheOptions() {}

    /**
     * 创建选项——传入 true 时开启强制刷新。
     */
    public CacheOptions(boolean forceRefresh) {
        // Passing false leaves the default false, so this then matches the no-argument
        // constructor.
        if (forceRefresh) {
            this.forceRefresh = true;
        }
    }

    /** 各开关的读取方法。 */
    public boolean getMemoryCache() { return memoryCache; }
    public boolean getDiskCache() { return diskCache; }
    public boolean getNetworkCache() { return networkCache; }
    public boolean getImageCache() { return imageCache; }
    public boolean getTextCache() { return textCache; }
    public boolean getPageCache() { return pageCache; }
    public boolean getIndexCache() { return indexCache; }
    public boolean getMetaCache() { return metaCache; }

    /** 从另一个实例复制全部开关 */
    public void copyFrom(CacheOptions other) {
        // A null other throws NullPointerException before any field changes; all nine fields,
        // forceRefresh included, are copied.
        this.memoryCache = other.memoryCache;
        this.diskCache = other.diskCache;
        this.networkCache = other.networkCache;
        this.imageCache = other.imageCache;
        this.textCache = other.textCache;
        this.pageCache = other.pageCache;
        this.indexCache = other.indexCache;
        this.metaCache = other.metaCache;
        this.forceRefresh = other.forceRefresh;
    }

    /** True when the options must be read again before use (a forced refresh is pending). */
    public boolean isDirty() {
        // Only forceRefresh is consulted; the other eight switches do not affect the result.
        return forceRefresh;
    }
}
