/*
 * Glide target for pages that are either shown whole in the row's primary image or cut into left
 * and right halves shown in the primary and secondary images. The page view mode decides:
 * WEB_TOON_SPLIT always splits, WEB_TOON_AUTO splits only wide pages on non-tablets, and any other
 * mode shows the page whole. Both halves are saved through ThumbnailUtil under leftPath and
 * rightPath. The view direction setting decides which half appears first. Load failures go to
 * FileListAdapter.finishItem.
 */
package com.alvario.easyview.recyclerview;

import com.bumptech.glide.request.target.CustomTarget;
import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;
import app.decode.ThumbnailUtil;
import app.remote.ViewUtils;
import com.bumptech.glide.request.transition.Transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.ezview.TEzViewImage;

class SplitImageTarget extends CustomTarget {
    final FileListAdapter adapter;
    final FileListAdapter.ItemViewHolder holder;
    final int position;
    final TEzViewImage image;
    final String fileName;
    final PageViewMode mode;
    final Context context;
    final boolean resetZoom;
    /**
     * Save paths for the two halves. When split, firstFileName and secondFileName are the paths
     * given to the primary and secondary images.
     */
    final String leftPath;
    final String rightPath;
    final String firstFileName;
    final String secondFileName;


    SplitImageTarget(FileListAdapter fileListAdapter, FileListAdapter.ItemViewHolder itemViewHolder, int i, TEzViewImage tEzViewImage, String str, PageViewMode pageViewMode, Context context, boolean z, String aPath, String bPath, String aFileName, String bFileName) {
        this.adapter = fileListAdapter;
        this.holder = itemViewHolder;
        this.position = i;
        this.image = tEzViewImage;
        this.fileName = str;
        this.mode = pageViewMode;
        this.context = context;
        this.resetZoom = z;
        this.leftPath = aPath;
        this.rightPath = bPath;
        this.firstFileName = aFileName;
        this.secondFileName = bFileName;
    }

    @Override
    public void onResourceReady(Object obj, Transition dataSource) {
        loadBitmap((Bitmap) obj, dataSource);
    }

    @Override
    public void onLoadFailed(Drawable drawable) {
        FileListAdapter.finishItem(adapter, holder, position);
    }

    @Override
    public void onLoadCleared(Drawable drawable) {
    }

    public void loadBitmap(Bitmap bitmap, Transition dataSource) {
        try {
            // Same staleness checks as for a single image: a recycled or detached holder gets no
            // bitmap.
            if (!adapter.isValidItem(this.holder, this.position, this.image)) {
                return;
            }
            if (this.holder.getAdapterPosition() < 0) {
                FileListAdapter.hideImage(adapter, this.holder);
                return;
            }
            this.holder.hideLoading();
            FileListAdapter.resetItemImages(this.adapter, this.holder);
            boolean split = false;
            TEzViewImage primaryImage = this.holder.getPrimaryImage();
            primaryImage.setFileName(this.fileName);
            primaryImage.setFileNameOld(this.fileName);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            PageViewMode pageViewMode = this.mode;
            if (pageViewMode == PageViewMode.WEB_TOON_AUTO) {
                // The ratio is height as a percentage of width, truncated to an int. Example:
                // 2000x1400 gives 70, below 85, so a phone splits it, while 1000x1500 gives 150
                // and stays whole. A tablet never splits in this mode.
                split = !(ViewUtils.isTablet(this.context) || ((int) (height * 100.0f / width)) >= 85);
            } else if (pageViewMode == PageViewMode.WEB_TOON_SPLIT) {
                split = true;
            }
            ViewUtils.setScaleType(primaryImage, FileListAdapter.getScaleType(adapter));
            FileListAdapter.resetItemImages(this.adapter, this.holder);
            if (!split) {
                // For a whole page, the secondary image is cleared and hidden, so no half from an
                // earlier bind stays visible.
                this.holder.resetImages(false);
                primaryImage.setFilePath(this.fileName, false);
                this.holder.getSecondaryImage().setFilePath("", false);
                this.holder.getSecondaryImage().setFileName("");
                ViewUtils.setVisible(this.holder.getSecondaryImage(), false);
                if (this.resetZoom) {
                    primaryImage.setZoom(1.0f);
                }
                primaryImage.setSplitMode(PageViewMode.NONE);
                ViewUtils.show(primaryImage);
                primaryImage.setFilePath(this.fileName, false);
                this.adapter.setImageBitmap(primaryImage, bitmap);
            } else {
                this.holder.resetImages(false);
                // Each half is width/2 wide and full height. Example: a 2000x1400 page gives two
                // 1000x1400 bitmaps, the right one starting at x=1000.
                Bitmap leftBitmap = Bitmap.createBitmap(bitmap, 0, 0, width / 2, height);
                Bitmap rightBitmap = Bitmap.createBitmap(bitmap, width / 2, 0, width / 2, height);

                Bitmap firstImgBitmap;
                Bitmap secondImageBitmap;
                // Right-to-left reading puts the right half first, in the primary image; any other
                // direction puts the left half first.
                if (MyApp.settings.getViewDirection() == ViewDirection.RIGHT_LEFT) {
                    firstImgBitmap = rightBitmap;
                    secondImageBitmap = leftBitmap;
                } else {
                    firstImgBitmap = leftBitmap;
                    secondImageBitmap = rightBitmap;
                }
                // The halves are saved by side, regardless of the display order chosen above.
                ThumbnailUtil.saveBitmap(this.context, this.leftPath, leftBitmap, false);
                ThumbnailUtil.saveBitmap(this.context, this.rightPath, rightBitmap, false);
                this.holder.getSecondaryImage().setFileName("");
                if (this.resetZoom) {
                    primaryImage.setZoom(1.0f);
                }
                primaryImage.setFilePath(this.firstFileName, false);
                adapter.setImageBitmap(primaryImage, firstImgBitmap);
                if (this.resetZoom) {
                    this.holder.getSecondaryImage().setZoom(1.0f);
                }
                this.holder.getSecondaryImage().setFilePath(this.secondFileName, false);
                adapter.setImageBitmap(this.holder.getSecondaryImage(), secondImageBitmap);
            }
        } catch (Exception unused) {
        }
    }
}
