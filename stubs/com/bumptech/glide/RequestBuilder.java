/*
 * Stands in for Glide's com.bumptech.glide.RequestBuilder (Glide is not served from Maven Central):
 * loads a model (file path, URI, resource id, bitmap, bytes) as a Bitmap or a Drawable, applies the
 * bitmap transformations and hands the result to its target. The load runs on the calling thread
 * and the result arrives before into() returns.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class RequestBuilder<TranscodeType> extends BaseRequestOptions<RequestBuilder<TranscodeType>> {
    /** Decodes are kept within this many pixels a side when no size is asked for. */
    private static final int MAX_SIDE = 4096;

    private final Context context;
    private final Class<TranscodeType> transcodeClass;
    private Object model;
    private List<RequestListener<TranscodeType>> listeners = new ArrayList<>();

    RequestBuilder(Context context, Class<TranscodeType> transcodeClass) {
        this.context = context;
        this.transcodeClass = transcodeClass;
    }

    public RequestBuilder<TranscodeType> load(Object model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<TranscodeType> load(String path) {
        return load((Object) path);
    }

    public RequestBuilder<TranscodeType> load(Uri uri) {
        return load((Object) uri);
    }

    public RequestBuilder<TranscodeType> load(Integer resourceId) {
        return load((Object) resourceId);
    }

    public RequestBuilder<TranscodeType> load(Bitmap bitmap) {
        return load((Object) bitmap);
    }

    public RequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        listeners = new ArrayList<>();
        return addListener(listener);
    }

    public RequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        if (listener != null) listeners.add(listener);
        return this;
    }

    // The option setters again, so that chains on a raw RequestBuilder keep its type.
    @Override
    public RequestBuilder<TranscodeType> apply(BaseRequestOptions<?> o) {
        return super.apply(o);
    }

    @Override
    public RequestBuilder<TranscodeType> error(int resourceId) {
        return super.error(resourceId);
    }

    @Override
    public RequestBuilder<TranscodeType> placeholder(int resourceId) {
        return super.placeholder(resourceId);
    }

    @Override
    public RequestBuilder<TranscodeType> override(int width, int height) {
        return super.override(width, height);
    }

    @Override
    public RequestBuilder<TranscodeType> dontAnimate() {
        return super.dontAnimate();
    }

    @Override
    public RequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return super.transform(transformation);
    }

    @Override
    public RequestBuilder<TranscodeType> clone() {
        RequestBuilder<TranscodeType> copy = super.clone();
        copy.listeners = new ArrayList<>(listeners);
        return copy;
    }

    public ImageViewTarget<TranscodeType> into(ImageView view) {
        return into(new ImageViewTarget<TranscodeType>(view));
    }

    public <Y extends Target<TranscodeType>> Y into(Y target) {
        target.onLoadStarted(drawableOf(placeholderId));
        TranscodeType result;
        try {
            result = decode(target);
        } catch (Exception | OutOfMemoryError e) {
            GlideException error = new GlideException("Failed to load " + model, e);
            for (RequestListener<TranscodeType> listener : listeners) {
                if (listener.onLoadFailed(error, model, target, true)) return target;
            }
            target.onLoadFailed(drawableOf(errorId));
            return target;
        }
        for (RequestListener<TranscodeType> listener : listeners) {
            if (listener.onResourceReady(result, model, target, DataSource.LOCAL, true)) return target;
        }
        target.onResourceReady(result, null);
        return target;
    }

    private Drawable drawableOf(int resourceId) {
        if (resourceId == 0) return null;
        try {
            return context.getDrawable(resourceId);
        } catch (Exception e) {
            return null;
        }
    }

    private TranscodeType decode(Target<TranscodeType> target) throws IOException {
        if (model == null) throw new IOException("no model");
        if (Drawable.class.isAssignableFrom(transcodeClass) && (model instanceof Integer || model instanceof Drawable)
                && transformations.isEmpty()) {
            Drawable d = model instanceof Drawable ? (Drawable) model : context.getDrawable((Integer) model);
            if (d == null) throw new IOException("no drawable " + model);
            return (TranscodeType) d;
        }
        int[] bound = boundOf(target);
        Bitmap bitmap = decodeBitmap(bound[0], bound[1]);
        Transformation<Bitmap> transformation = (Transformation<Bitmap>) transformations.get(Bitmap.class);
        if (transformation != null) {
            Resource<Bitmap> out = transformation.transform(context, BitmapResource.obtain(bitmap, Glide.get(context).getBitmapPool()),
                    overrideWidth > 0 ? overrideWidth : Target.SIZE_ORIGINAL, overrideHeight > 0 ? overrideHeight : Target.SIZE_ORIGINAL);
            bitmap = out.get();
        }
        if (transcodeClass == Bitmap.class) return (TranscodeType) bitmap;
        return (TranscodeType) new BitmapDrawable(context.getResources(), bitmap);
    }

    /** The largest width and height the result needs: the asked size, the target's, or MAX_SIDE. */
    private int[] boundOf(Target<TranscodeType> target) {
        if (overrideWidth > 0 && overrideHeight > 0) return new int[] {overrideWidth, overrideHeight};
        if (target instanceof CustomTarget && ((CustomTarget<?>) target).getWidth() > 0) {
            return new int[] {((CustomTarget<?>) target).getWidth(), ((CustomTarget<?>) target).getHeight()};
        }
        if (target instanceof ImageViewTarget) {
            ImageView view = ((ImageViewTarget<?>) target).getView();
            if (view.getWidth() > 0 && view.getHeight() > 0) return new int[] {view.getWidth(), view.getHeight()};
        }
        return new int[] {MAX_SIDE, MAX_SIDE};
    }

    private Bitmap decodeBitmap(int maxWidth, int maxHeight) throws IOException {
        Bitmap bitmap;
        if (model instanceof Bitmap) {
            bitmap = (Bitmap) model;
        } else if (model instanceof Drawable || model instanceof Integer) {
            Drawable d = model instanceof Drawable ? (Drawable) model : context.getDrawable((Integer) model);
            if (d == null) throw new IOException("no drawable " + model);
            if (d instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) d).getBitmap();
            } else {
                int w = Math.max(1, d.getIntrinsicWidth());
                int h = Math.max(1, d.getIntrinsicHeight());
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                d.setBounds(0, 0, w, h);
                d.draw(new Canvas(bitmap));
            }
        } else {
            byte[] data = readAll();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = decodeFormat == DecodeFormat.PREFER_RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) throw new IOException("cannot decode " + model);
        }
        if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    private byte[] readAll() throws IOException {
        if (model instanceof byte[]) return (byte[]) model;
        try (InputStream in = open()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private InputStream open() throws IOException {
        if (model instanceof File) return new FileInputStream((File) model);
        if (model instanceof Uri) return openUri((Uri) model);
        String s = model.toString();
        if (s.startsWith("http://") || s.startsWith("https://")) return new URL(s).openStream();
        if (s.contains("://")) return openUri(Uri.parse(s));
        return new FileInputStream(s);
    }

    private InputStream openUri(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uri);
        return in;
    }

    @Override
    public RequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return super.diskCacheStrategy(strategy);
    }

    @Override
    public RequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return super.skipMemoryCache(skip);
    }
}
