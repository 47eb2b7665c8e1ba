package com.alvario.easyview.ezview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.charset.TextDecoder;
import app.charset.TextEncoding;
import app.layout.Direction;
import app.prefs.TextBuilder;
import app.reader.options.AutoScrollType;
import app.reader.options.SplitMode;
import app.text.BlockInfo;
import app.text.TagType;
import app.text.TextCallback;

/**
 * The text view: it holds the open file's text, breaks it into rows that fit the view's width
 * (margins, font size and line spacing applied), shows one page of rows at a time and keeps the
 * reading position, the selection, the read-aloud range and auto-scroll. Positions are character
 * offsets into the text; rows and pages are counted from 0 (page infos show them from 1).
 */
public class TEzViewText extends View implements BackColorSource, com.alvario.easyview.dialog.BookContentsDialog.Book {
    public TEzViewText(Context context) {
        super(context);
        initPaint();
    }

    public TEzViewText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    protected String fileName = "";
    protected String fileNameOld = "";
    protected TextEncoding encodeType = TextEncoding.ttAuto;
    /** Length of the loaded text buffer, in characters. */
    protected int fileBufLen;
    /** Character position where each laid-out row starts. */
    protected int[] rowStarts = new int[0];
    /** Current (top) row. */
    protected int row;
    /** Last row shown on the page. */
    protected int lastRow = -1;
    /** Reading position in the buffer. */
    protected int lastPos;

    /** The loaded text. */
    public final TextBuilder textBuffer = new TextBuilder();
    /** The same text, under the name the replace and copy jobs read it by. */
    public final TextBuilder textBuilder = textBuffer;

    public boolean ttsStart;
    public boolean keyHeld;
    public boolean keyStarted;
    public int lastTtsRow = -1;
    public int drawIndex = -1;
    public boolean isThumbnail;
    public int textStyle = Typeface.NORMAL;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView infoView;
    private ViewGroup baseView;
    private Handler rootHandler;
    private Object rootActivity;
    private int cursorStartId;
    private int cursorEndId;

    // layout settings
    /** The reader's font size setting: sp added to BASE_FONT_SP (-2..48; 0 is the normal size). */
    private float fontSize;
    private static final float BASE_FONT_SP = 18f;
    private int fontScale = 100;
    private int lineSpace = 20;
    private int charSpace;
    private int spaceSize = 100;
    private int marginLeft = 16, marginRight = 16, marginTop = 16, marginBottom = 16, marginSplit = 16;
    private boolean marginRightSame = true;
    private boolean fontBold, fontItalic, fontShadow;
    private boolean wordWrapNatural = true;
    private boolean trimLeft, trimRight;
    private int indentSize;
    private SplitMode splitMode = SplitMode.values()[0];
    private Direction verticalMode = Direction.AUTO;
    private boolean pagePrevLine, pageLastCheck, pageSkipBlankLine;
    private Typeface typeface = Typeface.DEFAULT;

    // colours
    private String fontColor = "#FF000000";
    private String backColor = "#FFFFFFFF";
    private String ttsColor = "#6000A0FF";
    private String rubyColor = "#FF808080";
    private int backImageRes;
    private String backImageFile = "";
    private boolean backImageBW;

    // state
    private boolean opened, loading, closed, modified, skip, busy, screenOff;
    private boolean readerMode, readingMode, ttsEnabled, ttsMode, highlight = true;
    private boolean rubyUse, genFuri, furiganaShown, changeHanja, changeJapan, epubFile;
    private int layoutLocks, drawLocks;
    private int selBeg = -1, selEnd = -1;
    private boolean selecting, selectVisible = true;
    private int ttsBeg = -1, ttsEnd = -1;
    private final List<int[]> marks = new ArrayList<>();
    private boolean autoScroll;
    private int autoScrollSpeed = 5, autoScrollTime = 3000;
    private AutoScrollType autoScrollType = AutoScrollType.values()[0];
    private Runnable runOnce;
    private long openTime, readChars;

