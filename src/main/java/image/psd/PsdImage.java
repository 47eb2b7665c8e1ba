/*
 * Gives a layered image file as a single Bitmap. The constructor first tries a cached preview for
 * the path. On a hit, width and height come from that preview and no layers are loaded. On a miss,
 * it parses the file with PsdReader, whose handlers fill canvasSize and an ordered layer list.
 * readLayers nests that list into a tree and readFlatLayers keeps it flat. render returns the
 * preview when set; otherwise it flattens the top-level layers and writes the result to the same
 * cache, so later constructions can skip parsing.
 */
package image.psd;

import psdlayers.LayerReader;
import psdlayers.LayerType;
import psdlayers.LayersSectionHandler;

import psdfile.PsdReader;

import psdheader.PsdHeader;

import app.catalog.SafFileUtils;
import app.decode.BitmapDecoder;
import app.decode.BitmapLoader;
import app.decode.CacheConfig;
import app.decode.ThumbnailUtil;
import app.remote.ContextHolder;
import app.remote.ViewUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PsdImage {

    private final String path;
    /**
     * Top-level layers after loading; stays empty when the cached preview was used or the stream
     * was null.
     */
    private List<PsdLayer> layers = new ArrayList<>();
    /**
     * Overwritten on every base-layer event, so it holds the last one reported.
     */
    private PsdLayer rootLayer;
    /**
     * Set by the header handler or from the preview's size; getWidth and getHeight read it with no
     * null check.
     */
    private PsdHeader canvasSize;
    /**
     * When non-null, render returns it directly instead of drawing layers.
     */
    private Bitmap preview = null;

    private String displayName;

    public PsdImage (Context ctx, String imagePath) throws IOException {
        this(ctx, imagePath, false);
    }

    /**
     * flat picks readFlat and keeps layers in reader order instead of nesting them into groups.
     */
    public PsdImage(Context ctx, String imagePath, boolean flat) throws IOException {

        this.displayName = ViewUtils.getDisplayName(imagePath);
        this.path = imagePath;

        // A cached preview makes parsing the file unnecessary
        if (loadCachedPreview(ctx, imagePath)) {
            return;
        }

        // Try-with-resources closes both streams once parsing ends, including when it throws.
        try (InputStream inputStream2 = SafFileUtils
                .openInputStream2(ctx, imagePath);
             InputStream inputStream = new BufferedInputStream(inputStream2)) {

            if (flat) {
                readFlatLayers(inputStream);
            } else {
                readLayers(inputStream);
            }
        }
    }

    /**
     * Compares the running SDK level with API 26 (Android O).
     */
    public static boolean isApi26OrLater () {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void setSize(PsdHeader header) {
        canvasSize = header;
    }

    private void setCanvasSize(PsdHeader header) {
        canvasSize = header;
    }
    /**
     * Rebuilds nesting from a flat sequence: HIDDEN pushes a new open group, NORMAL joins the
     * innermost open group or the top level, and FOLDER first adopts the innermost group's layers
     * as children and closes it. Example: HIDDEN, A, B, FOLDER F, C gives [F(A, B), C]. Other
     * blend modes match no case and are left out. A FOLDER with no open group makes removeFirst
     * throw NoSuchElementException.
     */
    private List<PsdLayer> buildLayerTree(List<PsdLayer> sequentialLayers) {

        LinkedList<LinkedList<PsdLayer>> layerSet = new LinkedList<> ();
        List<PsdLayer> layers = new ArrayList<PsdLayer>();
        for (PsdLayer layer : sequentialLayers) {
            switch (layer.getBlendMode()) {
                // hidden divider -> opens a group
                case HIDDEN:
                    layerSet.addFirst(new LinkedList<>());
                    break;

                // normal or folder -> layer
                case NORMAL:
                case FOLDER:
                    if (layer.getBlendMode() == LayerType.FOLDER) {
                        // a folder takes the layers of the innermost open group
                        for (PsdLayer child : layerSet.removeFirst()) {
                            layer.addChild(child);
                        }
                    }
                    if (layerSet.isEmpty()) {
                        layers.add(layer);
                        break;
                    }
                    // inside a group -> add to group
                    layerSet.getFirst().add(layer);
                    break;
            }
        }
        return layers;
    }
    private void readLayers(InputStream inputStream) throws IOException {

        if (inputStream == null) {
            return;
        }

        // Named alias of this for use inside the header lambda.
        final PsdImage psdImage = this;

        PsdReader psdReader = new PsdReader();
        psdReader.getHeaderSection().setHandler(header -> psdImage.setSize(header));

        final List<PsdLayer> unorganizedLayers = new ArrayList<PsdLayer>();

        psdReader.getLayersSection().setHandler(new LayersSectionHandler() {
            @Override
            public void baseLayerLoaded(LayerReader reader) {
                rootLayer = new PsdLayer(reader);
                // add root group only if it's the first layer
                if (unorganizedLayers.isEmpty()) {
                    unorganizedLayers.add(rootLayer);
                }
            }

            @Override
            public void layerLoaded(LayerReader reader) {
                unorganizedLayers.add(new PsdLayer(reader));
            }
        });
        psdReader.read(inputStream);
        // Builds the tree from whatever the handlers added during read.
        this.layers = buildLayerTree(unorganizedLayers);
    }
    private void readFlatLayers(InputStream inputStream) throws IOException {

        if (inputStream == null) {
            return;
        }

        PsdReader psdReader = new PsdReader();
        psdReader.getHeaderSection().setHandler(header -> PsdImage.this.setCanvasSize(header));

        final List<PsdLayer> unorganizedLayers = new ArrayList<>();

        psdReader.getLayersSection().setHandler(new LayersSectionHandler() {
            @Override
            public void baseLayerLoaded(LayerReader reader) {
                PsdImage.this.rootLayer = new PsdLayer(reader);
                // add root group only if it's the first layer
                if (unorganizedLayers.isEmpty()) {
                    unorganizedLayers.add(rootLayer);
                }
            }

            @Override
            public void layerLoaded(LayerReader reader) {
                unorganizedLayers.add(new PsdLayer(reader));
            }
        });
        psdReader.readFlat(inputStream);
        // Folders and dividers stay as ordinary entries in the flat list.
        this.layers = unorganizedLayers;

    }

    /**
     * Derives the cache path for this image path, decodes it and passes it through limitAspect,
     * and rejects a null or empty result. On success it touches the cache file and takes the
     * canvas size from the preview. Any exception clears preview and returns false, so the
     * constructor falls back to parsing.
     */
    private boolean loadCachedPreview(Context ctx, String path) {
        try {
            final CacheConfig cacheConfig = CacheConfig.ULTRA;
            final String jpegPath = BitmapLoader.cachePath(ctx, path, cacheConfig, 0);
            preview = BitmapLoader.decodeBitmap(ctx, jpegPath, 0, 0, cacheConfig, 0);
            preview = BitmapDecoder.limitAspect(preview, false);
            if (preview == null || preview.getWidth() <= 0 || preview.getHeight() <= 0) {
                return false;
            }
            SafFileUtils.touchFile(ctx, jpegPath);
            canvasSize = new PsdHeader(preview.getWidth(), preview.getHeight());
            return true;
        } catch (Exception e) {
            preview = null;
            return false;
        }
    }

    /**
     * Skips empty bitmaps and missing paths, so nothing is written under a blank cache key.
     */
    private void saveCachedPreview(Context ctx, Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            final CacheConfig cacheConfig = CacheConfig.ULTRA;
            final String jpegPath = BitmapLoader.cachePath(ctx, path, cacheConfig, 0);
            // preview is set only when the save reports success.
            if (ThumbnailUtil.saveBitmap(ctx, jpegPath, bitmap, true)) {
                preview = bitmap;
            }

        } catch (Exception e) {
            preview = null;
        }
    }

    /**
     * Draws only top-level layers, in list order, so later entries paint over earlier ones at
     * their left/top offsets. The canvas is created at the first visible layer that has a bitmap.
     * If no layer qualifies, flatBitmap stays null and saveCachedPreview ignores it. Any exception
     * returns null.
     */
    public Bitmap render(float displayDensity) {
        try {
            if (preview != null) {
                return preview;
            }
            Canvas canvas = null;
            Bitmap flatBitmap = null;
            for (int i = 0; i < getLayerCount(); i++) {
                PsdLayer layer = getLayer(i);
                if (layer.isVisible() && layer.getBitmap() != null) {

                    if (flatBitmap == null) {
                        flatBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                        canvas = new Canvas(flatBitmap);
                        // Transparent areas of the layers show a dark gray background.
                        canvas.drawColor(Color.DKGRAY);
                    }

                    canvas.drawBitmap(layer.getBitmap(), layer.getLeft(), layer.getTop(), null);
                }
            }

            flatBitmap = BitmapDecoder.limitAspect(flatBitmap, false);
            // Uses the shared context because render takes none; a successful save also sets
            // preview for later calls.
            saveCachedPreview(ContextHolder.getContext(), flatBitmap);
            return flatBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public int getLayerCount() {
        return this.layers.size();
    }

    public PsdLayer getLayer(int location) {
        return this.layers.get(location);
    }

    public int getWidth() {
        return this.canvasSize.getWidth();
    }

    public int getHeight() {
        return this.canvasSize.getHeight();
    }

    @Override
    public String toString() {
        return displayName;
    }
}
