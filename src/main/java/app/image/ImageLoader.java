package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.remote.StoragePaths;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Helpers that build Glide requests from a bitmap or a path string.
 *
 * Path-based methods pass a path containing "://" straight to the request, use a content
 * URI for an external path when one can be resolved, and otherwise load the given id for
 * a non-image path when it is positive, or the raw path.
 */
public abstract class ImageLoader {

  // ---- Bitmap-based loading ----

  public static RequestBuilder loadBitmap(Context ctx, Bitmap bmp) {
    return loadBitmapSized(ctx, bmp, 0);
  }

  public static RequestBuilder loadBitmapSized(Context ctx, Bitmap bmp, int maxSize) {
    RequestBuilder req = Glide.with(ctx).asBitmap();
    // A maxSize of 0 or below leaves the request unsized.
    if (maxSize > 0) {
      req = (RequestBuilder) req.error(maxSize);
    }
    return req.load(bmp);
  }

  public static RequestBuilder loadBitmapIntoView(Context ctx, View view, Bitmap bmp, int size) {
    // The size argument is not used here; only the view or context decides the request's scope.
    RequestBuilder req = view != null
        ? Glide.with(view).asBitmap()
        : Glide.with(ctx).asBitmap();
    return req.load(bmp);
  }

  // ---- Path/string-based loading into view ----

  public static RequestBuilder loadStringIntoView(Context ctx, View view, String path) {
    return loadStringIntoViewSized(ctx, view, path, 0);
  }

  public static RequestBuilder loadStringIntoViewSized(Context ctx, View view, String path, int maxSize) {
    RequestBuilder req = view != null
        ? Glide.with(view).asBitmap()
        : Glide.with(ctx).asBitmap();
    // Any path containing "://" is treated as a URI string and bypasses the checks below.
    if (path.contains("://")) {
      return req.load(path);
    }
    if (StoragePaths.isExternalPath(path)) {
      // If no content URI can be resolved, loading falls through to the type check and raw path.
      Uri uri = SafFileUtils.toContentUri(ctx, path, true);
      if (uri != null) return req.load(uri);
    }
    // For a non-image path with positive maxSize, maxSize itself is passed as the load model
    // instead of the path.
    if (maxSize > 0 && FileType.typeOfViewable(path) != FileType.IMAGE) {
      return req.load(Integer.valueOf(maxSize));
    }
    return req.load(path);
  }

  // ---- Auto-detect: bitmap if non-null, else string ----

  public static RequestBuilder loadWithFallback(Context ctx, View view, String path, Bitmap fallback) {
    return loadWithFallbackSized(ctx, view, path, fallback, 0);
  }

  public static RequestBuilder loadWithFallbackSized(Context ctx, View view, String path, Bitmap fallback, int maxSize) {
    // A non-null bitmap always wins; path is then never read and may be null, but with a null
    // bitmap a null path fails at path.contains.
    if (fallback != null) {
      return loadBitmapIntoView(ctx, view, fallback, maxSize);
    }
    return loadStringIntoViewSized(ctx, view, path, maxSize);
  }

  // ---- String-based loading (no view) ----

  public static RequestBuilder loadString(Context ctx, String path) {
    return loadStringSized(ctx, path, 0);
  }

  public static RequestBuilder loadStringSized(Context ctx, String path, int maxSize) {
    // Unlike the view variants, this request is always scoped to the context.
    RequestBuilder req = Glide.with(ctx).asBitmap();
    if (path.contains("://")) {
      return req.load(path);
    }
    if (StoragePaths.isExternalPath(path)) {
      Uri uri = SafFileUtils.toContentUri(ctx, path, true);
      if (uri != null) return req.load(uri);
    }
    if (maxSize > 0 && FileType.typeOfViewable(path) != FileType.IMAGE) {
      return req.load(Integer.valueOf(maxSize));
    }
    return req.load(path);
  }

  // ---- Bitmap-or-string without a view ----

  /**
   * Load using Bitmap if non-null, else fall back to path string.
   */
  public static RequestBuilder loadBitmapOrString(Context ctx, String path, Bitmap bmp, int maxSize) {
    if (bmp != null) {
      return loadBitmapSized(ctx, bmp, maxSize);
    }
    return loadStringSized(ctx, path, maxSize);
  }

  // ---- Drawable loading ----

  public static RequestBuilder loadDrawableIntoView(Context ctx, View view, String path, int maxSize) {
    // This builder loads drawables rather than bitmaps, otherwise following the same path rules as the string
    // loaders.
    RequestBuilder req = view != null
        ? Glide.with(view).asDrawable()
        : Glide.with(ctx).asDrawable();
    if (path.contains("://")) {
      return req.load(path);
    }
    if (StoragePaths.isExternalPath(path)) {
      Uri uri = SafFileUtils.toContentUri(ctx, path, true);
      if (uri != null) return req.load(uri);
    }
    if (maxSize > 0 && FileType.typeOfViewable(path) != FileType.IMAGE) {
      return req.load(Integer.valueOf(maxSize));
    }
    return req.load(path);
  }

  public static RequestBuilder loadDrawable(Context ctx, String path, int maxSize) {
    return loadDrawableIntoView(ctx, null, path, maxSize);
  }

  // ---- Request options builder ----

  public static RequestOptions createRequestOptions(boolean defaultOpts) {
    RequestOptions opts = new RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .skipMemoryCache(true)
        .format(DecodeFormat.DEFAULT);

    // With defaultOpts false the caller gets a copy, so later changes do not touch the instance
    // built here.
    if (!defaultOpts) {
      opts=(RequestOptions)opts.clone();
    }
    return opts;
  }
}
