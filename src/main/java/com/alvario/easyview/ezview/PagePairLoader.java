/*
 * Builds a two-page spread for a TEzViewImage. The run method renders both page requests with
 * opposite reversed flags and combines them into one bitmap. It drops that result if the renderer
 * was cancelled or moved to a newer token in the meantime. Otherwise the bitmap passes through
 * Glide with the image's effects, and the BitmapTarget callbacks record both page paths and hand
 * the final bitmap to TEzViewImage.applyBitmap.
 */
package com.alvario.easyview.ezview;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.MultiTransformation;

import app.catalog.SafFileUtils;
import app.image.CropTransform;
import app.image.ImageLoader;
import app.settings3.AppMessage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

class PagePairLoader implements Runnable {
    final TEzViewImage image;
    final TEzViewImage.ImageRequest request1;
    final TEzViewImage.ImageRequest request2;
    /**
     * Passed as given for request1 and inverted for request2, so the two pages always get opposite
     * values.
     */
    final boolean reversed;

    PagePairLoader(TEzViewImage image, TEzViewImage.ImageRequest request1, boolean reversed, TEzViewImage.ImageRequest request2) {
        this.image = image;
        this.request1 = request1;
        this.reversed = reversed;
        this.request2 = request2;
    }

    @Override
    public void run() {
        // Any exception anywhere in the run is caught and ignored, and no callback follows.
        try {
            // Taken before rendering and checked again afterwards, so a load started meanwhile
            // makes this run discard its work.
            long token = TEzViewImage.getRenderer(this.image, false).getToken();
            Bitmap bitmap = TEzViewImage.renderPage(this.image, this.request1, this.reversed);
            Bitmap bitmap2 = TEzViewImage.renderPage(this.image, this.request2, !this.reversed);
            Bitmap bitmap3 = TEzViewImage.mergeBitmaps(this.image, bitmap, bitmap2);
            // When merging yields null, the image's cached bitmap becomes the target instead.
            if (bitmap3 == null) {
                bitmap3 = TEzViewImage.getCachedBitmap(this.image);
            }
            // Clears every pixel of the target to transparent (colour 0 with CLEAR mode) before
            // the two compareBitmaps calls, which each get the target, one page and opposite
            // reversed flags.
            new Canvas(bitmap3).drawColor(0, PorterDuff.Mode.CLEAR);
            TEzViewImage.compareBitmaps(this.image, bitmap3, bitmap, this.reversed);
            TEzViewImage.compareBitmaps(this.image, bitmap3, bitmap2, !this.reversed);
            // Both checks come only after all rendering, so a cancelled renderer or a stale token
            // ends the run before the image is changed.
            if (TEzViewImage.getRenderer(this.image, false).isCancelled()) return;
            if (!TEzViewImage.getRenderer(this.image, false).isCurrent(token)) return;
            TEzViewImage.setMergedBitmap(this.image, bitmap3);
            Point point = new Point(bitmap3.getWidth(), bitmap3.getHeight());
            List transforms = new ArrayList<>();
            this.image.addEffects(transforms, false, point, false);
            BaseRequestOptions options = ImageLoader.createRequestOptions(false);
            BaseRequestOptions appliedOptions = options;
            // Glide's MultiTransformation rejects an empty list, so the wrap happens only when
            // addEffects added at least one transform.
            if (!transforms.isEmpty()) {
                appliedOptions = options.transform(new MultiTransformation(transforms));
            }
            // Glide delivers the transformed bitmap, or a failure, to the BitmapTarget below.
            ImageLoader.loadBitmap(this.image.getRootActivity(), bitmap3).apply(appliedOptions).into(new BitmapTarget());
        }
        catch (Exception e) {}
    }

    /**
     * Receives Glide's result for the merged bitmap; as an inner class it reads the enclosing
     * loader's image and both requests.
     */
    class BitmapTarget
    extends CustomTarget {
        BitmapTarget() {
        }

        @Override
        public void onLoadCleared(Drawable drawable) {
        }

        @Override
        public void onResourceReady(Object object, Transition transition) {
            this.applyBitmap((Bitmap) object, transition);
        }

        @Override
        public void onLoadFailed(Drawable drawable) {
            // Resets cutChanged, shows the failure drawable in the image view and closes the
            // progress display when progress is enabled.
            super.onLoadFailed(drawable);
            try {
                PagePairLoader.this.image.cutChanged = false;
                PagePairLoader.this.image.imageView.setImageDrawable(drawable);
                if (MyApp.settings.isShowProgress()) {
                    PagePairLoader.this.image.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                }
            }
            catch (Exception exception) {}
        }

        /**
         * Closing progress sits in its own try, so a failure there still lets the paths and the
         * bitmap be applied.
         */
        public void applyBitmap(Bitmap bitmap, Transition transition) {
            try {
                if (MyApp.settings.isShowProgress()) {
                    PagePairLoader.this.image.sendRootMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE);
                }
            }
            catch (Exception exception) {}
            try {
                // Both paths are recorded and touched before the bitmap is applied with the
                // current crop type and the loader's reversed flag.
                PagePairLoader.this.image.currentPath = PagePairLoader.this.request1.getPath();
                PagePairLoader.this.image.secondPath = PagePairLoader.this.request2.getPath();
                SafFileUtils.touchFile(PagePairLoader.this.image.getContext(), PagePairLoader.this.request1.getPath());
                SafFileUtils.touchFile(PagePairLoader.this.image.getContext(), PagePairLoader.this.request2.getPath());
                TEzViewImage.applyBitmap(PagePairLoader.this.image, bitmap, CropTransform.getCropType(), PagePairLoader.this.reversed);
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
    }
}
