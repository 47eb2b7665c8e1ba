/*
 * Builds a thumbnail page for a book: loadDocument opens the path through a BookController and
 * picks the file to show, either a cover or referenced image or a text entry. Text entries are
 * cleaned into buffer by importText (reached through the setTextData overloads). resolveCachedFile
 * then calls renderBitmap, which runs layoutLines to fill lineStarts from paint metrics and cached
 * character widths. It draws each line from getLineText into a private bitmap that ThumbHelper
 * saves, while image entries are handed to ThumbHelper by path. getLineText sets wordSpacing for
 * the line it returns, and renderBitmap reads it right after, so those two calls must stay paired.
 * A view size must be set, through setSize or setViewSize, before rendering, since the bitmap is
 * created from viewWidth and viewHeight.
 */
package com.alvario.easyview.ezview;

import app.reader.options.SelectionUnit;

import app.catalog.SafFileUtils;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.AppPaths;
import app.catalog.BookEntry;

import app.decode.ThumbHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.book.BookItem;
import app.book.BookController;

import html.ControlCodes;
import html.HtmlRenderer;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.remote.ContextHolder;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.cache.CachePaths;
import app.charset.TextDecoder;
import app.prefs.TextBuilder;
import app.decode.BitmapConfigHelper;
import hangul.HtmlTextUtils;

/**
 * Although it extends an image view, pages are drawn only into the private bitmap field; onDraw
 * adds nothing, and padding getters are forced to 0 so layout ignores real view padding.
 */
public class TextPageView extends AppCompatImageView {
    /**
     * Cleaned text, with one trimmed line per '\n' and each kept line ending in '\n'; layoutLines
     * and getLineText index its chars array directly.
     */
    public final TextBuilder buffer;
    /**
     * Buffer offsets, stored as Integer, where each laid-out line starts; after layoutLines the
     * first entry is 0. A '\n' break records the index of the '\n' itself, which getLineText later
     * trims away.
     */
    private final List lineStarts;
    private final SavePosition options;
    private final boolean ready;
    private final int scale;
    /**
     * One slot per possible char value, so any char can index it directly; 0 means not measured
     * yet, and layoutLines clears it through resetState2 before each layout.
     */
    private final float[] charWidths;
    protected int backColor;
    protected int textColor;
    protected int viewWidth;
    protected int viewHeight;
    protected int contentWidth;
    protected int contentHeight;
    BookController reader;
    private Canvas canvas;
    private Bitmap bitmap;
    /**
     * Stored size request; setTextSize replaces values below 5 with 10.
     */
    private float textSize;
    private final Typeface typeface;
    /**
     * Margins are percentages of the view size (width for left/right, height for top/bottom),
     * clamped to 0..500 by their setters.
     */
    private int marginWidthPercent;
    private int marginTopPercent;
    private int marginBottomPercent;
    private int textLeft;
    private int textTop;
    /**
     * lineGap, lineHeight, referenceWidth and ascent are filled by getLineHeight from the current
     * paint and lineSpacing option.
     */
    private int lineGap;
    private int lineHeight;
    private float referenceWidth;
    private float ascent;
    /**
     * Number of whole lines that fit in contentHeight; renderBitmap draws exactly this many rows.
     */
    private int lineCount;
    private String fileName;
    /**
     * Path of the file actually used for the page, which may be a cached conversion, a cover or a
     * referenced image rather than fileName.
     */
    private String tempFile;
    private FileType rootFileType;
    private FileType fileType;
    /**
     * Set by resolveCachedFile when a thumbnail was written or newly appeared during that call.
     */
    private boolean converted;
    /**
     * Extra pixels added after each space of the line last returned by getLineText; 0 for
     * paragraph-ending lines.
     */
    private float wordSpacing;
    private TextView textView;
    private Paint paint;

    public TextPageView(Context context) {
        super(context);
        this.buffer = new TextBuilder();
        this.lineStarts = new ArrayList();
        this.options = new SavePosition();
        this.ready = false;
        this.scale = 1;
        this.charWidths = new float[65536];
        this.backColor = -1;
        // -1 and -16777216 are the ARGB ints for opaque white and opaque black.
        this.textColor = -16777216;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.contentWidth = 0;
        this.contentHeight = 0;
        this.reader = null;
        this.canvas = null;
        this.bitmap = null;
        this.textSize = 14.0F;
        this.typeface = Typeface.DEFAULT;
        this.marginWidthPercent = 4;
        this.marginTopPercent = 8;
        this.marginBottomPercent = 4;
        this.textLeft = 0;
        this.textTop = 0;
        this.lineGap = 0;
        this.lineHeight = 0;
        this.referenceWidth = 0.0F;
        this.ascent = 0.0F;
        this.lineCount = 0;
        this.fileName = "";
        this.tempFile = "";
        this.fileType = FileType.NONE;
        this.rootFileType = FileType.NONE;
        this.converted = false;
        this.wordSpacing = 0.0F;
        this.textView = null;
        this.paint = null;
        // Runs last because it writes options and configures the paint, both of which must already
        // exist.
        initDefaults(context);
    }

