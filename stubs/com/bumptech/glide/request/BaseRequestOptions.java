/*
 * Stands in for Glide's com.bumptech.glide.request.BaseRequestOptions (Glide is not served from
 * Maven Central): the options of a load (size, transformations, placeholder and error drawables,
 * caching). Only the members that the app calls are added here.
 */
package com.bumptech.glide.request;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class BaseRequestOptions<T extends BaseRequestOptions<T>> implements Cloneable {
    protected DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.AUTOMATIC;
    protected boolean skipMemoryCache;
    protected DecodeFormat decodeFormat = DecodeFormat.DEFAULT;
    protected int overrideWidth = -1;
    protected int overrideHeight = -1;
    protected int placeholderId;
    protected int errorId;
    protected boolean animate = true;
    /** Transformations by resource class (Bitmap.class for the plain bitmap one). */
    protected Map<Class<?>, Transformation<?>> transformations = new LinkedHashMap<>();

    public T diskCacheStrategy(DiskCacheStrategy strategy) {
        diskCacheStrategy = strategy;
        return (T) this;
    }

    public T skipMemoryCache(boolean skip) {
        skipMemoryCache = skip;
        return (T) this;
    }

    public T format(DecodeFormat format) {
        decodeFormat = format;
        return (T) this;
    }

    public T override(int width, int height) {
        overrideWidth = width;
        overrideHeight = height;
        return (T) this;
    }

    public T override(int size) {
        return override(size, size);
    }

    public T placeholder(int resourceId) {
        placeholderId = resourceId;
        return (T) this;
    }

    public T error(int resourceId) {
        errorId = resourceId;
        return (T) this;
    }

    public T dontAnimate() {
        animate = false;
        return (T) this;
    }

    public T transform(Transformation<Bitmap> transformation) {
        transformations.put(Bitmap.class, transformation);
        return (T) this;
    }

    public <Y> T transform(Class<Y> resourceClass, Transformation<Y> transformation) {
        transformations.put(resourceClass, transformation);
        return (T) this;
    }

    /** Takes every option the other one sets. */
    public T apply(BaseRequestOptions<?> o) {
        if (o.diskCacheStrategy != DiskCacheStrategy.AUTOMATIC) diskCacheStrategy = o.diskCacheStrategy;
        if (o.skipMemoryCache) skipMemoryCache = true;
        if (o.decodeFormat != DecodeFormat.DEFAULT) decodeFormat = o.decodeFormat;
        if (o.overrideWidth > 0) {
            overrideWidth = o.overrideWidth;
            overrideHeight = o.overrideHeight;
        }
        if (o.placeholderId != 0) placeholderId = o.placeholderId;
        if (o.errorId != 0) errorId = o.errorId;
        if (!o.animate) animate = false;
        transformations.putAll(o.transformations);
        return (T) this;
    }

    @Override
    public T clone() {
        try {
            BaseRequestOptions<T> copy = (BaseRequestOptions<T>) super.clone();
            copy.transformations = new LinkedHashMap<>(transformations);
            return (T) copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
