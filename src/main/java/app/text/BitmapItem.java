/*
 * Holds a title, key and subtitle with an optional bitmap and its pixel size. setBitmap recycles
 * the previous bitmap through ThumbnailUtil before storing the new one, and width and height fall
 * back to 1 whenever no bitmap is held.
 */
package app.text;

import android.graphics.Bitmap;

import app.decode.ThumbnailUtil;

public abstract class BitmapItem {
    public final String title, key, subtitle;
    public int width, height;
    public Bitmap bitmap = null;

    /**
     * Width and height start at 1, the same value setBitmap uses when it is given no bitmap.
     */
    public BitmapItem(String title, String key, String subtitle) {
        this.width = 1;
        this.height = 1;
        this.title = title;
        this.key = key;
        this.subtitle = subtitle;
    }

    private void recycleBitmap() {
        ThumbnailUtil.recycleBitmap(bitmap);
        bitmap = null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    /**
     * The old bitmap is recycled before anything is stored. Any exception during that is
     * swallowed, so the item is left in whatever state it had reached.
     */
    public void setBitmap(Bitmap bitmap) {
        try {
            recycleBitmap();

            if (bitmap != null) {
                this.bitmap = bitmap;
                width = bitmap.getWidth();
                height = this.bitmap.getHeight();
            } else {
                this.bitmap = null;
                width = 1;
                height = 1;
            }
        } catch (Exception e) {
        }
    }
}
