package com.alvario.easyview.ezview;

import app.reader.options.BackColorMode;
import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;

import app.decode.BitmapConfigHelper;
import app.decode.PageMode;
import app.decode.QualityLevel;
import app.decode.SplitType;
import app.decode.ThumbnailUtil;

import app.image.BitmapTransformation;
import app.image.BrightnessFilter;
import app.image.ContrastFilter;
import app.image.CropTransform;
import app.image.GpuFilterTransformation;
import app.image.GrayTransform;
import app.image.InvertTransform;
import app.image.MirrorTransform;
import app.image.RotateTransform;
import app.image.SepiaTransformation;
import app.image.SharpenTransformation;
import app.image.TextArtTransformation;

import app.book.BookItem;

import app.remote.ScrollAxis;
import app.remote.ShuffleCache;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import app.viewer.FileOps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;

public class TEzViewImage extends ReaderView {

    private final ImageRequest currentState = new ImageRequest();
    private final ImageRequest pendingFileData = new ImageRequest();

    private volatile int pageCount;

    private volatile int currentPage, currentPage2;
    private volatile int frameSequence;

    private int direction;
    private boolean autoFlip;

    private PageViewMode splitMode;

    private final ViewOption mOption = new ViewOption();

    private Bitmap backBitmap;

    public boolean cutChanged;
    private Timer autoScrollTimer;
    private List fileList;
    private List cachedPages;

    private final int instanceId;

    public static class ImageRequest {
        public ScrollAxis mode = ScrollAxis.NONE;
        public PointF anchor;
        public float scale = 1;
        public int rotation = 0;
        private String path = "";

        public boolean hasPath() {
            return path != null && !path.isEmpty();
        }

        public void clearPath() {
            this.path = "";
        }


        public ScrollAxis getMode() {
            return mode;
        }

        public String getPath() {
            return path;
        }

        public void setMode(ScrollAxis mode) {
            this.mode = mode;
        }

        public void setPath(String path) {
            this.path = path;
            setMode(ScrollAxis.NONE);
        }

    }

    /**
     * Returns a client-sized bitmap with the page fitted and centred, or null when there is no
     * view size, no listener, no source bitmap, or any step fails. In right-to-left view the
     * reversed flag is inverted first.
     */
    public Bitmap renderPage(int index, boolean reversed) {
        if (useBackgroundOpen) return null;
        if (viewMaxWidth == 0 || viewMaxHeight == 0) return null;
        if (getOption().direction == ViewDirection.RIGHT_LEFT) {
            reversed ^= true;
        }
        if (onListener == null) return null;
        Bitmap b = onListener.getPageBitmap(this, index);
        if (b == null) {
            return null;
        }
        try {
            showCurrentDrawable();
            List l = new ArrayList();
            addEffects(l, reversed, null, false);
            // Each transform takes the previous result; a null result keeps the last good bitmap.
            for (BitmapTransformation t : (List<BitmapTransformation>) l) {
                Bitmap tb = t.filter(getContext(), b);
                if (tb != null) {
                    b = tb;
                }
            }
            if (b == null || b.getWidth() < 1 || b.getHeight() < 1) {
                return null;
            }
            int x1 = (int) clientWidth;
            int y1 = (int) clientHeight;
            // This is a fit-inside scale that keeps the aspect ratio by taking the smaller ratio.
            // For example, on a 1080x1920 client a 2000x1000 image gives sx 0.54 and sy 1.92, so
            // it is drawn at 1080x540.
            float sx = clientWidth / b.getWidth();
            float sy = clientHeight / b.getHeight();
            float sizeRate = 0;
            if (sx <= sy) {
                sizeRate = sx;
            } else {
                sizeRate = sy;
            }
            Bitmap b2 = ThumbnailUtil.resizeBitmap(getContext(), b, (int) (b.getWidth() * sizeRate), (int) (b.getHeight() * sizeRate));
            // The centring offsets; the free space is split evenly, giving (1920-540)/2 = 690 from
            // the top in the example above.
            int x2 = (x1 - b2.getWidth()) / 2;
            int y2 = (y1 - b2.getHeight()) / 2;
            Bitmap bpage = Bitmap.createBitmap((int) clientWidth, (int) clientHeight, BitmapConfigHelper.getConfig());
            Canvas canvas = new Canvas(bpage);
            // SRC mode overwrites every pixel with the background colour, including alpha, before
            // the page is drawn.
            canvas.drawColor(getBackColorInt(), PorterDuff.Mode.SRC);
            canvas.drawBitmap(b2, x2, y2, getPaint());
            return bpage;
        } catch (Exception e) {
        }
        return null;
    }

