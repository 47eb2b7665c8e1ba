/*
 * Glide target that puts a loaded bitmap into one TEzViewImage of a FileListAdapter row. On
 * success, it first checks that the holder still shows the same position and image. It then hides
 * the loading view, resets the row's images and shows the bitmap with the adapter's scale type. On
 * failure, it hands the row to FileListAdapter.finishItem.
 */
package com.alvario.easyview.recyclerview;

import com.bumptech.glide.request.target.CustomTarget;
import app.remote.ViewUtils;
import com.bumptech.glide.request.transition.Transition;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.alvario.easyview.ezview.TEzViewImage;

class SingleImageTarget extends CustomTarget {
    final FileListAdapter adapter;
    final FileListAdapter.ItemViewHolder holder;
    final int position;
    final TEzViewImage image;
    final String fileName;
    final boolean resetZoom;

    SingleImageTarget(FileListAdapter fileListAdapter, FileListAdapter.ItemViewHolder itemViewHolder, int i, TEzViewImage tEzViewImage, String str, boolean z) {
        this.adapter = fileListAdapter;
        this.holder = itemViewHolder;
        this.position = i;
        this.image = tEzViewImage;
        this.fileName = str;
        this.resetZoom = z;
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
            // A holder recycled for another row while the load ran is left alone, so the bitmap
            // does not land in the wrong row.
            if (!adapter.isValidItem(holder, position, image)) {
                return;
            }
            // A holder no longer attached to any adapter position has its image hidden instead.
            if (holder.getAdapterPosition() < 0) {
                FileListAdapter.hideImage(adapter, holder);
                return;
            }
            holder.hideLoading();
            FileListAdapter.resetItemImages(adapter, holder);
            image.setFileName(fileName);
            ViewUtils.setScaleType(image,FileListAdapter.getScaleType(adapter));
            ViewUtils.show(image);
            if (resetZoom) {
                image.setZoom(1.0f);
            }
            adapter.setImageBitmap(image, bitmap);
        } catch (Exception unused) {
        }
    }
}