    /**
     * Splits buffer into display lines. It sums character widths until the total passes
     * contentWidth, then records a new start. It stops once lineStarts holds lineCount + 3
     * entries, so only the text that can appear on one page (plus the next start that getLineText
     * needs as an end) is laid out. Any exception ends layout silently with whatever starts were
     * recorded.
     */
    private void layoutLines() {
        try {
            // Cached widths are dropped so that a changed paint size or typeface is measured
            // afresh.
            this.resetState2();
            // Called for its side effects on referenceWidth, ascent, lineGap and lineHeight, which
            // the lines below depend on.
            this.getLineHeight();
            this.contentWidth = this.viewWidth - this.getMarginWidth() * 2 - this.getPaddingLeft() - this.getPaddingRight();
            this.contentHeight = this.viewHeight - this.getMarginTop() - this.getMarginBottom() - this.getPaddingTop() - this.getPaddingBottom();
            this.textLeft = this.getMarginWidth() + this.getPaddingLeft();
            // textTop is the baseline of the first row, so the ascent is added to keep glyph tops
            // inside the top margin.
            this.textTop = this.getMarginTop() + (int) Math.abs(this.ascent) + this.getPaddingTop();
            // A zero lineHeight makes this division throw, ending layout through the catch.
            this.lineCount = this.contentHeight / this.lineHeight;
            this.lineStarts.clear();
            this.lineStarts.add(0);
            float maxWidth = (float) this.contentWidth;
            if (maxWidth <= 1.0F) {
                // A floor of 1 keeps a zero or negative content width from making every character
                // break.
                maxWidth = 1.0F;
            }

            float startWidth = (float) 2;
            float lineWidth = startWidth + 0.0F;
            int previousAdjustedEnd = -1;
            int sameAdjustedCount = -1;
            int i = 0;

            // The i >= 0 check guards against a break position moved before the start of the
            // buffer.
            while (i < this.buffer.size() && i >= 0 && this.lineStarts.size() < this.lineCount + 3) {
                if (ControlCodes.codeAt(this.buffer, i) != ControlCodes.NONE) {
                    // skip an embedded control code block
                    i += 40;
                    continue;
                }

                // leading blanks of the first indented line take no width
                if (!this.getIndent() || lineWidth != startWidth || !this.isBreakChar(this.buffer.chars[i], false)) {
                    char ch = this.buffer.chars[i];
                    float charWidth;
                    if (ch != '\r' && ch != '\n') {
                        charWidth = this.measureCharWidth(this.buffer.chars, i, 1) * 1.0F;
                    } else {
                        if (ch == '\n') {
                            // A newline starts a new line at its own index; width restarts at 0
                            // and no overflow test is made for it.
                            this.lineStarts.add(i);
                            ++i;
                            lineWidth = 0.0F;
                            continue;
                        }

                        // '\r' contributes no width but still passes through the overflow test.
                        charWidth = 0.0F;
                    }

                    lineWidth += charWidth;
                    // Example with 30-px characters and maxWidth 100: chars 0..2 give 2+90=92,
                    // char 3 gives 122, so the start is recorded at index 2. Scanning resumes
                    // there with width 0, which places char 2 on the next line.
                    if (lineWidth > maxWidth) {
                        if (this.canBreakAtRuby()) {
                            // The search looks back at most 41 positions, about one control block,
                            // for a ruby code.
                            for (int candidate = i; candidate >= 0 && candidate >= i - 41; --candidate) {
                                if (ControlCodes.codeAt(this.buffer, candidate) == ControlCodes.RUBY) {
                                    i = candidate;
                                    break;
                                }
                            }
                        }

                        // The index before the overflowing character becomes the next line start,
                        // after passing through adjustLineBreak.
                        i = this.adjustLineBreak(i - 1);
                        // give up when the same break position keeps repeating
                        if (previousAdjustedEnd == i) {
                            ++sameAdjustedCount;
                            // More than 10 repeats of the same start would otherwise loop forever
                            // without advancing, so layout ends there.
                            if (sameAdjustedCount > 10) {
                                return;
                            }
                        } else {
                            previousAdjustedEnd = i;
                            sameAdjustedCount = 1;
                        }

                        this.lineStarts.add(i);
                        lineWidth = 0.0F;
                        continue;
                    }
                }

                ++i;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Tabs and blanks as judged by ViewUtils always count; CR and LF count only when the flag is
     * set.
     */
    private boolean isBreakChar(char ch, boolean exclude_format_char) {
        if (ch == '\t') {
            return true;
        } else if (ViewUtils.isBlank(ch)) {
            return true;
        } else {
            return exclude_format_char && (ch == '\r' || ch == '\n');
        }
    }

    /**
     * Draws the current page into the reusable bitmap; synchronized so concurrent calls do not
     * share the canvas mid-draw. Exceptions from one line skip only that line, and any other
     * failure abandons the render silently.
     */
    private synchronized void renderBitmap() {
        try {
            Bitmap.Config configForRender = BitmapConfigHelper.getConfig();
            if (this.bitmap == null) {
                this.bitmap = Bitmap.createBitmap(this.viewWidth, this.viewHeight, configForRender);
                this.canvas = null;
            } else if (this.bitmap.getWidth() != this.viewWidth || this.bitmap.getHeight() != this.viewHeight) {
                try {
                    // Reuses the existing allocation; reconfigure throws IllegalArgumentException
                    // when the new size needs more memory than the bitmap owns, so a fresh bitmap
                    // is created instead.
                    this.bitmap.reconfigure(this.viewWidth, this.viewHeight, configForRender);
                } catch (IllegalArgumentException e) {
                    this.bitmap = Bitmap.createBitmap(this.viewWidth, this.viewHeight, configForRender);
                }
                // A Canvas stays bound to the bitmap it was built on, so it is rebuilt whenever
                // the bitmap changes.
                this.canvas = null;
            }

            if (this.canvas == null) {
                this.canvas = new Canvas(this.bitmap);
            }

            // Clearing first keeps text from a previous page from showing through.
            this.canvas.drawColor(this.backColor);
            // A copy of the shared paint takes the text color so the shared paint's own color is
            // left untouched.
            Paint bgPaint = new Paint(this.getPaint());
            bgPaint.setColor(this.textColor);
            bgPaint.setAntiAlias(true);
            this.layoutLines();

            for (int i = 0; i < this.lineCount; ++i) {
                try {
                    // getLineText must run before wordSpacing is read below, because it sets that
                    // field for this line.
                    String line = HtmlTextUtils.normalizeLine(this.getLineText(i)).trim();
                    float indentSize = this.getIndentSize();
                    float xPos = (float) this.textLeft;
                    float yPos = (float) (this.textTop + this.lineHeight * i);
                    if (this.isIndentedLine(i)) {
                        xPos += indentSize;
                    }

                    char[] letters = line.toCharArray();
                    int total = letters.length;
                    int pos = 0;

                    while (pos < total) {
                        // Each step draws one character unit as counted by TextDecoder, then
                        // advances by its measured width.
                        int mbCount = TextDecoder.charUnitLengthIn(letters, pos, total, false);
                        this.canvas.drawText(letters, pos, mbCount, xPos, yPos, bgPaint);
                        xPos += bgPaint.measureText(letters, pos, mbCount);
                        if (letters[pos] == ' ') {
                            // Justification: the gap computed by getLineText is added after every
                            // space.
                            xPos += this.wordSpacing;
                        }

                        pos += mbCount;
                    }
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Enlarges a length by the indentSpacing percentage, e.g. 20 with indentSpacing 50 gives 10.
     */
    private float scalePercent(float val) {
        return val == 0.0F ? 0.0F : val * (float) this.getOption().indentSpacing / 100.0F;
    }

    /**
     * Returns the cached width for a character class, measuring and caching it on first use. CR
     * and LF have no width, and any exception returns 0.
     */
    private float measureCharWidth(char[] tch, int pos, int len) {
        try {
            char ch = tch[pos];
            if (ch == '\r') {
                return 0.0F;
            } else if (ch == '\n') {
                return 0.0F;
            } else {
                // widths are cached per representative character
                char key = ' ';
                if (ch < 0) {
                    ch = ' ';
                }

                if (ch != '\t') {
                    if (ch >= '\uac00' && ch <= '\ud79d') {
                        key = '\ud55c';
                    } else if (TextDecoder.isCjkIdeograph(ch)) {
                        key = '\u9f9c';
                    } else {
                        key = ch;
                    }
                }

                if (this.charWidths[key] > 0.0F) {
                    return this.charWidths[key];
                } else {
                    // The real character at pos is measured, but the result is stored under the
                    // class key.
                    this.charWidths[key] = this.getPaint().measureText(tch, pos, len);
                    return this.charWidths[key];
                }
            }
        } catch (Exception e) {
            return 0.0F;
        }
    }

    private boolean canBreakAtRuby() {
        return false;
    }

    private void resetState2() {
        // Zeroes every slot so the next layout remeasures with the current paint.
        Arrays.fill(this.charWidths, 0.0F);
    }

    /**
     * Returns true when fileType ends up TEXT or IMAGE; text is loaded into buffer, and images are
     * only recorded in tempFile. fileType is not cleared here, so callers reset state first;
     * resolveCachedFile does this through resetState. Exceptions fall through to the same final
     * test, so a type set before a failure still counts as success.
     */
    public boolean loadDocument(Context context, String pathOrUrl) {
        try {
            BookController.statusText = "";
            this.fileName = pathOrUrl;
            this.tempFile = "";
            BookEntry ro = BookEntry.parse(pathOrUrl);
            if (ro == null) {
                return false;
            } else {
                if (this.reader == null) {
                    this.reader = new BookController(true);
                }

                if (this.reader == null) {
                    return false;
                } else {
                    ro.setTemporary(true);
                    // The controller is opened empty with progress and full mode turned off, then
                    // reset, before the real load.
                    this.reader.openPath(context, "", 0);
                    this.reader.showProgress = false;
                    this.reader.fullMode = false;
                    this.reader.reset();
                    if (!this.reader.load(context, ro.getPath(), 0)) {
                        return false;
                    } else {
                        String firstFile = this.reader.getFirstName(context);
                        FileType firstFileType = FileType.of(firstFile);
                        FileType types = FileType.of(ro.getName());
                        // The root type comes from the container's own name, and the first entry's
                        // type from its first inner file.
                        this.rootFileType = types;
                        String opened_str = ro.getFullPath(true);
                        String currentName = this.reader.getCurrentNode() != null ? this.reader.getCurrentNode().getName() : opened_str;

                        // For ISS sources, the text comes from the cached ".txt" conversion of the
                        // first entry. Setting fileType to TEXT here makes the later NONE-only
                        // branches skip.
                        if (FileType.isIssFile(pathOrUrl) && ViewUtils.hasExtension(currentName, AppPaths.getIssExtensions())) {
                            firstFile = CachePaths.getCachedPath(context, CachePaths.getCachePathFor(context, firstFile + ".txt"));
                            firstFileType = FileType.ISS;
                            this.fileType = FileType.TEXT;
                            this.tempFile = firstFile;

                            try (FileInputStream inputStream = SafFileUtils.openInputStream2(context, firstFile)) {
                                char[] tbuf2 = SafFileUtils.readChars(context, firstFile, inputStream, 8192);
                                if (tbuf2 != null) {
                                    this.setTextData(tbuf2);
                                }
                            } catch (Exception e) {
                            }
                        }

                        String targetFile = firstFile;
                        // An EPUB with a cover on storage shows the cover instead of its first
                        // entry.
                        if (types == FileType.EPUB || firstFileType == FileType.EPUB) {
                            String coverImage = this.reader.getCoverImage(context);
                            if (SafFileUtils.exists(context, coverImage)) {
                                firstFileType = FileType.IMAGE;
                                this.fileType = firstFileType;
                                this.tempFile = coverImage;
                                targetFile = coverImage;
                            }
                        }

                        // Existence is checked after any cover swap, so it applies to the file
                        // that will actually be used.
                        if (!SafFileUtils.exists(context, targetFile)) {
                            return false;
                        }

                        if (types == FileType.EPUB && firstFileType == FileType.TEXT && ViewUtils.endsWith(targetFile, ".txt")) {
                            // a short text entry may only point to an image
                            if (SafFileUtils.length(context, targetFile) < 1024) {
                                try (FileInputStream inputStream = SafFileUtils.openInputStream2(context, targetFile)) {
                                    char[] tbuf2 = SafFileUtils.readChars(context, targetFile, inputStream, 1024);
                                    if (tbuf2 != null && tbuf2.length > 5) {
                                        if (ControlCodes.fromChars(tbuf2, 0, tbuf2.length) != ControlCodes.NONE) {
                                            // A slice of the control-code text is used as the id
                                            // passed to getThumbFor.
                                            String idstr = TextBuilder.toStringSlice(tbuf2, tbuf2.length, 3, 36, true);
                                            String selected_image = this.reader.getThumbFor(context, idstr);
                                            if (!selected_image.isEmpty()) {
                                                firstFileType = FileType.IMAGE;
                                                this.tempFile = selected_image;
                                                this.fileType = firstFileType;
                                                targetFile = selected_image;
                                            }
                                        } else {
                                            TextBuilder basebak = new TextBuilder(tbuf2);
                                            basebak.normalize();
                                            String opened_idx = basebak.asString();
                                            // Without a control code, the first normalized line is
                                            // taken as an entry name.
                                            int pos = basebak.indexOfChar(0, '\n', false);
                                            if (pos >= 0) {
                                                opened_idx = basebak.substring(0, pos);
                                            }

                                            if (!opened_idx.isEmpty()) {
                                                String selected_image = this.reader.getThumbFor(context, opened_idx);
                                                if (!selected_image.isEmpty()) {
                                                    boolean fileFound = false;
                                                    if (SafFileUtils.exists(context, selected_image)) {
                                                        fileFound = true;
                                                    } else {
                                                        BookItem tree = this.reader.getRootNode();
                                                        // When the referenced image is not on storage, the
                                                        // root node's renderer tries to extract it to that
                                                        // path.
                                                        if (tree != null && tree.getRenderer().extractFile(context, selected_image, opened_idx)) {
                                                            fileFound = true;
                                                        }
                                                    }

                                                    if (fileFound) {
                                                        firstFileType = FileType.IMAGE;
                                                        this.tempFile = selected_image;
                                                        this.fileType = firstFileType;
                                                        targetFile = selected_image;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }

                            // The entry is read as plain text only when no image was found in it.
                            if (firstFileType != FileType.IMAGE) {
                                try (FileInputStream inputStream = SafFileUtils.openInputStream2(context, targetFile)) {
                                    char[] tbuf2 = SafFileUtils.readChars(context, targetFile, inputStream, 8192);
                                    if (tbuf2 == null) {
                                        return false;
                                    }

                                    this.setTextData(tbuf2);
                                    this.tempFile = targetFile;
                                    this.fileType = FileType.TEXT;
                                } catch (Exception e) {
                                }
                            }
                        }

                        // When no branch has settled a type yet, the chosen target is recorded as
                        // the file to use.
                        if (this.fileType == FileType.NONE) {
                            this.tempFile = targetFile;
                        }

                        if (this.fileType == FileType.NONE) {
                            if (firstFileType == FileType.TEXT) {
                                try (FileInputStream inputStream = SafFileUtils.openInputStream2(context, targetFile)) {
                                    char[] tbuf2 = SafFileUtils.readChars(context, targetFile, inputStream, 8192);
                                    if (tbuf2 == null) {
                                        return false;
                                    }

                                    // Files with an HTML extension are turned into plain text
                                    // through HtmlTextUtils, with inverted colors off; others are
                                    // used as read.
                                    if (ViewUtils.hasExtension(this.tempFile, AppPaths.getHtmlNameExts())) {
                                        TextBuilder src = new TextBuilder(tbuf2);
                                        TextBuilder dst = new TextBuilder();
                                        this.reader.setInvertColors(false);
                                        HtmlRenderer.TextTracker tracker = new HtmlRenderer.TextTracker();
                                        HtmlTextUtils.processTextWithFlag(context, this.reader, tracker, false, dst, src, "", "", "");
                                        this.setTextData(dst);
                                    } else {
                                        this.setTextData(tbuf2);
                                    }

                                    this.tempFile = targetFile;
                                    this.fileType = firstFileType;
                                } catch (Exception e) {
                                }
                            } else if (firstFileType == FileType.IMAGE) {
                                this.tempFile = targetFile;
                                this.fileType = firstFileType;
                            }
                        }

                        return this.fileType != FileType.NONE;
                    }
                }
            }
        } catch (Exception e) {
        }

        return this.fileType != FileType.NONE;
    }

    public void vMarginPreChange() {
    }

    public void onHorizontalLayoutChange() {
    }

    /**
     * Returns the position unchanged, so a break lands on the character before the overflowing
     * one.
     */
    int adjustLineBreak(int wpos) {
        return wpos;
    }

    /**
     * Clears file names, types and text, and paints the background over an existing bitmap.
     * lineStarts is left as is until the next import or layout.
     */
    public void resetState() {
        this.fileName = "";
        this.tempFile = "";
        this.rootFileType = FileType.NONE;
        this.fileType = FileType.NONE;
        this.buffer.reset();

        try {
            if (this.canvas != null && this.bitmap != null) {
                this.canvas.drawColor(this.backColor);
            }
        } catch (Exception e) {
        }

    }

    public int getBackColor() {
        return this.backColor;
    }

    /**
     * Counts recorded line starts, which can exceed the number of rows actually drawn by up to
     * three.
     */
    public int getCount() {
        return this.lineStarts == null ? 0 : this.lineStarts.size();
    }

    public String getFileName() {
        return this.fileName;
    }

    public FileType getFileType() {
        return this.fileType;
    }

    public boolean getIndent() {
        return this.getOption().indent > 0;
    }

    /**
     * Grows the indent in steps of half the reference width, each step enlarged by the
     * indentSpacing percentage, and stops before reaching half the content width. Example:
     * referenceWidth 20, indent 2, indentSpacing 0 and contentWidth 300 give steps 10 and 20, both
     * under 150, so 20.
     */
    public float getIndentSize() {
        try {
            if (!this.getIndent()) {
                return 0.0F;
            } else {
                float half_width = (float) this.contentWidth / 2.0F;
                float iwidth = this.referenceWidth / 2.0F;
                float xpos = 0.0F;

                // the indent never reaches half of the content width
                for (int i = 1; i <= this.getOption().indent; ++i) {
                    float lxpos = (float) i * iwidth;
                    lxpos += this.scalePercent(lxpos);
                    if (lxpos >= half_width) {
                        return xpos;
                    }

                    xpos = lxpos;
                }

                return xpos;
            }
        } catch (Exception e) {
            return 0.0F;
        }
    }

    /**
     * referenceWidth is the width of one Hangul syllable, used as the line's reference size.
     * Example: width 20 with lineSpacing 50 gives lineGap 10 and lineHeight 30. Callers use the
     * fields set here; the returned value is always 5.
     */
    public int getLineHeight() {
        try {
            this.referenceWidth = this.getPaint().measureText("\ud56d") * 1.0F;
            this.ascent = Math.abs(this.getPaint().ascent());
            this.lineGap = (int) ((float) this.getOption().lineSpacing * this.referenceWidth / 100.0F);
            this.lineHeight = (int) ((float) this.lineGap + this.referenceWidth);
        } catch (Exception e) {
        }

        return 5;
    }

    public int getMarginBottom() {
        // Example: viewHeight 400 with 4 percent gives 16 pixels; 0 or less gives no margin.
        return this.marginBottomPercent <= 0 ? 0 : (int) ((float) (this.viewHeight * this.marginBottomPercent) / 100.0F);
    }

    public int getMarginTop() {
        return this.marginTopPercent <= 0 ? 0 : (int) ((float) (this.viewHeight * this.marginTopPercent) / 100.0F);
    }

    public int getMarginWidth() {
        return this.marginWidthPercent <= 0 ? 0 : (int) ((float) (this.viewWidth * this.marginWidthPercent) / 100.0F);
    }

    public SavePosition getOption() {
        return this.options;
    }

    public Paint getPaint() {
        // Created on first use, so every caller shares the same Paint, and its size and typeface
        // apply to every later measurement.
        if (this.paint == null) {
            this.paint = new Paint();
        }

        return this.paint;
    }

    public FileType getRootFileType() {
        return this.rootFileType;
    }

    public String getTempFile() {
        return this.tempFile;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public TextView getTextView() {
        return this.textView;
    }

    public SelectionUnit getWordWrapType() {
        return this.getOption().wordWrap;
    }

    /**
     * Dropping the bitmap and canvas makes the next renderBitmap allocate new ones.
     */
    public void releaseResources() {
        try {
            this.resetState();
            this.canvas = null;
            this.bitmap = null;
        } catch (Exception e) {
        }

    }

    /**
     * Returns the thumbnail path for a book, or "" for an empty or unparsable path or a file that
     * is neither image nor text. An existing thumbnail is returned without loading the book.
     * Otherwise the book is loaded and either its image is converted or its text page is rendered
     * and saved. The path is returned even when saving did not succeed; isConverted tells whether
     * it did.
     */
    public String resolveCachedFile(Context context, String path, String variant) {
        this.resetState();
        this.converted = false;
        if (path != null && !path.isEmpty()) {
            BookEntry ro = BookEntry.parse(StoragePaths.resolveAbsolute(context, path));
            if (ro == null) {
                return "";
            }

            String bookPath = ro.getPath();
            String thumbFile = ThumbHelper.thumbnailPath(context, bookPath, false);
            String variantFile = ThumbHelper.thumbnailPathWithExtension(context, bookPath, false, variant);
            // An empty variant falls back to the alternate thumbnail path instead of one built
            // from the extension.
            if (variant.isEmpty()) {
                variantFile = ThumbHelper.thumbnailPath(context, bookPath, true);
            }

            if (SafFileUtils.exists(context, thumbFile)) {
                // The variant copy is filled from the main thumbnail only when it does not exist
                // yet.
                if (!SafFileUtils.exists(context, variantFile)) {
                    SafFileUtils.delete(context, variantFile);
                    SafFileUtils.copy(context, variantFile, thumbFile);
                }

                return thumbFile;
            }

            this.loadDocument(context, bookPath);
            FileValidator checker = new FileValidator(context, thumbFile);
            if (FileType.isImage(this.getFileType())) {
                boolean existedBefore = checker.exists();
                this.converted = ThumbHelper.saveThumbnailFromSource(context, bookPath, this.getTempFile());
                boolean existsAfter = checker.exists();
                // a file that appeared meanwhile also counts as converted
                if (!existedBefore && existsAfter) {
                    this.converted = true;
                }

                return thumbFile;
            }

            if (this.getFileType() == FileType.TEXT) {
                // Text thumbnails always use character wrapping and a one-step indent, whatever
                // the previous settings.
                this.setWordWrapType(SelectionUnit.CHAR);
                this.setIndentSize(1);
                this.buffer.normalize();
                this.renderBitmap();
                boolean existedBefore = checker.exists();
                // The bitmap must already be drawn by renderBitmap; this needs a view size set
                // beforehand.
                this.converted = ThumbHelper.saveThumbnail(context, bookPath, this.bitmap);
                boolean existsAfter = checker.exists();
                if (!existedBefore && existsAfter) {
                    this.converted = true;
                }

                return thumbFile;
            }
        }

        return "";
    }

    public void vMarginChanged() {
    }

    public void onHorizontalLayoutChanged() {
    }

    /**
     * Returns the trimmed text of a line and sets wordSpacing so that a full line spans
     * contentWidth. The last line, and a line whose next start is a '\n', ends a paragraph and
     * keeps spacing 0, as does a line with no spaces. Out-of-range indexes return "".
     */
    public String getLineText(int lpos) {
        try {
            this.wordSpacing = 0.0F;
            if (lpos >= 0 && lpos < this.lineStarts.size()) {
                int startPos = (Integer) this.lineStarts.get(lpos);
                int endPos;
                String line;
                boolean isLastLine;
                if (lpos >= this.lineStarts.size() - 1) {
                    endPos = this.buffer.size();
                    line = this.buffer.substring(startPos, endPos - startPos).trim();
                    isLastLine = true;
                } else {
                    endPos = (Integer) this.lineStarts.get(lpos + 1);
                    line = this.buffer.substring(startPos, endPos - startPos).trim();

                    try {
                        // A line whose following start is a '\n' ends a paragraph; reading past
                        // the buffer counts as not ending one.
                        isLastLine = this.buffer.chars[endPos] == '\n';
                    } catch (Exception e) {
                        isLastLine = false;
                    }
                }

                endPos = line.length();
                int i = 0;
                float contentsWidth = 0.0F;
                int spaceCount = 0;

                while (i < endPos) {
                    String nline = ViewUtils.substring(line, i, i + 1);
                    // Each character is measured with the live paint, not the width cache, so
                    // justification uses exact widths.
                    contentsWidth += this.getPaint().measureText(nline);
                    if (nline.equals(" ")) {
                        ++spaceCount;
                    }

                    i += 1;
                }

                // justify lines that do not end a paragraph
                if (isLastLine || spaceCount <= 0) {
                    return line;
                } else {
                    float lineWidth = (float) this.contentWidth;
                    float indentSize = this.isIndentedLine(lpos) ? this.getIndentSize() : 0.0F;
                    // Example: contentWidth 300, text width 260, no indent and 4 spaces give 10
                    // extra pixels after each space.
                    this.wordSpacing = (lineWidth - contentsWidth - indentSize) / (float) spaceCount;
                    return line;
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void initDefaults(Context context) {
        // Defaults: lineSpacing 50 percent, character wrapping and an indent of two steps.
        this.getOption().lineSpacing = 50;
        this.getOption().wordWrap = SelectionUnit.CHAR;
        this.getOption().indent = 2;
        this.setTextSize(this.textSize);
        this.setTypeface(Typeface.SERIF);
    }

    /**
     * The first line and any line directly after a '\n' are indented; an index beyond lineStarts
     * throws.
     */
    public boolean isIndentedLine(int lpos) {
        int startPos = (Integer) this.lineStarts.get(lpos);
        return startPos <= 0 || this.buffer.chars[startPos - 1] == '\n';
    }

    public boolean isConverted() {
        return this.converted;
    }

    /**
     * Colors take effect only on the next renderBitmap; nothing is redrawn here.
     */
    public void setBackColor(int color) {
        if (this.backColor != color) {
            this.backColor = color;
        }
    }

    /**
     * Clamped to 1..50 steps; the change hooks run only when the value actually changes.
     */
    public void setIndentSize(int size) {
        if (size < 1) {
            size = 1;
        }

        if (size > 50) {
            size = 50;
        }

        if (this.getOption().indent != size) {
            this.getOption().indent = size;
            this.onHorizontalLayoutChange();
            this.onHorizontalLayoutChanged();
        }
    }

    /**
     * Bottom, top and width margins are clamped to 0..500 percent and fire their hooks only on
     * change.
     */
    public void setMarginBottom(int value) {
        if (value < 0) {
            value = 0;
        }

        if (value > 500) {
            value = 500;
        }

        if (this.marginBottomPercent != value) {
            this.marginBottomPercent = value;
            this.vMarginPreChange();
            this.vMarginChanged();
        }
    }

    public void setMarginTop(int value) {
        if (value < 0) {
            value = 0;
        }

        if (value > 500) {
            value = 500;
        }

        if (this.marginTopPercent != value) {
            this.marginTopPercent = value;
            this.vMarginPreChange();
            this.vMarginChanged();
        }
    }

    public void setMarginWidth(int value) {
        if (value < 0) {
            value = 0;
        }

        if (value > 500) {
            value = 500;
        }

        if (this.marginWidthPercent != value) {
            this.marginWidthPercent = value;
            this.onHorizontalLayoutChange();
            this.onHorizontalLayoutChanged();
        }
    }

    /**
     * Gives a 3:4 portrait page, e.g. 300 becomes 300 by 400; integer division truncates.
     */
    public void setSize(int size) {
        this.setViewSize(size, size * 4 / 3);
    }

    public void setTextColor(int color) {
        if (this.textColor != color) {
            this.textColor = color;
        }
    }

    public void setTextData(String tstr) {
        this.setTextData(new TextBuilder(tstr));
    }

    /**
     * value is only stored, after values below 5 become 10. The paint size comes from a dimension
     * resource and is scaled down on screens denser than 1.875. Example: density 3.0 gives a rate
     * of 0.625, and the rate never drops below 0.2.
     */
    public synchronized void setTextSize(float value) {
        if (this.getPaint() == null) {
            return;
        }

        try {
            Context context = ContextHolder.getContext();
            if (value < 5.0F) {
                value = 10.0F;
            }

            this.textSize = value;
            float dp = ViewUtils.applyDimension(context, 1, ViewUtils.getDimension(context, 2131166152));
            float density = context.getResources().getDisplayMetrics().density;
            float baseline_density = 1.875F;
            if (density > baseline_density) {
                float rate = 1.875F / density;
                if (rate < 0.2F) {
                    rate = 0.2F;
                }

                dp *= rate;
            }

            this.getPaint().setTextSize(dp);
            this.getPaint().setAntiAlias(true);
        } catch (Exception e) {
        }

    }

    /**
     * Reapplies the stored typeface and text size to the paint whenever a TextView is attached.
     */
    public void setTextView(TextView tv) {
        this.textView = tv;
        this.setTypeface(this.typeface);
        this.setTextSize(this.textSize);
    }

    public synchronized void setTypeface(Typeface typeface) {
        if (this.getPaint() != null) {
            this.getPaint().setTypeface(typeface);
        }
    }

    public void setWordWrapType(SelectionUnit type) {
        if (this.getOption().wordWrap != type) {
            this.getOption().wordWrap = type;
            this.onHorizontalLayoutChange();
            this.onHorizontalLayoutChanged();
        }
    }

    /**
     * Sizes are swapped when needed so the page is never wider than tall, e.g. 800 by 600 becomes
     * 600 wide and 800 high.
     */
    public void setViewSize(int width, int height) {
        if (width <= height) {
            this.viewWidth = width;
            this.viewHeight = height;
        } else {
            this.viewWidth = height;
            this.viewHeight = width;
        }

    }

    /**
     * Copies up to limit chars from src into buffer, cleaned: line endings unified, control blocks
     * removed, each line trimmed, and runs of empty lines reduced to one. A negative limit means
     * the whole source, and 0 or a null source leaves the buffer empty. src itself is changed in
     * place.
     */
    public void importText(TextBuilder src, int limit) {
        this.buffer.reset();
        this.lineStarts.clear();
        if (src == null) {
            return;
        }

        if (limit < 0) {
            limit = src.size();
        }

        if (limit > src.size()) {
            limit = src.size();
        }

        if (limit == 0) {
            return;
        }

        // Line endings are judged only from the first 200 characters: CR with LF drops every CR,
        // and CR alone becomes LF.
        boolean crExists = src.indexOfCharRange(0, 200, '\r', false) >= 0;
        boolean lfExists = src.indexOfCharRange(0, 200, '\n', false) >= 0;
        if (crExists) {
            if (lfExists) {
                src.removeChar(0, '\r', false);
            } else {
                src.replaceChar(0, '\r', '\n', false, false);
            }
        }

        // Removing CRs can shorten src, so the limit is clamped again before the copy.
        if (limit > src.size()) {
            limit = src.size();
        }

        int rpos = 0;

        // drop embedded control code blocks
        int wpos;
        // Compacts in place: the write index trails the read index, and each 40-char control block
        // is skipped by 39 plus the loop step.
        for (wpos = 0; rpos < limit; ++rpos) {
            if (ControlCodes.hasStartMarker(src.chars, rpos, limit)) {
                rpos += 39;
            } else {
                src.chars[wpos] = src.chars[rpos];
                ++wpos;
            }
        }

        src.length = wpos;
        HtmlTextUtils.cleanText(src, true);
        src.replaceText(0, "  ", " ", false, false);
        src.normalize();
        int length = src.size();
        int i = 0;
        int empty_cnt = 0;

        // copy trimmed lines, collapsing runs of empty lines into one
        while (i < length) {
            int line_start = i;
            i = src.indexOfChar(i, '\n', false);
            if (i < 0) {
                i = length;
            } else {
                ++i;
            }

            int linelen = i - line_start;

            String line;
            try {
                line = src.substring(line_start, linelen).trim();
                if (line.isEmpty()) {
                    ++empty_cnt;
                    // i has already moved past this line, so skipping here still advances the
                    // loop.
                    continue;
                }

                if (empty_cnt > 1) {
                    empty_cnt = 1;
                }

                if (empty_cnt > 0) {
                    this.buffer.appendChar('\n');
                }
            } catch (Exception e) {
                continue;
            }

            try {
                this.buffer.appendString(line).appendChar('\n');
            } catch (Exception e) {
            }

            empty_cnt = 0;
        }

        this.buffer.normalize();
    }

    public void setTextChars(char[] tbuf, int size) {
        this.setTextRange(tbuf, 0, size);
    }

    /**
     * Copies chars start up to end into a new builder, so the caller's array is not kept.
     */
    public void setTextRange(char[] tbuf, int start, int end) {
        TextBuilder src = new TextBuilder();
        src.setCharsRange(tbuf, start, end - start);
        this.setTextData(src);
    }

    public void setTextData(TextBuilder src) {
        this.importText(src, -1);
    }

    public void setTextData(char[] tbuf) {
        this.setTextChars(tbuf, -1);
    }

    /**
     * A square size gives a 3:4 portrait page through setSize.
     */
    public TextPageView(Context context, int size) {
        this(context);
        this.setSize(size);
    }

    /**
     * All four padding getters return 0, so margins alone decide where text sits.
     */
    @Override
    public int getPaddingBottom() {
        return 0;
    }

    @Override
    public int getPaddingLeft() {
        return 0;
    }

    @Override
    public int getPaddingRight() {
        return 0;
    }

    @Override
    public int getPaddingTop() {
        return 0;
    }
}