    public void recycleBitmap() {
        try {
            ThumbnailUtil.recycleBitmap(backBitmap);
            backBitmap = null;
        } catch (Exception e) {
        }

    }

    public String getPageName(int index) {
        return getPageNameInfo(index, true);
    }


    public void resetCache() {
        updateFlag = 0;
        try {
            if (backBitmap != null) {
                recycleBitmap();
                invalidateSafely();
            }
        } catch (Exception e) {
        }

    }

    public String getPageNameInfo(int index, boolean title) {
        try {
            // A single-page entry is named by the file itself.
            if (hasEntries() && pageCount == 1) {
                return getFileName();
            }
            List list = getPageInfo_Image();
            if (list != null) {
                // Out-of-range indexes are clamped to the first or last entry rather than
                // rejected.
                if (index >= list.size()) index = list.size() - 1;
                if (index < 0) index = 0;
                return ((BookEntry) list.get(index)).toString();
            }
            BookEntry pe = BookEntry.parse(getFileName());
            if (pe == null) return "";
            if (hasEntries() && index >= 0 && cachedPages != null && index < cachedPages.size()) {
                if (cachedPages.size() > 1) {
                    pe.setPageFloor(index);
                    pe.setPage(index);
                    pe.page = index;
                    return pe.toString();
                }
            }
            {
                String zipPath = pe.getFirstSegment();
                zipPath = StoragePaths.stripRootAlias(getContext(), zipPath);
                StoragePaths.isNamedVolumePath(getContext(), zipPath);
                String fn = getPageFileName(index);
                if (!fn.isEmpty()) {
                    BookEntry pe2 = BookEntry.parse(fn);
                    if (pe2 != null) {
                        pe2.setPageFloor(index);
                        pe2.setRating(direction);
                        return pe2.toString();
                    }
                }
            }
            BookItem item = FileOps.getProgressDialog().getCurrentItem();
            if (item != null) {
                List list2 = item.getChildren();
                if (index >= 0 && index < list2.size()) {
                    BookItem child = (BookItem) list2.get(index);
                    String ret = BookItem.getDisplayPath(getContext(), child);
                    if (title) {
                        child.validate(getContext());
                    }
                    return ret;
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public void resetSplitMode() {
        splitMode = PageViewMode.NONE;
    }


    public void restoreViewState(boolean zoom) {
        if (currentState == null) return;
        // The zoom is restored first, because the saved scroll anchor belongs to that zoom level.
        if (zoom && currentState.scale != getCurrentZoom()) {
            setZoom(currentState.scale);
        }
        if (currentState.anchor != null) {
            PointF pt = getScrollPosition();
            if (pt != null && (pt.x != currentState.anchor.x || pt.y != currentState.anchor.y)) {
                setScrollPosition(currentState.anchor.x, currentState.anchor.y);
            }
        }
    }

    public void saveViewState() {
        if (currentState == null) return;
        currentState.scale = getCurrentZoom();
        currentState.anchor = getScrollPosition();
    }

    /**
     * Builds the ordered list of bitmap transforms for the current options into list. The order
     * matters because each transform is fed the output of the one before.
     */
    public boolean addEffects(List list, boolean reversed, Point maxSize, boolean old) {
        try {
            float deg = 0;
            // Rotation is normalised in place, so a stored 450 becomes 90 and stays that way. A
            // negative value keeps its sign, for example -90 stays -90.
            getOption().rotation %= 360;
            deg = getOption().rotation;

            boolean invert = getViewEffect_Invert();
            boolean gray = getViewEffect_Gray();
            boolean sepia = getViewEffect_Sepia();
            boolean sharp = getViewEffect_Sharp();
            boolean bold = getViewEffect_Bold();
            boolean bold_more = getViewEffect_BoldMore();
            boolean dark = getViewEffect_Dark();
            boolean dark_more = getViewEffect_DarkMore();
            boolean gamma = getViewEffect_Gamma();
            boolean contrast = getViewEffect_Contrast();
            boolean blur = getViewEffect_Blur();
            boolean blur_more = getViewEffect_BlurMore();
            boolean textart = getViewEffect_TextArt();
            boolean textart_more = getViewEffect_TextArtMore();
            boolean textart_low = getViewEffect_TextArtLow();
            boolean effect = MyApp.prefs.isExtraEffectEnabled();
            // Sepia wins over gray, so at most one of the two tints is applied.
            if (sepia) gray = false;
            if (useBackgroundOpen && effect && maxSize != null) {
                try {
                    // Pixel area of the target; above 2048*2048 (4,194,304 pixels) the extra
                    // effects are skipped while opening in the background.
                    int size = maxSize.x * maxSize.y;
                    if (size > 2048 * 2048) effect = false;
                } catch (Exception e) {
                }
            }
            PageMode pm = PageMode.NONE;
            PageViewMode mode = getSplitMode();
            boolean rightLeft = (MyApp.prefs.getViewDirection() == ViewDirection.RIGHT_LEFT);
            if (mode == PageViewMode.AUTO) {
                pm = PageMode.AUTO;
            } else if (mode == PageViewMode.SPLIT) {
                pm = PageMode.SPLIT;
            } else if (mode == PageViewMode.FIT_WIDTH) {
                pm = PageMode.FIT_WIDTH;
            } else if (mode == PageViewMode.FIT_HEIGHT) {
                pm = PageMode.FIT_HEIGHT;
            } else if (mode == PageViewMode.TWO_PAGE) {
                old = false;
            } else if (mode == PageViewMode.AUTO_ROTATE_LEFT) {
                pm = PageMode.AUTO_ROTATE_LEFT;
            } else if (mode == PageViewMode.AUTO_ROTATE_RIGHT) {
                pm = PageMode.AUTO_ROTATE_RIGHT;
            } else if (mode == PageViewMode.AUTO_TWO_PAGE) {
                pm = PageMode.AUTO;
            }
            refreshSplitMode();
            // Two-page mode overrides whatever split mode was chosen above: no crop split and no
            // old layout.
            if (getOption().splitMode == PageViewMode.TWO_PAGE) {
                pm = PageMode.NONE;
                old = false;
            }
            // autoFlip follows the incoming layout flag only on the forward pass; a reversed pass
            // keeps the earlier value.
            if (!reversed) autoFlip = old;
            if (!isSplitEnabled()) autoFlip = false;
            if (getOption().splitMode == PageViewMode.TWO_PAGE) {
                autoFlip = false;
                old = false;
            }

            int cc = getCutCenter();
            Rect r = getOption().cut.getRect();
            QualityLevel cutLevel = getAutoCrop();
            SplitType splitType = MyApp.prefs.getSplitType();
            if (getOption().splitMode == PageViewMode.TWO_PAGE) {
                cutLevel = QualityLevel.NONE;
            }
            // Background opens never crop, rotate or apply text art, and centre the cut at 50.
            if (useBackgroundOpen) {
                r.setEmpty();
                deg = 0;
                old = false;
                textart = false;
                textart_more = false;
                textart_low = false;
                cc = 50;
            }
            // The crop step is always added, so the list is never empty and crop or split runs
            // before any colour effect.
            if (!old) {
                list.add(new CropTransform((int) getViewMaxWidth(), (int) getViewMaxHeight(), pm, rightLeft, direction, getFileCount(), cc, r, getCutSpaceSize(), cutLevel, splitType));
            } else {
                // only the auto-rotate modes are kept for the old layout
                if (pm != PageMode.AUTO_ROTATE_LEFT && pm != PageMode.AUTO_ROTATE_RIGHT) {
                    pm = PageMode.NONE;
                }

                list.add(new CropTransform((int) getViewMaxWidth(), (int) getViewMaxHeight(), pm, false, 0, getFileCount(), cc, r, getCutSpaceSize(), QualityLevel.NONE, SplitType.ALL));
            }
            if (deg != 0) {
                if (pm == PageMode.AUTO_ROTATE_LEFT || pm == PageMode.AUTO_ROTATE_RIGHT) {
                    list.add(new RotateTransform(deg));
                } else {
                    // Rotation goes to the front so the crop sees the rotated image, except in the
                    // auto-rotate modes, where the crop does its own rotation first and the extra
                    // turn is applied after it.
                    list.add(0, new RotateTransform(deg));
                }
            }
            // For targets over the 8192 limit the costly convolution filters and extra effects are
            // dropped; the colour filters still run.
            boolean isze = ThumbnailUtil.isLargerThan(maxSize, 8192);
            if (isze) {
                sharp = false;
                bold = false;
                bold_more = false;
                blur = false;
                blur_more = false;
                effect = false;
            }
            if (blur) list.add(new GpuFilterTransformation(
                    new F6.a_2(0.2f)));
            if (blur_more) list.add(new GpuFilterTransformation(
                    new F6.a_2(0.4f)));
            if (bold) list.add(new GpuFilterTransformation(
                    new F6.d_2(1.5f)));
            if (bold_more) list.add(new GpuFilterTransformation(
                    new F6.d_2(1.8f)));
            if (sharp) list.add(new SharpenTransformation(0.4f));
            if (gray) list.add(new GrayTransform());
            if (sepia) list.add(new SepiaTransformation());
            if (gamma) list.add(new ContrastFilter(0.2f));
            if (contrast) list.add(new BrightnessFilter(0.5f));
            if (invert) list.add(new InvertTransform());
            if (dark) list.add(new ContrastFilter(-0.2f));
            if (dark_more) list.add(new ContrastFilter(-0.5f));
            if (effect) addExtraEffects(list);
            if (textart) list.add(new TextArtTransformation(72));
            else if (textart_more) list.add(new TextArtTransformation(128));
            else if (textart_low) list.add(new TextArtTransformation(48));
            boolean h = MyApp.prefs.getMirrorHorizontal();
            boolean v = MyApp.prefs.getMirrorVertical();
            if (h || v) list.add(new MirrorTransform(h, v));
            // Returns the final old-layout flag, which can be cleared inside this method; any
            // exception gives false.
            return old;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setAutoCrop(QualityLevel mode) {
        getOption().autoCrop = mode;
        cutChanged = false;
        return !useBackgroundOpen;
    }


    /**
     * With zip reverse on, pages are swapped in pairs: 0 and 1 trade places, 2 and 3 trade places,
     * and so on. Any negative index maps to -1.
     */
    public int mapReversedPage(int index) {
        if (!getZipReverse()) return index;
        if (index < 0) {
            return -1;
        } else if (index % 2 == 0) {
            return (index + 1);
        } else {
            return (index - 1);
        }
    }


    public void setBackColor3(String rgb, boolean recreate) {
        try {
            // An empty colour falls back to white or black according to the white-background
            // preference; black and white modes then override any input.
            if (rgb.isEmpty()) {
                rgb = MyApp.prefs.isWhiteBackground(getContext()) ? "#FFFFFFFF" : "#FF000000";
            }
            backColor = rgb;
            if (getBackColorMode() == BackColorMode.BLACK) {
                backColor = "#FF000000";
            } else if (getBackColorMode() == BackColorMode.WHITE) {
                backColor = "#FFFFFFFF";
            } else if (getBackColorMode() == BackColorMode.USER) {
                String color = MyApp.prefs.getUserBackColor();
                if (color.isEmpty()) {
                    backColor = "#FF000000";
                    if (MyApp.prefs.isWhiteBackground(getContext())) backColor = "#FFFFFFFF";
                } else {
                    backColor = color;
                }
            }
            // parseColor throws on a malformed string; the catch then leaves the previous colour
            // int and skips the listener update.
            backColorInt = Color.parseColor(backColor);
            if (recreate) {
                invalidateSafely();
            }
            if (onListener != null) onListener.setBackColors(backColorInt, backColorInt, false, false);

        } catch (Exception e) {
        }
    }

    @Override
    public boolean isAutoScrollAllowed(int seconds) {
        // Only values from 100 up to 600000 (ten minutes in milliseconds, given the 1000*60*10
        // bound) are accepted. Repeating the current value returns false without restarting the
        // timers.
        if (seconds < 100) return false;
        if (seconds > 1000 * 60 * 10) return false;
        if (autoScrollTime == seconds) return false;
        autoScrollTime = seconds;
        resetTimers(false);
        return true;
    }

    public int getPageCount(boolean init) {
        // When a folder image list is active, the count comes from that list's size as recorded by
        // getPageInfo_Image or getPageFileName.
        if (getPageInfo_Image() != null) return frameSequence;
        return countPages(init);
    }

    public boolean setCutSpace(boolean off) {
        getOption().cutSpace = off;
        cutChanged = false;
        return !useBackgroundOpen;
    }


    @Override
    public Bitmap createSnapshot(boolean background) {
        int w = getWidth();
        int h = getHeight();
        if (background) {
            Bitmap org = ThumbnailUtil.getBackgroundBitmap(this, Color.parseColor(getBackColor()));
            // This only checks the height; a zero width still reaches createBitmap.
            if (h < 1) return null;
            return Bitmap.createBitmap(org, 0, 0, w, h);
        } else {
            // The placeholder bitmap is at least 1x1, because createBitmap rejects zero sizes.
            if (w < 1) w = 1;
            if (h < 1) h = 1;
            return Bitmap.createBitmap(w, h, BitmapConfigHelper.getConfig());
        }
    }


    public int countPages(boolean reload) {
        if (cachedPages != null) return cachedPages.size();
        if (reload) {
            return FileOps.getProgressDialog().getTotalCount();
        } else {
            return FileOps.getProgressDialog().getCount();
        }
    }


    public String getPageFileName(int index) {
        try {
            List list = getPageInfo_Image();
            if (list == null) return "";
            BookEntry pe = BookEntry.parse(getFileName());
            if (pe == null) return "";
            if (index >= 0 && index < list.size()) {
                if (MyApp.prefs.getShuffle()) {
                    String zipPath = pe.getFirstSegment();
                    String folder = ViewUtils.getParentPath(zipPath);
                    list = ShuffleCache.getShuffledFiles(folder, list);
                }
                // In shuffle mode the requested index is replaced by a random one, so the same
                // index can name different files on each call.
                if (MyApp.prefs.getShuffle()) {
                    index = new Random().nextInt(list.size());
                }
                // This records the list size and the chosen index as the current count and page,
                // as a side effect of building the name.
                frameSequence = list.size();
                currentPage2 = index;

                return ((BookEntry) list.get(index)).toString();
            }
        } catch (Exception e) {
        }
        return "";
    }

    public void setFilePath(String filePath, boolean reset) {
        if (reset) {
            // A reset stores the path in the pending request rather than the current one. setPath
            // also resets the scroll mode to NONE.
            pendingFileData.setPath(filePath);
        } else {
            currentState.setPath(filePath);
        }
    }

    public boolean adjustForDirection(boolean leftDirection) {
        if (MyApp.prefs.getViewDirection() == ViewDirection.RIGHT_LEFT) {
            leftDirection ^= true;
        }
        return leftDirection;
    }


    public void showPage(int newPage, boolean fromNext) {
        showPageAt(newPage, fromNext, true);
    }

    @Override
    protected void finalize() {
        onReset();
        stopAutoScroll();
    }


    public String buildSavePath(String outputDir, String sourcePath, int index) {
        try {
            BookEntry pe = BookEntry.parse(sourcePath);
            if (pe == null) return "";
            sourcePath = pe.join("_");
            int ext = sourcePath.lastIndexOf(".");
            if (ext > 0) sourcePath = ViewUtils.substring(sourcePath, 0, ext);
            // The name is built from the flattened entry path without its extension, the 1-based
            // index padded to four digits, and a timestamp, then .jpg. For example, index 4 gives
            // "_0005_".
            String newName = outputDir + String.format(Locale.getDefault(),
                    "%s_%04d_%s%s", sourcePath, index + 1,
                    ViewUtils.formatTime(System.currentTimeMillis(), "yyyyMMdd_HHmmss"),
                    ".jpg");
            String newPath = StoragePaths.defaultDownloadPath(getContext());
            SafFileUtils.exists2(getContext(), newPath);
            return newPath + newName;
        } catch (Exception e) {
        }
        return "";
    }


    public void showPageAt(int newPage, boolean relock, boolean resetTemp) {
        setPageInternal(newPage, relock, true, false, false);
    }

    public QualityLevel getAutoCrop() {
        if (!MyApp.prefs.getAutoCropEnabled())
            return QualityLevel.NONE;
        return getOption().autoCrop;
    }


    public BackColorMode getBackColorMode() {
        return getOption().backColorMode;
    }

    public int getCutBottom() {
        return getOption().cut.bottom;
    }

    public int getCutCenter() {
        return getOption().cut.center;
    }

    public int getCutLeft() {
        return getOption().cut.left;
    }

    public int getCutRight() {
        return getOption().cut.right;
    }

    public boolean getCutSpace() {
        if (useBackgroundOpen) return false;
        return getOption().cutSpace;
    }

    public int getCutSpaceSize() {
        // When cut space is on, the crop receives a space size of 3; otherwise it receives 0.
        if (getCutSpace()) return 3;
        return 0;
    }


    public int getCutTop() {
        return getOption().cut.top;
    }


    public int getFileCount() {
        try {
            // A page cache of one entry is still reported as two pages, and so are multi-page
            // formats.
            if (cachedPages != null && !cachedPages.isEmpty()) {
                int cutPage = cachedPages.size();
                if (cutPage < 2) return 2;
                return cutPage;
            }
            BookEntry pe = BookEntry.parse(getFileName());
            if (pe == null) return 1;
            FileType f = AppPaths.getFileType(pe.getPath());
            if (f == FileType.PDF || f == FileType.TIFF || f == FileType.ZIP || f == FileType.EPUB) {
                int cutPage = getPageMax();
                if (cutPage < 2) return 2;
                return cutPage;
            }
        } catch (Exception e) {
        }
        // Plain single images, unparsable names and any failure all count as one file.
        return 1;
    }


    public ImageRequest getFileData() {
        return currentState;
    }


    public ViewOption getOption() {
        return mOption;
    }


    @Override
    public int getPage() {
        if (getPageInfo_Image() != null) return currentPage2;
        return getPage_Func();
    }


    public int getPageGap() {
        return getOption().pageGap;
    }


    public ViewOption.PageGapType getPageGapType() {
        return getOption().pageGapType;
    }

    @Override
    protected List<BookEntry> getPageInfo_Image() {
        // Stays true on every early return or exception, so the finally block falls back to the
        // open file's own page data.
        boolean failed = true;
        try {
            BookEntry pe = BookEntry.parse(getFileName());
            if (pe == null) return null;
            String imagePath = StoragePaths.stripRootAlias(getRootActivity(), pe.getFirstSegment());
            // The folder listing is built once and cached. An unsupported or empty folder caches
            // an empty list so it is not scanned again.
            if (fileList == null) {
                String dir = ViewUtils.getParentPath(imagePath);
                if (!isFileSupported(imagePath)) {
                    fileList = new ArrayList();
                    return null;
                }
                List tmpList = MyApp.prefs.getFileList(getRootActivity(), dir, false);
                if (tmpList == null || tmpList.isEmpty()) {
                    fileList = new ArrayList();
                    return null;
                }
                ArrayList files = new ArrayList(tmpList);
                FileOps.filterRootList(files, FileOps.EntryKind.FILE);
                fileList = files;
            }
            if (fileList == null || fileList.isEmpty()) return null;
            int cutPage = ViewUtils.indexOfPath(fileList, imagePath, true, true);
            // If the current image is not in the folder list, null is returned while failed is
            // still true, so the fallback applies.
            if (cutPage < 0) return null;
            failed = false;
            currentPage2 = cutPage;
            frameSequence = fileList.size();
            return fileList;
        } catch (Exception e) {
        } finally {
            // without a folder list, page and page count come from the open file itself
            if (failed) {
                try {
                    currentPage2 = getPage_Func();
                    frameSequence = getPageMax_Func();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }


}
