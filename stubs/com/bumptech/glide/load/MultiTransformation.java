/*
 * Stands in for Glide's com.bumptech.glide.load.MultiTransformation (Glide is not served from Maven
 * Central): applies several transformations in order.
 */
package com.bumptech.glide.load;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MultiTransformation<T> implements Transformation<T> {
    private final List<Transformation<T>> transformations = new ArrayList<>();

    @SafeVarargs
    public MultiTransformation(Transformation<T>... transformations) {
        this.transformations.addAll(Arrays.asList(transformations));
    }

    public MultiTransformation(Collection<? extends Transformation<T>> transformations) {
        this.transformations.addAll(transformations);
    }

    @Override
    public Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight) {
        Resource<T> current = resource;
        for (Transformation<T> transformation : transformations) {
            Resource<T> next = transformation.transform(context, current, outWidth, outHeight);
            if (current != resource && current != next) current.recycle();
            current = next;
        }
        return current;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        for (Transformation<T> transformation : transformations) transformation.updateDiskCacheKey(messageDigest);
    }
}