    public void initPaint() {
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSizePx());
        textPaint.setTypeface(typeface);
    }

    // ---------------------------------------------------------------- file

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String name) {
        fileName = name == null ? "" : name;
    }

    public void setFileNameOld(String name) {
        fileNameOld = name == null ? "" : name;
    }

    public TextEncoding getEncodeType() {
        return encodeType;
    }

    /**
     * Reads the file (a path or its history record) into the text buffer (its encoding detected
     * unless one was chosen), lays it out and goes to the given position. False when nothing could
     * be read.
     */
    public boolean openFile(String path, int pos) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        loading = true;
        try {
            app.catalog.BookEntry entry = app.catalog.BookEntry.parse(path);
            String file = entry == null ? path : entry.getFirstSegment();
            TextEncoding used = TextDecoder.readFileAs(getContext(), textBuffer, file, encodeType);
            arrange.apply(textBuffer);
            convertChars();
            if (used == TextEncoding.ttAuto && textBuffer.size() == 0) {
                opened = false;
                return false;
            }
            encodeType = used;
            fileNameOld = fileName;
            fileName = path;
            fileBufLen = textBuffer.size();
            opened = true;
            closed = false;
            modified = false;
            openTime = System.currentTimeMillis();
            readChars = 0;
            clearSelection();
            relayout();
            setPos(pos);
            return true;
        } finally {
            loading = false;
        }
    }

    public boolean openFile(String path) {
        return openFile(path, 0);
    }

    public boolean openAt(String path, int pos) {
        return openFile(path, pos);
    }

    /** Reopens the same file under another encoding, keeping the position. */
    public boolean reopen(TextEncoding encoding) {
        int pos = getRowPos(-1);
        encodeType = encoding == null ? TextEncoding.ttAuto : encoding;
        return openFile(fileName, pos);
    }

    public void setEncodeType(TextEncoding encoding) {
        encodeType = encoding == null ? TextEncoding.ttAuto : encoding;
    }

    public void reloadFile(String path, String entryName) {
        openFile(path, getRowPos(-1));
    }

    public void reload() {
        if (opened) {
            openFile(fileName, getRowPos(-1));
        }
    }

    /** Opens on a worker thread; the callback is told on that thread. */
    public void openFileAsync(String path, int pos) {
        new Thread(new TextOpenTask(this, path, pos, path, "", null)).start();
    }

    public static void runOpenTask(TEzViewText owner, String name, int index, String path, String key, TextCallback callback) {
        boolean ok = owner.openFile(path, index);
        owner.postInvalidate();
        if (callback != null) {
            callback.onResult(path, ok);
        }
    }

    public static void runCloseTask(TEzViewText owner, String name, int index, String path, String key, TextCallback callback) {
        owner.closeFile();
        if (callback != null) {
            callback.onResult(path, true);
        }
    }

    /**
     * Reads the document at path into text and its chapter titles into titles, without showing
     * it: the app's book loaders open it (an EPUB's, MOBI's or CHM's pages each made ready to
     * show, one after another, each titled by the book's contents), an HTML or FB2 page goes
     * through the app's HTML renderer, anything else is read as text. False when nothing could be
     * read.
     */
    public boolean loadText(TextBuilder text, List titles, app.prefs.KeyValueStore options, String path, int pos) {
        if (text == null || path == null || path.isEmpty()) {
            return false;
        }
        loading = true;
        try {
            text.reset();
            app.book.BookController loader = app.viewer.FileOps.getProgressDialog();
            if (!loader.load(getContext(), path, 0)) {
                return false;
            }
            app.book.BookItem node = loader.getCurrentNode();
            app.book.BookItem parent = node.getParent();
            boolean book = parent != null && app.catalog.FileType.typeOfName(parent.getName()) == app.catalog.FileType.EPUB;
            List pages = book ? parent.getChildren() : java.util.Collections.singletonList(node);
            app.prefs.PairList contents = loader.getTocList(getContext());
            for (Object page : pages) {
                app.book.BookItem item = (app.book.BookItem) page;
                if (item != node && !app.book.BookLoader.loadChild(getContext(), parent, item)) {
                    continue;
                }
                if (text.size() > 0 && text.chars[text.size() - 1] != '\n') {
                    text.appendChar('\n');
                }
                int start = text.size();
                String shown = app.book.BookItem.getDisplayPath(getContext(), item);
                TextBuilder src = new TextBuilder();
                TextDecoder.readFileAs(getContext(), src, shown, TextEncoding.ttAuto);
                if (app.remote.ViewUtils.hasExtension(shown, app.catalog.AppPaths.getHtmlAndFb2Extensions(false))) {
                    TextBuilder rendered = new TextBuilder();
                    hangul.HtmlTextUtils.processText(getContext(), loader, new html.HtmlRenderer.TextTracker(), rendered, src, "", shown, "");
                    src = rendered;
                }
                text.appendString(hangul.HtmlTextUtils.stripImages(src.toString()));
                String title = contents.getValueOf(item.getName());
                if (titles != null && title != null && title.startsWith("_$_") && text.size() > start) {
                    titles.add(new app.text.TitleItem(start, title.substring(5)));
                }
            }
            arrange.apply(text);
            return text.size() > 0;
        } finally {
            loading = false;
        }
    }

    /** Shows text that loadText read (or a loader made), at pos, under the name path. */
    public boolean applyText(TextBuilder text, List titles, app.prefs.KeyValueStore options, String path, int pos) {
        textBuffer.reset();
        if (text != null) {
            textBuffer.appendRange(text.chars, 0, text.size());
        }
        convertChars();
        if (titles != null) {
            titleList.clear();
            titleList.addAll(titles);
        }
        fileNameOld = fileName;
        fileName = path == null ? "" : path;
        fileBufLen = textBuffer.size();
        opened = true;
        closed = false;
        relayout();
        setPos(pos);
        return true;
    }

    public boolean applyLoadedText(TextBuilder text, List titles, app.prefs.KeyValueStore options, String path, int pos) {
        epubFile = path != null && path.toLowerCase(java.util.Locale.ROOT).endsWith(".epub");
        return applyText(text, titles, options, path, pos);
    }

    public boolean openWithOptions(app.prefs.KeyValueStore options, List titles, TextBuilder text, String path, int pos) {
        return applyText(text, titles, options, path, pos);
    }

    public void closeFile() {
        textBuffer.reset();
        fileBufLen = 0;
        rowStarts = new int[0];
        row = 0;
        lastRow = -1;
        opened = false;
        closed = true;
        clearSelection();
        clearHighlight();
        stopAutoScroll();
        invalidate();
    }

    /** Ends the settings batch that prepare() began: lays the text out once with them all. */
    public void release() {
        unlockLayout();
        relayout();
    }

    public void destroy() {
        closeFile();
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isLoaded() {
        return opened && !loading;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean value) {
        loading = value;
    }

    public void finishLoading() {
        loading = false;
        invalidate();
    }

    public void stopLoading() {
        loading = false;
    }

    public boolean hasContent() {
        return fileBufLen > 0;
    }

    public int getFileBufLen() {
        return fileBufLen;
    }

    public boolean isBusy() {
        return busy || loading;
    }

    public void setModified(boolean value) {
        modified = value;
    }

    public boolean isEpubFile() {
        return epubFile;
    }

    // ---------------------------------------------------------------- layout

    private int contentWidth() {
        int w = getWidth() > 0 ? getWidth() : (baseView != null ? baseView.getWidth() : 0);
        if (w <= 0) {
            w = getResources().getDisplayMetrics().widthPixels;
        }
        int right = marginRightSame ? marginLeft : marginRight;
        return Math.max(1, w - marginLeft - right);
    }

    private int contentHeight() {
        int h = getHeight() > 0 ? getHeight() : (baseView != null ? baseView.getHeight() : 0);
        if (h <= 0) {
            h = getResources().getDisplayMetrics().heightPixels;
        }
        return Math.max(1, h - marginTop - marginBottom);
    }

    /** Pixel size of the text: the font size setting in sp, scaled by the font scale. */
    private float textSizePx() {
        float sp = Math.max(1f, BASE_FONT_SP + fontSize);
        return android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics()) * fontScale / 100f;
    }

    private float lineHeight() {
        float size = textSizePx();
        return size + size * lineSpace / 100f;
    }

    /** Rows that fit on one page (at least one). */
    public int getPageLine() {
        return Math.max(1, (int) (contentHeight() / lineHeight()));
    }

    /** Breaks the text into rows that fit the width; keeps the reading position. */
    public void relayout() {
        if (layoutLocks > 0) {
            return;
        }
        int keep = rowStarts.length > 0 ? getRowPos(-1) : lastPos;
        textPaint.setTextSize(textSizePx());
        textPaint.setTypeface(Typeface.create(typeface, toTypefaceStyle(fontBold, fontItalic)));
        textPaint.setLetterSpacing(charSpace / 100f);
        float width = contentWidth();
        List<Integer> starts = new ArrayList<>();
        char[] chars = textBuffer.chars;
        int len = textBuffer.size();
        int p = 0;
        while (p < len) {
            starts.add(p);
            int lineEnd = p;
            while (lineEnd < len && chars[lineEnd] != '\n') {
                lineEnd++;
            }
            if (lineEnd == p) {
                p = lineEnd + 1;
                continue;
            }
            int n = textPaint.breakText(chars, p, lineEnd - p, width, null);
            if (n <= 0) {
                n = 1;
            }
            int end = p + n;
            if (end < lineEnd && wordWrapNatural) {
                int space = end;
                while (space > p && !Character.isWhitespace(chars[space - 1])) {
                    space--;
                }
                if (space > p) {
                    end = space;
                }
            }
            p = end >= lineEnd ? lineEnd + 1 : end;
        }
        rowStarts = new int[starts.size()];
        for (int i = 0; i < rowStarts.length; i++) {
            rowStarts[i] = starts.get(i);
        }
        row = Math.max(0, Math.min(getRowOfPosition(keep), Math.max(0, rowStarts.length - 1)));
        updateLastRow();
        invalidate();
    }

    public void initLayout() {
        relayout();
    }

    public void updateLayout() {
        relayout();
    }

    public void refreshLayout() {
        relayout();
    }

    public void resetLayout() {
        row = 0;
        relayout();
    }

    public void rebuildLayout(boolean keepPos) {
        int pos = getRowPos(-1);
        relayout();
        if (keepPos) {
            setPos(pos);
        } else {
            setRow(0);
        }
    }

    public void lockLayout() {
        layoutLocks++;
    }

    public void unlockLayout() {
        if (layoutLocks > 0) {
            layoutLocks--;
        }
    }

    public void lockDraw() {
        drawLocks++;
    }

    public void unlockDraw() {
        if (drawLocks > 0) {
            drawLocks--;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (opened) {
            relayout();
        }
    }

    private void updateLastRow() {
        lastRow = rowStarts.length == 0 ? -1 : Math.min(rowStarts.length - 1, row + getPageLine() - 1);
        lastPos = getRowPosition(row);
    }

    public int getCount() {
        return rowStarts.length;
    }

    // ---------------------------------------------------------------- positions

    public int getRow() {
        return row;
    }

    public void setRow(int aRow) {
        row = Math.max(0, Math.min(aRow, Math.max(0, rowStarts.length - 1)));
        updateLastRow();
        countRead();
        invalidate();
        // the viewer shows the new page's number and keeps the reading position
        if (rootHandler != null) {
            rootHandler.sendEmptyMessage(app.settings3.AppMessage.WM_VIEW_CHANGE_PAGE_INFO.getValue());
        }
    }

    /** Character position where the row starts; rows past the end give the buffer length. */
    public int getRowPosition(int aRow) {
        if (aRow < 0 || rowStarts.length == 0) {
            return 0;
        }
        if (aRow >= rowStarts.length) {
            return fileBufLen;
        }
        return rowStarts[aRow];
    }

    /** Position of the given row, or of the current top row for -1. */
    public int getRowPos(int aRow) {
        return getRowPosition(aRow < 0 ? row : aRow);
    }

    public int getPosOfLine(int line) {
        return getRowPos(line);
    }

    public int getPosition(int aRow) {
        return getRowPos(aRow);
    }

    public int getBufferPos(int aRow) {
        return getRowPos(aRow);
    }

    /** Position where the row starts; -1 gives the current page (as the bookmark mark asks). */
    public int getLineOffset(int aRow) {
        return aRow < 0 ? getInfo_Page() : getRowPos(aRow);
    }

    /** The row that holds the position (binary search over the row starts). */
    public int getRowOfPosition(int pos) {
        int lo = 0, hi = rowStarts.length - 1, found = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (rowStarts[mid] <= pos) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }

    public int getRowOfPos(int pos, boolean pageStart, boolean clamp) {
        int r = getRowOfPosition(pos);
        if (pageStart) {
            r = r - r % getPageLine();
        }
        if (clamp) {
            r = Math.max(0, Math.min(r, Math.max(0, rowStarts.length - getPageLine())));
        }
        return r;
    }

    public int getLineOfPos(int pos) {
        return getRowOfPosition(pos);
    }

    public int getLastPos() {
        return lastPos;
    }

    /** The last row shown, or def when nothing is laid out. */
    public int getLastLine(int def) {
        return lastRow < 0 ? def : lastRow;
    }

    /** Goes to the row that holds the position. */
    public void setPos(int pos) {
        setRow(getRowOfPosition(Math.max(0, Math.min(pos, fileBufLen))));
    }

    public int getPageStartLine(int page) {
        return Math.max(0, page) * getPageLine();
    }

    /** Position where the page starts; -1 for the current page. */
    public int getPagePos(int page) {
        return page < 0 ? getRowPos(-1) : getRowPos(getPageStartLine(page));
    }

    /** Current page, counted from 0. */
    public int getInfo_Page() {
        return row / getPageLine();
    }

    /** Number of pages, at least 1. */
    public int getInfo_PageMax() {
        return Math.max(1, (rowStarts.length + getPageLine() - 1) / getPageLine());
    }

    /** Goes to the page, counted from 0. */
    public void setPage(int page) {
        setRow(Math.max(0, page) * getPageLine());
    }

    /** Pages forward (count > 0) or back; false at either end. */
    public boolean movePage(int count, boolean animate) {
        int target = row + count * getPageLine();
        if (target >= rowStarts.length || target < 0 && row == 0) {
            return false;
        }
        setRow(Math.max(0, target));
        return true;
    }

    public void moveToRow(int aRow, boolean pageStart, boolean clamp, boolean redraw) {
        setRow(pageStart ? aRow - aRow % getPageLine() : aRow);
    }

    public void scrollToRow(int aRow, boolean redraw) {
        setRow(aRow);
    }

    public void resetScroll() {
        invalidate();
    }

    public int getTouchTextPos() {
        return selBeg >= 0 ? selBeg : getRowPos(-1);
    }

    // ---------------------------------------------------------------- selection and marks

    public void setSelection(int beg, int end) {
        selBeg = Math.max(0, Math.min(beg, end));
        selEnd = Math.min(fileBufLen, Math.max(beg, end));
        invalidate();
    }

    public void clearSelection() {
        selBeg = selEnd = -1;
        selecting = false;
        invalidate();
    }

    public boolean isSelectionMode() {
        return selecting;
    }

    public void setSelecting(boolean value) {
        selecting = value;
    }

    public void setSelectVisible(boolean value) {
        selectVisible = value;
        invalidate();
    }

    public void endSelection() {
        selecting = false;
    }

    public void stopSelect() {
        clearSelection();
    }

    public String getSelectedText(boolean trim, boolean oneLine) {
        if (selBeg < 0 || selEnd <= selBeg) {
            return "";
        }
        String s = textBuffer.substring(selBeg, selEnd - selBeg);
        if (oneLine) {
            s = s.replace('\n', ' ');
        }
        return trim ? s.trim() : s;
    }

    public void markRange(int beg, int end, TagType type, boolean redraw) {
        marks.add(new int[]{beg, end, type.ordinal()});
        if (redraw) {
            invalidate();
        }
    }

    public void clearHighlight() {
        marks.clear();
        ttsBeg = ttsEnd = -1;
        invalidate();
    }

    public void setHighlight(boolean value) {
        highlight = value;
    }

    // ---------------------------------------------------------------- read aloud

    public int getTTS_beg() {
        return ttsBeg;
    }

    public int getTTS_end() {
        return ttsEnd;
    }

    public void setTTS_beg(int pos) {
        ttsBeg = pos;
    }

    public void setTTS_end(int pos) {
        ttsEnd = pos;
        if (ttsEnd > ttsBeg && ttsBeg >= 0 && (ttsBeg < getRowPos(-1) || ttsBeg >= getRowPosition(lastRow + 1))) {
            setPos(ttsBeg);
        }
        invalidate();
    }

    public void setTTS_TextColor(String color) {
        ttsColor = color;
    }

    public boolean getTTS_error() {
        return ttsBeg >= fileBufLen;
    }

    /**
     * The next piece to read aloud from the position: up to the end of the sentence or line
     * (at most 500 characters); sets the TTS range to it.
     */
    public String getTtsText(int from, boolean javaLang) {
        int beg = from < 0 ? (ttsEnd >= 0 ? ttsEnd : getRowPos(-1)) : from;
        char[] c = textBuffer.chars;
        int len = textBuffer.size();
        while (beg < len && Character.isWhitespace(c[beg])) {
            beg++;
        }
        int end = beg;
        while (end < len && end - beg < 500) {
            char ch = c[end++];
            if (ch == '\n' || ch == '.' || ch == '!' || ch == '?' || ch == '\u3002') {
                break;
            }
        }
        ttsBeg = beg;
        ttsEnd = end;
        return beg >= len ? "" : textBuffer.substring(beg, end - beg);
    }

    public void setTtsEnabled(boolean value) {
        ttsEnabled = value;
    }

    public void setTtsMode(boolean value) {
        ttsMode = value;
    }

    public void refreshTts() {
        invalidate();
    }

    public boolean isPlayerReady() {
        return opened && ttsEnabled;
    }

    // ---------------------------------------------------------------- auto-scroll

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (!autoScroll) {
                return;
            }
            if (!movePage(1, false)) {
                autoScroll = false;
                return;
            }
            handler.postDelayed(this, Math.max(200, autoScrollTime / Math.max(1, autoScrollSpeed) * 5));
        }
    };

    public void startAutoScroll() {
        autoScroll = true;
        handler.removeCallbacks(scrollStep);
        handler.postDelayed(scrollStep, autoScrollTime);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollStep);
    }

    public void pauseAutoScroll() {
        handler.removeCallbacks(scrollStep);
    }

    public void stopScroll() {
        stopAutoScroll();
    }

    public boolean isAutoScrolling() {
        return autoScroll;
    }

    public void setAutoScroll(boolean value) {
        if (value) {
            startAutoScroll();
        } else {
            stopAutoScroll();
        }
    }

    public void setAutoScrollSpeed(int speed) {
        autoScrollSpeed = Math.max(1, speed);
    }

    public void setAutoScrollTime(int ms) {
        autoScrollTime = Math.max(100, ms);
    }

    public void setAutoScrollType(AutoScrollType type) {
        autoScrollType = type;
    }

    // ---------------------------------------------------------------- style setters

    public void setTextStyle(float size) {
        fontSize = size;
        relayout();
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontScale(int scale) {
        fontScale = scale <= 0 ? 100 : scale;
    }

    public void setLineSpace(int space) {
        lineSpace = space;
    }

    public void setCharSpace(int space) {
        charSpace = space;
    }

    public void setSpaceSize(int size) {
        spaceSize = size;
    }

    public void setMarginRightSame(boolean same) {
        marginRightSame = same;
    }

    public void setMarginLeftRight(int left, int right) {
        marginLeft = left;
        marginRight = right;
    }

    public void setMarginRight(int right) {
        marginRight = right;
    }

    public void setMarginTop(int top) {
        marginTop = top;
    }

    public void setMarginBottom(int bottom) {
        marginBottom = bottom;
    }

    public void setMarginSplit(int split) {
        marginSplit = split;
    }

    public void setFontBold(boolean value) {
        fontBold = value;
    }

    public void setFontItalic(boolean value) {
        fontItalic = value;
    }

    public void setFontShadow(boolean value) {
        fontShadow = value;
    }

    public void setFontStyle(int style) {
        fontBold = (style & Typeface.BOLD) != 0;
        fontItalic = (style & Typeface.ITALIC) != 0;
    }

    public void applyTypeface(Typeface tf, int style) {
        typeface = tf == null ? Typeface.DEFAULT : tf;
        setFontStyle(style);
        relayout();
    }

    public void resetFont() {
        typeface = Typeface.DEFAULT;
        relayout();
    }

    public void resetFontStyle() {
        fontBold = fontItalic = false;
        relayout();
    }

    public void reloadFont() {
        relayout();
    }

    public void clearFontCache() {
        typeface = Typeface.DEFAULT;
    }

    /**
     * Takes the bold and italic of a text style (as a style sheet gives it); true when the font
     * style changed and the page must be laid out again.
     */
    public boolean applyTextStyle(html.TextStyle style) {
        if (style == null) {
            return false;
        }
        boolean bold = style.boldState == html.StyleFlag.TRUE;
        boolean italic = style.italicState == html.StyleFlag.TRUE;
        if (bold == fontBold && italic == fontItalic) {
            return false;
        }
        fontBold = bold;
        fontItalic = italic;
        return true;
    }

    public void saveTextStyle() {
        textStyle = toTypefaceStyle(fontBold, fontItalic);
    }

    public static int toTypefaceStyle(boolean bold, boolean italic) {
        return bold ? (italic ? Typeface.BOLD_ITALIC : Typeface.BOLD) : (italic ? Typeface.ITALIC : Typeface.NORMAL);
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    public void setWordWrapNatural(boolean value) {
        wordWrapNatural = value;
    }

    public void setTrimLeft(boolean value) {
        trimLeft = value;
    }

    public void setTrimRight(boolean value) {
        trimRight = value;
    }

    public void setIndentSize(int size) {
        indentSize = size;
    }

    public void setPagePrevLine(boolean value) {
        pagePrevLine = value;
    }

    public void setPageLastCheck(boolean value) {
        pageLastCheck = value;
    }

    public void setPageSkipBlankLine(boolean value) {
        pageSkipBlankLine = value;
    }

    public SplitMode getSplitMode() {
        return splitMode;
    }

    public void setSplitMode(SplitMode mode) {
        splitMode = mode;
        relayout();
    }

    public Direction getVerticalMode() {
        return verticalMode;
    }

    public void setVerticalMode(Direction mode) {
        verticalMode = mode;
    }

    public boolean isLeftToRight(boolean def) {
        return verticalMode != Direction.VERT_RTL && def;
    }

    public void setFontColor(String color) {
        fontColor = color;
        textPaint.setColor(parseColor(color, Color.BLACK));
        invalidate();
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setBackColor(String color) {
        backColor = color;
        invalidate();
    }

    public String getBackColor() {
        return backColor;
    }

    public int getBackColorInt() {
        return parseColor(backColor, Color.WHITE);
    }

    public String getBackColor_Real() {
        return backImageRes != 0 || !backImageFile.isEmpty() ? "#00000000" : backColor;
    }

    public void setRubyTextColor(String color) {
        rubyColor = color;
    }

    public void refreshColors() {
        textPaint.setColor(parseColor(fontColor, Color.BLACK));
        invalidate();
    }

    public void resetColors() {
        fontColor = "#FF000000";
        backColor = "#FFFFFFFF";
        refreshColors();
    }

    public void setBackImageRes(int res) {
        backImageRes = res;
        invalidate();
    }

    public void setBackImageFile(String file) {
        backImageFile = file == null ? "" : file;
        invalidate();
    }

    public void setBackImageBW(boolean value) {
        backImageBW = value;
    }

    public boolean getBackImageBW() {
        return backImageBW;
    }

    /** The colour the page shows behind the text ("#00000000" while a background picture is set). */
    public String getBackImageColor() {
        return getBackColor_Real();
    }

    /** Opacity, in percent, of the background picture. */
    private int backImageAlpha = 100;
    private Bitmap backImageCache;
    private String backImageCacheKey = "";

    public void setBackImageAlpha(int percent) {
        backImageAlpha = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    /** Draws the background picture (file or resource), scaled to the view, at its opacity. */
    private void drawBackImage(Canvas canvas) {
        if (backImageFile.isEmpty() && backImageRes == 0) {
            return;
        }
        String key = backImageFile + "|" + backImageRes + "|" + getWidth() + "x" + getHeight();
        if (backImageCache == null || !key.equals(backImageCacheKey)) {
            backImageCache = getBackImageBitmap(getWidth(), getHeight());
            backImageCacheKey = key;
        }
        if (backImageCache != null) {
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setAlpha(backImageAlpha * 255 / 100);
            canvas.drawBitmap(backImageCache, 0, 0, p);
        }
    }

    public void refreshBackground() {
        invalidate();
    }

    private static int parseColor(String s, int def) {
        try {
            return Color.parseColor(s);
        } catch (Exception e) {
            return def;
        }
    }

    // ---------------------------------------------------------------- ruby and language

    public void setRubyUse(boolean value) {
        rubyUse = value;
    }

    public boolean isRubyUse() {
        return rubyUse;
    }

    public void setGenFuri(boolean value) {
        genFuri = value;
    }

    public boolean isGenFuri() {
        return genFuri;
    }

    public boolean isFuriganaShown() {
        return rubyUse && furiganaShown;
    }

    public void reloadFuri() {
        furiganaShown = rubyUse;
        invalidate();
    }

    public void resetRuby() {
        furiganaShown = false;
        invalidate();
    }

    public void setChangeHanja(boolean value) {
        changeHanja = value;
    }

    /** The text's Hanja (and kana) shown in Hangul when the settings ask for it (han/cahanja.ezx). */
    private void convertChars() {
        char[] c = textBuffer.chars;
        for (int i = 0; (changeHanja || changeJapan) && i < textBuffer.size(); i++) {
            if (changeHanja) c[i] = TextDecoder.mapHanChar(getContext(), c[i]);
            if (changeJapan) c[i] = TextDecoder.mapKanaChar(getContext(), c[i]);
        }
    }

    public void setChangeJapan(boolean value) {
        changeJapan = value;
    }

    // ---------------------------------------------------------------- view wiring

    public void init() {
        initPaint();
    }

    /** Begins a batch of settings: the layout waits for release(). */
    public void prepare() {
        lockLayout();
    }

    /** The key (type, style, shadow, path) of the font the view draws with. */
    public void setFontKey(String key) {
        fontKey = key == null ? "" : key;
    }

    private String fontKey = "";

    public void setRootHandler(Handler h) {
        rootHandler = h;
    }

    public void setRootActivity(Object activity) {
        rootActivity = activity;
    }

    public void setBaseView(ViewGroup view) {
        baseView = view;
    }

    public void setTextView(TextView view) {
        infoView = view;
    }

    public TextView getTextView() {
        return infoView;
    }

    public void setCursorStart(int id) {
        cursorStartId = id;
    }

    public void setCursorEnd(int id) {
        cursorEndId = id;
    }

    public void setReaderMode(boolean value) {
        readerMode = value;
    }

    /** Sets reading mode; returns whether it was on before. */
    public boolean setReadingMode(boolean value) {
        boolean was = readingMode;
        readingMode = value;
        return was;
    }

    public void setSkip(boolean value) {
        skip = value;
    }

    public boolean getSkip() {
        return skip;
    }

    public void setScreenOff(boolean value) {
        screenOff = value;
    }

    public boolean isScreenOff() {
        return screenOff;
    }

    public void setOnRunOnce(Runnable r) {
        runOnce = r;
    }

    public void redraw() {
        invalidate();
    }

    public void refreshView() {
        invalidate();
    }

    public void refreshView(boolean layout, boolean keepPos) {
        if (layout) {
            rebuildLayout(keepPos);
        }
        invalidate();
    }

    public void resumeView() {
        invalidate();
    }

    public void updatePageInfo() {
        if (infoView != null) {
            infoView.setText(getInfoText(0));
        }
    }

    /** The info line of the page: mode 1 the percent read, else "page / pages". */
    public String getInfoText(int mode) {
        return mode == 1 ? getPositionText(1) : (getInfo_Page() + 1) + " / " + getInfo_PageMax();
    }

    /** Text of the top row of the page, for a bookmark's label. */
    public String getLineText_Bookmark() {
        if (rowStarts.length == 0) {
            return "";
        }
        int end = getRowPosition(row + 1);
        return textBuffer.substring(rowStarts[row], Math.max(0, end - rowStarts[row])).trim();
    }

    public BlockInfo getBlockInfo() {
        if (rowStarts.length == 0) {
            return null;
        }
        int b = row, e = row;
        while (b > 0 && textBuffer.chars[rowStarts[b] - 1] != '\n') {
            b--;
        }
        while (e + 1 < rowStarts.length && textBuffer.chars[rowStarts[e + 1] - 1] != '\n') {
            e++;
        }
        return new BlockInfo(b, e, rowStarts[b], getRowPosition(e + 1));
    }

    // ---------------------------------------------------------------- reading time

    private void countRead() {
        readChars = Math.max(readChars, getRowPos(-1));
    }

    /** Characters read per millisecond since the file was opened. */
    public float getReadTime_Char_All() {
        long ms = System.currentTimeMillis() - openTime;
        return ms <= 0 ? 0f : readChars / (float) ms;
    }

    /** Estimated milliseconds left to the end at the reading speed so far. */
    public long getReadTime_Left_Real() {
        float speed = getReadTime_Char_All();
        return speed <= 0 ? 0 : (long) ((fileBufLen - getRowPos(-1)) / speed);
    }

    public void updateReadTime() {
        countRead();
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawLocks > 0) {
            return;
        }
        drawPage(canvas, row);
    }

    /** Draws the page whose top row is given. */
    public void drawPage(Canvas canvas, int topRow) {
        canvas.drawColor(parseColor(getBackColor_Real(), Color.WHITE));
        drawBackImage(canvas);
        float lh = lineHeight();
        float y = marginTop + textSizePx();
        int rows = getPageLine();
        for (int r = topRow; r < rowStarts.length && r < topRow + rows; r++) {
            int beg = rowStarts[r];
            int end = getRowPosition(r + 1);
            while (end > beg && (textBuffer.chars[end - 1] == '\n' || textBuffer.chars[end - 1] == '\r')) {
                end--;
            }
            drawRange(canvas, beg, end, y, selBeg, selEnd, 0x400080FF);
            if (highlight) {
                drawRange(canvas, beg, end, y, ttsBeg, ttsEnd, parseColor(ttsColor, 0x6000A0FF));
            }
            canvas.drawText(textBuffer.chars, beg, end - beg, marginLeft, y, textPaint);
            y += lh;
        }
        if (runOnce != null) {
            Runnable r = runOnce;
            runOnce = null;
            r.run();
        }
    }

    private void drawRange(Canvas canvas, int beg, int end, float y, int from, int to, int color) {
        if (from < 0 || to <= from || to <= beg || from >= end) {
            return;
        }
        int a = Math.max(beg, from), b = Math.min(end, to);
        float x0 = marginLeft + textPaint.measureText(textBuffer.chars, beg, a - beg);
        float x1 = x0 + textPaint.measureText(textBuffer.chars, a, b - a);
        markPaint.setColor(color);
        canvas.drawRect(x0, y - textSizePx(), x1, y + textPaint.descent(), markPaint);
    }

    public Bitmap createPageBitmap(boolean next) {
        int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawPage(new Canvas(bitmap), next ? Math.min(row + getPageLine(), Math.max(0, rowStarts.length - 1)) : row);
        return bitmap;
    }

    // ---------------------------------------------------------------- keys and touch

    /** A key went down: it is held until onKeyReleased (the viewer's key table turns the page). */
    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        keyHeld = true;
        return false;
    }

    public void onKeyReleased() {
        keyHeld = false;
    }

    public boolean handleTouch(MotionEvent event, boolean leftIsNext) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        boolean right = event.getX() > getWidth() / 2f;
        return movePage(right == leftIsNext ? -1 : 1, false);
    }

    // ---------------------------------------------------------------- split

    /**
     * The Glide transforms a page picture of path is shown through in a width x height view: the
     * auto crop of its margins at the quality level (none at NONE), cutting as type says (whole
     * page, left/right or top/bottom halves). Empty when nothing is to be done.
     */
    public static List splitText(Context context, String path, int width, int height,
                                 app.decode.QualityLevel quality, app.decode.SplitType type) {
        List transforms = new ArrayList();
        if (quality == null || quality == app.decode.QualityLevel.NONE) {
            return transforms;
        }
        transforms.add(new app.image.CropTransform(width, height, app.decode.PageMode.NONE, false, 0, 0, 50, null, 0,
                quality, type == null ? app.decode.SplitType.ALL : type));
        return transforms;
    }

    // ---------------------------------------------------------------- titles

    public final List titleList = new ArrayList();
    public int titleMode;

    public List getTitleList() {
        return titleList;
    }

    /** Index of the title that holds the position (-1: the current position). */
    public int getTitleIndex(int pos) {
        int p = pos < 0 ? getRowPos(-1) : pos;
        int found = -1;
        for (int i = 0; i < titleList.size(); i++) {
            Object t = titleList.get(i);
            if (t instanceof app.text.TitleItem && ((app.text.TitleItem) t).offset <= p) {
                found = i;
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- options, pages and caches

    private final SavePosition option = new SavePosition();
    private final List<Bitmap> pageCache = new ArrayList<>();
    private app.reader.options.ImageStyle backImageMode;
    private app.reader.options.RubyMode rubyType = app.reader.options.RubyMode.values()[0];
    private app.reader.options.ViewDirection viewDirect;
    private html.Alignment textAlign;
    private boolean splitLine, stretch, epubFontColor, epubFontStyle, epubTextAlign, epubImagePageCut;
    private boolean touchLocked, zoomed, blockInfoTts, rubyChanged;
    private Object epubImageSize, epubImageCut, imageShowType, wordWrapType;
    private final List<int[]> excluded = new ArrayList<>();
    private ActionListenerHolder listener = new ActionListenerHolder();

    public SavePosition getOption() {
        return option;
    }

    public void applySettings() {
        option.textColor = parseColor(fontColor, Color.BLACK);
        relayout();
    }

    public Canvas getCanvas() {
        return pageCache.isEmpty() ? null : new Canvas(pageCache.get(0));
    }

    public void clearPageCache() {
        for (Bitmap b : pageCache) {
            b.recycle();
        }
        pageCache.clear();
    }

    public void clearCache() {
        clearPageCache();
    }

    public void releaseBitmaps() {
        clearPageCache();
    }

    public void resetPages() {
        clearPageCache();
        updateLastRow();
    }

    public void reloadPages() {
        clearPageCache();
        relayout();
    }

    public void reloadImages() {
        clearPageCache();
        invalidate();
    }

    public void renderPage() {
        clearPageCache();
        pageCache.add(createPageBitmap(false));
        invalidate();
    }

    public void resetState() {
        clearSelection();
        clearHighlight();
        stopAutoScroll();
        lastTtsRow = -1;
        drawIndex = -1;
    }

    public void clearCursor() {
        selecting = false;
        invalidate();
    }

    public void clearExcluded() {
        excluded.clear();
    }

    public void cancelPendingTap() {
        handler.removeCallbacksAndMessages(null);
        if (autoScroll) {
            handler.postDelayed(scrollStep, autoScrollTime);
        }
    }

    public void cancelPendingLongPress() {
        cancelPendingTap();
    }

    public void prepareTouch() {
        keyHeld = false;
    }

    public boolean isTouchLocked() {
        return touchLocked || loading;
    }

    public boolean isZoomed() {
        return zoomed;
    }

    public boolean closePopup() {
        if (selBeg >= 0) {
            clearSelection();
            return true;
        }
        return false;
    }

    /** Copies the text of the page (word-wrapped rows joined by line breaks when asked). */
    public String copyPage(boolean next, boolean wordWrap) {
        int beg = getRowPos(next ? row + getPageLine() : row);
        int end = getRowPosition((next ? row + getPageLine() : row) + getPageLine());
        StringBuilder sb = new StringBuilder();
        for (int r = getRowOfPosition(beg); r < rowStarts.length && getRowPosition(r) < end; r++) {
            String line = textBuffer.substring(rowStarts[r], Math.max(0, getRowPosition(r + 1) - rowStarts[r]));
            sb.append(wordWrap ? line.replace("\n", "") + "\n" : line);
        }
        android.content.ClipboardManager cm = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(android.content.ClipData.newPlainText("page", sb.toString()));
        }
        return sb.toString();
    }

    /** Position of the first occurrence of the text (a chapter or anchor name), or -1. */
    public int findPosByName(String name) {
        if (name == null || name.isEmpty()) {
            return -1;
        }
        return textBuffer.indexOfString(0, name, false);
    }

    /** The position a record's page field keeps: for text it is the character position itself. */
    public int findPosByPage(int page) {
        return Math.max(0, Math.min(page, fileBufLen));
    }

    public int getPos_byFileName() {
        return findPosByName(fileName);
    }

    public Bitmap getBackImageBitmap(int width, int height) {
        if (backImageFile.isEmpty() && backImageRes == 0) {
            return null;
        }
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        Bitmap src = !backImageFile.isEmpty() ? android.graphics.BitmapFactory.decodeFile(backImageFile, o)
                : android.graphics.BitmapFactory.decodeResource(getResources(), backImageRes, o);
        if (src == null || width <= 0 || height <= 0) {
            return src;
        }
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /** Index of the chapter (title) the reading position is in, from 0; -1 without titles. */
    public int getChapterNo() {
        return getTitleIndex(-1);
    }

    public int getFileIndex(int def) {
        int i = getTitleIndex(-1);
        return i < 0 ? def : i;
    }

    /** Goes to the start of the next (or previous) title's section. */
    public boolean moveSection(int step, boolean redraw) {
        int i = getTitleIndex(-1) + step;
        if (i < 0 || i >= titleList.size() || !(titleList.get(i) instanceof app.text.TitleItem)) {
            return false;
        }
        setPos(((app.text.TitleItem) titleList.get(i)).offset);
        return true;
    }

    public boolean moveFile(boolean next) {
        return moveSection(next ? 1 : -1, true);
    }

    /** The word at the selection start when it looks like a link (a URL), else empty. */
    public String getLinkText() {
        String s = getSelectedText(true, true);
        return s.startsWith("http://") || s.startsWith("https://") ? s : "";
    }

    public boolean openLink(String link) {
        int pos = findPosByName(link);
        if (pos >= 0) {
            setPos(pos);
            return true;
        }
        return false;
    }

    public boolean runCommand(String command) {
        return command != null && !command.isEmpty() && openFile(command, 0);
    }

    public boolean runCommand(app.reader.options.CommandType command) {
        relayout();
        return true;
    }

    /**
     * The action set for a mouse's back or forward button (which come as those keys), as the
     * image view reads it; keys of a full keyboard and all other keys give NONE.
     */
    public app.reader.options.PageAction getKeyAction(int keyCode, KeyEvent event) {
        android.view.InputDevice device = event == null ? null : event.getDevice();
        if (device != null && device.getKeyboardType() == android.view.InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
            return app.reader.options.PageAction.NONE;
        }
        app.remote.MouseButton button = keyCode == KeyEvent.KEYCODE_BACK ? app.remote.MouseButton.BACK
                : keyCode == KeyEvent.KEYCODE_FORWARD ? app.remote.MouseButton.FORWARD : app.remote.MouseButton.NONE;
        return ReaderView.resolveKeyAction(app.remote.InputSource.KEYBOARD, button);
    }

    public boolean resolveDirection(boolean next) {
        return isLeftToRight(true) == next;
    }

    public boolean hasFileList() {
        return !titleList.isEmpty();
    }

    public void setBackImageMode(app.reader.options.ImageStyle mode) {
        backImageMode = mode;
        invalidate();
    }

    public void setRubyType(app.reader.options.RubyMode type) {
        rubyChanged = rubyType != type;
        rubyType = type;
    }

    public app.reader.options.RubyMode getRubyType() {
        return rubyType;
    }

    public boolean isChangeRuby() {
        return rubyChanged;
    }

    public void setSplitLine(boolean value) {
        splitLine = value;
    }

    public void setStretch(boolean value) {
        stretch = value;
    }

    public void setTextAlign(html.Alignment align) {
        textAlign = align;
    }

    public void setViewDirect(app.reader.options.ViewDirection direct) {
        viewDirect = direct;
    }

    public void setWordWrapType(app.reader.options.SelectionUnit type) {
        option.wordWrap = type;
        wordWrapNatural = type != app.reader.options.SelectionUnit.CHAR;
    }

    public void setBlockInfo_TTS(boolean value) {
        blockInfoTts = value;
    }

    public void setEpubFontColor(boolean value) {
        epubFontColor = value;
    }

    public void setEpubFontStyle(boolean value) {
        epubFontStyle = value;
    }

    public void setEpubTextAlign(boolean value) {
        epubTextAlign = value;
    }

    public void setEpubImagePageCut(boolean value) {
        epubImagePageCut = value;
    }

    public void setEpubImageSize(app.settings3.IconSize size) {
        epubImageSize = size;
    }

    public void setEpubImageCutType(app.decode.QualityLevel type) {
        epubImageCut = type;
    }

    public void setImageShowType(app.reader.options.Visibility type) {
        imageShowType = type;
    }

    /** Small holder for the touch listener the activity sets. */
    public static class ActionListenerHolder {
        public app.reader.options.ActionListener listener;
    }

    public void setOnListener(app.reader.options.ActionListener l) {
        listener.listener = l;
    }

    /** The book's sections in reading order: each title with the position it starts at. */
    public app.prefs.PairList getSpineList() {
        app.prefs.PairList list = new app.prefs.PairList();
        for (Object t : titleList) {
            if (t instanceof app.text.TitleItem) {
                list.addPair(((app.text.TitleItem) t).text, String.valueOf(((app.text.TitleItem) t).offset));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- text clean-up options

    /** The clean-up applied to a text when it is read. */
    public final TextArrange arrange = new TextArrange();
    private app.reader.options.SearchMode textProcessing = app.reader.options.SearchMode.EXACT;

    public void setTextArrange_LineType(app.reader.options.LineFeedMode type) {
        arrange.lineType = type == null ? app.reader.options.LineFeedMode.NONE : type;
    }

    public void setTextArrange_ForceLineType(app.reader.options.SpacingMode type) {
        arrange.forceLineType = type == null ? app.reader.options.SpacingMode.NONE : type;
    }

    public void setTextArrange_Gal_Use(boolean use) {
        arrange.galUse = use;
    }

    public void setTextArrange_TextReplace_Use(boolean use) {
        arrange.textReplaceUse = use;
    }

    public void setTextArrange_HtmlTag_Del(boolean delete) {
        arrange.htmlTagDel = delete;
    }

    public void setTextArrange_Space_Del(boolean delete) {
        arrange.spaceDel = delete;
    }

    public void setTextArrange_LangDelete(String text) {
        arrange.langDelete = text == null ? "" : text;
    }

    /** How typed search words are matched against the text. */
    public void setTextProcessingType(app.reader.options.SearchMode mode) {
        textProcessing = mode;
    }

    // ---------------------------------------------------------------- margins and colours

    public void setMarginLeft(int value) {
        marginLeft = value;
        if (marginRightSame) marginRight = value;
        relayout();
    }

    public void setMarginTopBottom(int top, int bottom) {
        marginTop = top;
        marginBottom = bottom;
        relayout();
    }

    public void setTextColor(int color) {
        setFontColor(String.format("#%08X", color));
    }

    /** Takes over other's text, position and look (for a page drawn off screen). */
    public void copyFrom(TEzViewText other) {
        if (other == null) return;
        textBuffer.reset();
        textBuffer.appendRange(other.textBuffer.chars, 0, other.textBuffer.size());
        fileName = other.fileName;
        fileBufLen = other.fileBufLen;
        fontSize = other.fontSize;
        fontScale = other.fontScale;
        lineSpace = other.lineSpace;
        charSpace = other.charSpace;
        marginLeft = other.marginLeft;
        marginRight = other.marginRight;
        marginTop = other.marginTop;
        marginBottom = other.marginBottom;
        typeface = other.typeface;
        fontColor = other.fontColor;
        backColor = other.backColor;
        opened = other.opened;
        closed = other.closed;
        lastPos = other.getRowPos(-1);
        relayout();
    }

    // ---------------------------------------------------------------- find

    private String findText = "";

    /** The word the find bar looks for; its hits are marked on the page. */
    public void setFindText(String text) {
        findText = text == null ? "" : text;
    }

    /** Marks every hit of the find word again (none when it is empty). */
    public void resetMatches() {
        for (int i = marks.size() - 1; i >= 0; i--) {
            if (marks.get(i)[2] == TagType.SELECT.ordinal()) marks.remove(i);
        }
        if (findText.isEmpty()) return;
        String all = textBuffer.toString();
        boolean ignoreCase = textProcessing != app.reader.options.SearchMode.EXACT;
        String hay = ignoreCase ? all.toLowerCase(java.util.Locale.ROOT) : all;
        String needle = ignoreCase ? findText.toLowerCase(java.util.Locale.ROOT) : findText;
        for (int at = hay.indexOf(needle); at >= 0; at = hay.indexOf(needle, at + needle.length())) {
            marks.add(new int[]{at, at + needle.length(), TagType.SELECT.ordinal()});
        }
    }

    public void invalidateView() {
        invalidate();
    }

    // ---------------------------------------------------------------- sections and layout views

    /** The text of the book shown, as its sections are searched for anchors and lines. */
    public class Section {
        public int indexOf(String text) {
            return text == null || text.isEmpty() ? -1 : textBuffer.toString().indexOf(text);
        }

        /** The position of an anchor's text; -1 when it is not in the book. */
        public int findAnchor(String anchor) {
            return indexOf(anchor);
        }
    }

    public Section getSection() {
        return new Section();
    }

    /** The rows of the current layout. */
    public class Layout {
        /** Told when the layout changes; null when nobody listens. */
        public Runnable listener;

        /** Where the last page's text ends. */
        public int getEndPos() {
            return fileBufLen;
        }
    }

    public final Layout textLayout = new Layout();

    /** The laid-out text. */
    public class Data {
        /** Where the last row of the current page starts. */
        public int getLastLinePos() {
            updateLastRow();
            return lastRow >= 0 && lastRow < rowStarts.length ? rowStarts[lastRow] : getRowPos(-1);
        }
    }

    public final Data textData = new Data();

    /** The page info text (page, pages and percent) of the current page. */
    public String getTextInfo() {
        return getInfoText(0);
    }

    /** The reading position as text: style 0 pages, 1 percent. */
    public String getPositionText(int style) {
        if (style == 1) {
            int percent = fileBufLen <= 0 ? 0 : (int) (100L * getRowPos(-1) / fileBufLen);
            return percent + "%";
        }
        return (getInfo_Page() + 1) + "/" + getInfo_PageMax();
    }

    /** The kind of viewer this is, as settings are kept per kind. */
    public app.settings3.ColorMode getViewType() {
        return app.settings3.ColorMode.TEXT;
    }

    /** True when the text has not been laid out for the current size yet. */
    public boolean needsRefresh() {
        return fileBufLen > 0 && rowStarts.length == 0;
    }

    /** The type of the container the file sits in (ZIP for a file inside an archive). */
    public app.catalog.FileType getRootFileType() {
        app.catalog.BookEntry entry = app.catalog.BookEntry.parse(fileName);
        if (entry == null || entry.getFirstSegment().isEmpty() || entry.getFirstSegment().equals(fileName)) {
            return app.catalog.FileType.NONE;
        }
        return app.catalog.FileType.typeOfName(entry.getFirstSegment());
    }

    /** The folders of the open entry inside its archive; empty at the archive's root. */
    public List<String> getFolderListLast() {
        List<String> folders = new ArrayList<>();
        app.catalog.BookEntry entry = app.catalog.BookEntry.parse(fileName);
        String name = entry == null ? null : entry.getEntryName();
        int slash = name == null ? -1 : name.lastIndexOf('/');
        if (slash > 0) folders.add(name.substring(0, slash));
        return folders;
    }

    /**
     * The book's titles for the contents list: the open file's record at the title's position,
     * joined to the title by the control character 5.
     */
    public List<String> getTocList_String() {
        List<String> list = new ArrayList<>();
        for (Object t : titleList) {
            app.catalog.BookEntry entry = app.catalog.BookEntry.parse(fileName);
            if (entry == null || !(t instanceof app.text.TitleItem)) continue;
            entry.setPageFloor(((app.text.TitleItem) t).offset);
            list.add(entry + "\u0005_$_00" + ((app.text.TitleItem) t).text);
        }
        return list;
    }

    public List<String> getSpineList_String() {
        return getTocList_String();
    }

    /** The entry of the chapter after (or before) the one being read; null at the book's end. */
    public app.catalog.BookEntry getNextChapter(boolean next) {
        int i = getChapterNo() + (next ? 1 : -1);
        if (i < 0 || i >= titleList.size() || !(titleList.get(i) instanceof app.text.TitleItem)) {
            return null;
        }
        app.catalog.BookEntry entry = app.catalog.BookEntry.parse(fileName);
        if (entry != null) entry.setStartPage(((app.text.TitleItem) titleList.get(i)).offset);
        return entry;
    }

    /** Saves the shown book as a UTF-8 text file beside it; tells the viewer how it went. */
    public boolean convertFile(String path) {
        if (path == null || path.isEmpty() || textBuffer.size() == 0) return false;
        String target = path.replaceAll("\\.[^./]*$", "") + ".txt";
        boolean ok;
        try (java.io.Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(target), java.nio.charset.StandardCharsets.UTF_8)) {
            w.write(textBuffer.chars, 0, textBuffer.size());
            ok = true;
        } catch (Exception e) {
            ok = false;
        }
        if (rootHandler != null) {
            rootHandler.sendEmptyMessage((ok ? app.settings3.AppMessage.WM_MSG_CONVERT_OK : app.settings3.AppMessage.WM_MSG_CONVERT_ERROR).getValue());
        }
        return ok;
    }

    // ---------------------------------------------------------------- touch

    /** A tap turns the page (left or right third) or opens the options (middle), through the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        app.reader.options.ActionListener l = listener.listener;
        if (l == null) {
            return handleTouch(event, false);
        }
        if (l.onTouchGesture(event)) return true;
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        float third = getWidth() / 3f;
        app.reader.options.PageAction action = event.getX() < third ? app.reader.options.PageAction.PAGE_PREV
                : event.getX() > 2 * third ? app.reader.options.PageAction.PAGE_NEXT : app.reader.options.PageAction.VIEW_OPTION;
        boolean done = l.onTouch(event, action);
        l.onTapEnd();
        return done;
    }

    /** Draws the page again. */
    public void refresh() {
        refreshView();
    }

    /** Notes whether the screen went off while activity stopped (the display isn't interactive). */
    public void setScreenOff(android.app.Activity activity) {
        android.os.PowerManager pm = (android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        setScreenOff(pm != null && !pm.isInteractive());
    }

    /** Makes a closed view ready to take a new text (a book read by loadText). */
    public void reset() {
        closed = false;
    }
}
