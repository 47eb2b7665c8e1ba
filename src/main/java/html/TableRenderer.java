/*
 * Turns the markup of one HTML table into rows of text cells and draws them into a Bitmap.
 * parseTable walks the tags, opens a Row on each tr, and for each td or th strips the inner markup
 * to plain lines; each img with a src becomes a marker character followed by a key, and urlMap
 * maps that key back to the image path. parseRows and toString give the same rows a compact string
 * form built from control characters. render calls layoutTable, which drops empty rows and
 * columns, wraps each cell to its column width and sums the sizes, then paints grid lines and
 * cells; cell images are extracted from the book's archive, cached as files and decoded on each
 * draw. Column widths, offsets, line heights and the Paint are all derived from shared fields, so
 * layout has to run again after any change to rows before drawing.
 */
package html;

import app.decode.BitmapConfigHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import app.archive.ArchiveReader;
import app.book.BookController;
import app.book.BookItem;
import app.book.EpubLoader;
import app.catalog.SafFileUtils;
import app.charset.TextDecoder;
import app.decode.BitmapLoader;
import app.decode.ThumbnailUtil;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;

import hangul.HtmlTextUtils;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

import app.remote.ArgbColor;
import app.remote.ViewUtils;

/**
 * HTML table layout and rendering.
 */
public class TableRenderer {
    /**
     * Alias of this instance; the border drawing reads gridColor through it.
     */
    private final TableRenderer self = this;
    /**
     * Book controller that supplies the epub node, the image cache map and the paths images are
     * extracted to; when it is null no images are loaded.
     */
    private final BookController pageSource;
    private final Context context;

    /**
     * Control character 5 ends each serialized row; toString appends it after every row and
     * parseRows splits on it. Character 6 plays the same part between cells, and character 7
     * stands for a newline.
     */
    public static final String rowSeparator = String.format("%c", (char) 5);
    public static final String cellSeparator = String.format("%c", (char) 6);

    /**
     * Rows in table order; parseTable and addText append to it, and layoutTable removes empty rows
     * and pads the others to equal length.
     */
    public final List rows = new ArrayList();
    private final boolean hasBorder = true;
    /**
     * Length of an image span in cell text: the marker character, a key as long as normalizeText
     * makes the string "1", and one more character. Spans are measured, skipped and copied by this
     * count, so every image key is taken to have that same length.
     */
    private final int maxTextLength = ViewUtils.normalizeText("1").length() + 2;
    private final TagRules tagParser = new TagRules();
    /**
     * Row that new cells go into; set by startRow.
     */
    public Row currentRow = null;
    /**
     * Table size without the outer padding, set by layoutTable: the width comes from the widest
     * row at the default column width, the height from the row heights plus spacing.
     */
    public int contentWidth = 0, contentHeight = 0;
    /**
     * Pixel gaps: cellSpacing lies between cells and around the grid, borderWidth is the grid line
     * thickness, padding surrounds the whole table in the bitmap and innerPadding sits inside each
     * cell.
     */
    public int cellSpacing = 15, borderWidth = 3, padding = 10, innerPadding = 5;
    private final int defaultColumnWidth = 300;
    /**
     * Default width of an unfixed column; layoutTable raises it to 600 when at most one column
     * remains, and nothing here lowers it again.
     */
    private int columnWidth = 300;
    /**
     * When set, its Paint and line height replace the renderer's own.
     */
    private TextView textView = null;
    /**
     * borderColor is the text color used by Cell.draw; backgroundColor fills the bitmap before
     * anything is drawn.
     */
    private int borderColor = Color.BLACK, backgroundColor = Color.WHITE;
    private int gridColor = 0xFFCCCCCC; // line color
    /**
     * Bitmap of the most recent render.
     */
    private Bitmap bitmap = null;
    /**
     * Fallback Paint, built lazily by getPaint when no TextView is set.
     */
    private Paint paint = null;
    /**
     * Archive from which cell images are extracted, taken from the epub node's renderer; while it
     * is null, img tags are left to the general tag stripping and vanish from the cell.
     */
    private ArchiveReader imageSource = null;
    /**
     * Base URL that img src values are resolved against.
     */
    private String baseUrl = "";
    private final KeyValueStore urlMap = new KeyValueStore(); // normalized image key & url map

    /**
     * Reads the grid color and the image context from the book. Each lookup is guarded, so a
     * failure leaves its default: grid color 0xFFCCCCCC, no image source, empty base URL.
     */
    public TableRenderer(Context context, BookController pageSource) {
        this.context = context;
        this.pageSource = pageSource;
        this.gridColor = 0xFFCCCCCC;
        try {
            // A color derived from #B0B0B0 with the alpha factor 0.1 replaces the default only
            // when withAlphaHex and parseColor both succeed.
            this.gridColor = Color.parseColor(ArgbColor.withAlphaHex("#B0B0B0", 0.1F));
        } catch (Exception e) { 
        }
        this.urlMap.clear();
        this.imageSource = null;
        if (this.pageSource != null) {
            this.loadImageMap(); // load image key & url map
            // The epub node's renderer, when there is one, is the archive that images are read
            // from.
            BookItem epubNode = this.pageSource.findEpubNode();
            if (epubNode != null) {
                this.imageSource = epubNode.getRenderer();
            }
            
            try {
                // The base URL is the directory of the current node's cached file, so relative img
                // sources in the page resolve beside it.
                this.baseUrl = ViewUtils.toBaseUrl(ViewUtils.getDirectoryPart(this.pageSource.getCurrentNode().getCachePathOf(context)));
            } catch (Exception e) {
            }
        } else {
            this.imageSource = null;
        }
    }

    /**
     * Scans the table markup from the start and stops at </table> or at the end, appending rows
     * and cells to the current table. Rows already held are kept, so call clear() first for a
     * fresh table. Returns true when at least one row exists afterwards; returns false when none
     * does or when an exception stops the scan.
     */
    public boolean parseTable(TextBuilder html) {
        boolean result = false;
        try {
                html.normalize();
                TextBuilder buffer = new TextBuilder();
                TextBuilder tempBuffer = new TextBuilder();
                KeyValueStore attributes = new KeyValueStore();
                // Keys of the form "row_column" for slots covered by an earlier colspan or
                // rowspan, e.g. "2_3".
                KeyValueStore spanMap = new KeyValueStore();
                int pos = 0;

                // pos only moves forward: to the end of a cell's end tag, to the end of a skipped
                // tag, or by one character.
                while (pos < html.size()) {
                    // Fast tag detection using TagMatcher
                    if (TagMatcher.isTagStart(html, pos)) {
                        TagMatcher match = tagParser.matchAt(html, pos);
                        if (match != null) {
                            HtmlTag tag = match.startScanner;

                            // Exit if "</table>" tag is found
                            if (tag == HtmlTag.TABLE_CLOSE) break;

                            // Process "<tr " or "<tr>" tag
                            if (tag == HtmlTag.TR) {
                                startRow();
                            }
                            // Process "<td " or "<td>" tag
                            else if (tag == HtmlTag.TD || tag == HtmlTag.TH) {
                                // endPos is where scanning resumes after the cell, found by
                                // matching its end tag; when it is negative the cell is skipped
                                // like any other tag.
                                int endPos = TagMatcher.findEndTag(html, pos, -1, match);
                                if (endPos >= 0) {
                                    int rowIndex = getCurrentRowIndex();
                                    // This is the index the new cell will take in the row, so span
                                    // keys start from this cell's own slot.
                                    int columnIndex = (currentRow != null) ? currentRow.getCellCount() : 0;
                                    int tagEnd;

                                    buffer.reset();
                                    // tagEnd bounds the opening tag itself, searched up to 2048
                                    // characters, so only the td or th attributes are parsed; they
                                    // are lowercased first so that attribute names match in any
                                    // case.
                                    tagEnd = TagMatcher.findTagEnd(html, pos, 2048);
                                    if (tagEnd >= 0) {
                                        buffer.setCharsRange(html.chars, pos, tagEnd - pos);
                                        for (int c = 0; c < buffer.size(); c++) {
                                            buffer.chars[c] = ViewUtils.toLowerChar(buffer.chars[c]);
                                        }
                                        HtmlRenderer.parseAttributes(buffer, attributes, false);
                                        // Only values above 1 mark spans below.
                                        int columnSpan = attributes.getInt("colspan");
                                        int rowSpan = attributes.getInt("rowspan");
                                        // spans reach no further than the cells the rest of the table can hold
                                        // and the HTML limits (colspan 1000, rowspan 65534)
                                        int remaining = html.size() - pos;
                                        // For example, colspan=5000 with 300 characters of markup
                                        // left becomes 300.
                                        columnSpan = Math.min(columnSpan, Math.min(remaining, 1000));
                                        rowSpan = Math.min(rowSpan, Math.min(remaining, 65534));
                                        StringBuilder nameBuilder;

                                        // <td colspan="x">
                                        if (columnSpan > 1) {
                                            // colspan marks the slots to the right in this row:
                                            // colspan=3 on the cell at row 1, column 2 marks "1_3"
                                            // and "1_4".
                                            for (int c = columnIndex + 1; c < columnIndex + columnSpan; ++c) {
                                                nameBuilder = new StringBuilder();
                                                nameBuilder.append(rowIndex).append("_").append(c);
                                                spanMap.putBoolean(nameBuilder.toString(), true);
                                            }
                                        }
                                        // <td rowspan="x">
                                        if (rowSpan > 1) {
                                            // rowspan marks the same column in the rows below:
                                            // rowspan=2 at row 1, column 2 marks "2_2". The slot
                                            // check that follows inserts one empty cell ahead of
                                            // any cell whose own slot is marked.
                                            for (int r = rowIndex + 1; r < rowIndex + rowSpan; ++r) {
                                                nameBuilder = new StringBuilder();
                                                nameBuilder.append(r).append("_").append(columnIndex);
                                                spanMap.putBoolean(nameBuilder.toString(), true);
                                            }
                                        }
                                    }

                                    // spanned position gets an empty cell
                                    if (spanMap.getBoolean(rowIndex + "_" + columnIndex)) addLeftText("", false);

                                    // The cell's markup from its opening tag up to endPos is
                                    // copied; the opening tag itself disappears with the general
                                    // tag stripping below.
                                    tempBuffer.reset();
                                    tempBuffer.setCharsRange(html.chars, pos, endPos - pos);
                                    // Source line breaks carry no meaning in HTML, so they are
                                    // removed, while character 7, the serialized newline, becomes
                                    // a real line break.
                                    tempBuffer.removeChar(0, '\r', false);
                                    tempBuffer.removeChar(0, '\n', false);
                                    tempBuffer.replaceAllChars(0, (char) 7, '\n', false, true);

                                    // Replace <img> tag into an image key line
                                    boolean alternatives = false;
                                    // The renderer is looked up again in case the epub node was
                                    // not ready at construction. Without a pageSource there is no
                                    // renderer to look up.
                                    if (this.imageSource == null && this.pageSource != null) {
                                        BookItem epubNode = this.pageSource.findEpubNode();
                                        if (epubNode != null) {
                                            this.imageSource = epubNode.getRenderer();
                                        }
                                    }
                                    // Each img with a src becomes a line of its own holding the
                                    // marker and the key, and the key and URL pair is stored; an
                                    // img without a src is removed. alternatives records that at
                                    // least one image was kept.
                                    if (this.imageSource != null) {
                                        TextBuilder imgBuf = new TextBuilder();
                                        TextBuilder ordBuf = new TextBuilder();
                                        int offset = 0;
                                        // Scanning continues from the returned offset, so a tag
                                        // that has been replaced is not matched again.
                                        while ((offset = tempBuffer.extractBetweenText(imgBuf, offset, "<img ", ">", true)) >= 0) {
                                            String urlStr = HtmlRenderer.extractSrc(baseUrl, "", imgBuf.asString());
                                            if (!urlStr.isEmpty()) { /* <img src="xxxxx"> */
                                                String key = toKey(urlStr);
                                                urlMap.putString(key, urlStr);
                                                ordBuf.reset();
                                                // '\u00f2' marks an image key
                                                ordBuf.appendChar('\n').appendChar('\u00f2').appendString(key).appendChar('\n');
                                                tempBuffer.replaceAllSeq(offset, imgBuf.chars, imgBuf.size(), ordBuf.chars, ordBuf.size(), false, false);
                                                alternatives = true;
                                            } else { /* <img> */
                                                tempBuffer.replaceAllSeq(offset, imgBuf.chars, imgBuf.size(), "".toCharArray(), -1, false, false);
                                            }
                                        }
                                    }
                                    // Line-breaking tags become newlines before all remaining tags
                                    // are stripped; "<p " gets a newline in front because its
                                    // attributes keep it from matching "<p>".
                                    tempBuffer.replaceAllText(0, "<br>", "\n", true, true);
                                    tempBuffer.replaceAllText(0, "<br/>", "\n", true, true);
                                    tempBuffer.replaceAllText(0, "</div>", "\n", true, true);
                                    tempBuffer.replaceAllText(0, "</p>", "\n", true, true);
                                    tempBuffer.replaceAllText(0, "<p>", "\n", true, true);
                                    tempBuffer.replaceAllText(0, "<p ", "\n<p ", true, true);
                                    // Every remaining <...> region, including the cell's own tags,
                                    // is removed.
                                    tempBuffer.replaceAllBetween(0, "<", ">", "", false);
                                    // Doubled newlines are collapsed twice so that longer runs of
                                    // empty lines shrink as well.
                                    tempBuffer.replaceAllText(0, "\n\n", "\n", false, true);
                                    tempBuffer.replaceAllText(0, "\n\n", "\n", false, true);
                                    tempBuffer.normalize();
                                    String column = tempBuffer.asString();
                                    // A cell holding no more than an image span is trimmed so the
                                    // marker is its first character; Cell and getColumnWidthAt
                                    // recognise an image-only cell this way and give its column a
                                    // fixed width.
                                    if (alternatives && column.length() <= maxTextLength) column = column.trim() + "\n";
                                    // th cells are added bold and td cells plain; both are
                                    // left-aligned.
                                    addLeftText(column, match.startScanner == HtmlTag.TH);

                                    // continue after the end tag
                                    pos = endPos;
                                    continue; /* end <td> */
                                }
                            }

                            // skip current tag
                            int tagEnd = TagMatcher.findTagEnd(html, pos, 2048);
                            // Any other matched tag, or a cell whose end tag was not found, is
                            // skipped to the end of its opening tag; if that end is not found
                            // within 2048 characters, one character is skipped instead.
                            if (tagEnd >= 0) {
                                pos = tagEnd;
                                continue; /* found tag region */
                            }
                            pos += 1;
                            continue;
                        }

                        // unmatched tag, skip its region
                        int tagEnd = TagMatcher.findTagEnd(html, pos, 2048);
                        // A tag start that no rule matches is skipped the same way.
                        if (tagEnd >= 0) {
                            pos = tagEnd;
                            continue;
                        }
                    }
                    pos += 1;
                }
                finishParse();

                return !rows.isEmpty();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Parse an HTML table.
     * 
     * @param html HTML string
     * @return true if any row was parsed
     */
    public boolean parseHtml(String html) {
        return parseTable(new TextBuilder(html));
    }

    /**
     * Parse a serialized table string.
     * 
     * @param ord serialized table string
     */
    public void parseRows(String ord) {
        // Replaces all rows with those read from a string that toString produced.
        rows.clear();

        // String.split leaves no trailing empty entry here, and a row that yields no cells is not
        // added.
        String[] rowStrings = ord.split(rowSeparator);
        if (rowStrings == null) return;

        for (String line : rowStrings) {
            Row row = new Row();
            if (row.parseCells(line)) {
                rows.add(row);
            }
        }
    }

    private void finishParse() {
    }

    /**
     * Key for an image URL: normalizeText applied to the lowercased URL. Its length is the one
     * maxTextLength counts on.
     */
    private String toKey(String line) {
        return ViewUtils.normalizeText(line.toLowerCase());
    }

    /**
     * Loads the image whose marker sits at start in ord. The key after the marker maps through
     * urlMap to an archive path; the image is extracted and decoded at two line heights, then
     * saved beside the extracted file. A later call finds that saved copy recent and decodes it
     * directly. Returns null when there is no image source or no mapping, or when any step fails.
     */
    private Bitmap loadCellImage(TextBuilder ord, int start) {
        Bitmap image = null;
        if (imageSource == null) return image;

        try {
            int keyOffset = start + 1;
            // The key is the maxTextLength - 2 characters that follow the marker.
            int keyLength = maxTextLength - 2;
                
            String key = ord.substring(keyOffset, keyLength);
            // An empty map is refilled from the book's cache map before the lookup.
            if (urlMap.isEmpty()) {
                this.loadImageMap();
            }
            String line = urlMap.getStringValue(key);
            // A failed exact lookup is retried ignoring case.
            if (line.isEmpty()) {
                line = urlMap.getStringIgnoreCase(key);
            }
            if (line.isEmpty()) {
                return image; // no image
            }
            String cacheName = pageSource.resolveRelativePath(context, line);
            // The cached copy gets a .png suffix for png sources and .jpg for all others.
            String cachePath = cacheName + "_table_image_";
            if (ViewUtils.getFileExtension(line).equalsIgnoreCase(".png")) {
                cachePath += ".png";
            } else {
                cachePath += ".jpg";
            }
            
            // extract and cache the image unless a cached copy exists
            if (!SafFileUtils.isRecent(context, cachePath)) {
                // Extraction writes to cacheName; when it or the decoding fails, image stays null
                // and the cached path is tried below.
                if (imageSource.extractFile(context, cacheName, line)) {
                    image = BitmapLoader.decodeSquare(context, cacheName, (int) getDoubleLineHeight(), false, 0);
                    if (image != null) { // extract
                        ThumbnailUtil.saveBitmap(context, cachePath, image, true);
                    }
                }
            }
            if (image == null) {
                image = BitmapLoader.decodeSquare(context, cachePath, (int) getDoubleLineHeight(), false, 0);
            }
        } catch (Exception e) {
            image = null;
        }
        return image;
    }

    private TextView getTextView() {
        return textView;
    }

    /**
     * Copies every key and URL pair of the book's cache map into urlMap, adding to what is already
     * there. A null pageSource or null map adds nothing, and an exception stops the copy part way.
     */
    private void loadImageMap() {
        if (pageSource == null) return;

        try {
            KeyValueStore results = EpubLoader.loadCacheMap(context, pageSource);
            if (results == null) return;

            for (int i = 0; i < results.size(); i++) {
                urlMap.putString(results.keyAt(i), results.getValueAt(i));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lays out the table and allocates a bitmap of the content size plus padding on each side.
     * With two columns of default width, contentWidth is 15 + 2 × 315 = 645, giving a bitmap 665
     * pixels wide. Returns null when there are no rows.
     */
    private Bitmap createBitmap() {
        if (rows.isEmpty()) return null;

        layoutTable();

        // Both sizes are kept at 1 or more because Bitmap.createBitmap rejects zero sizes.
        if (contentWidth <= 0) contentWidth = 1;
        if (contentHeight <= 0) contentHeight = 1;

        return Bitmap.createBitmap(contentWidth + padding * 2, contentHeight + padding * 2, BitmapConfigHelper.getConfig());
    }

    /**
     * Add a text to the current row.
     * 
     * @param text  text string
     * @param align alignment
     * @param bold  text style
     */
    public void addText(String text, Alignment align, boolean bold) {
        // A row is started when none is current or rows is empty; this covers cells that come
        // before any tr, and a table cleared while currentRow still points at an old row.
        if (rows.isEmpty() || currentRow == null) {
            startRow();
        }
        if (currentRow == null) return;
        currentRow.addStyledCell(text, align, bold);
    }

    /**
     * Add a left-aligned text to the current row.
     * 
     * @param text text string
     * @param bold text style
     */
    public void addLeftText(String text, boolean bold) {
        addText(text, Alignment.LEFT, bold);
    }

    /**
     * Removes all rows but leaves currentRow as is; addText starts a new row because rows is then
     * empty.
     */
    public void clear() {
        rows.clear();
    }

    public void setTextView(TextView view) {
        textView = view;
    }

    /**
     * Compute the line height for layout sizing.
     * 
     * @return line height in pixels
     */
    public int getLineHeight() {
        TextView currentTextView = getTextView();
        if (currentTextView != null) {
            return currentTextView.getLineHeight();
        }
        // Without a TextView, the line height is the span from the font's top to its bottom in the
        // fallback Paint.
        Paint currentPaint = getPaint();
        android.graphics.Paint.FontMetrics metrics = currentPaint.getFontMetrics();
        if (metrics == null) {
            return 10;
        }
        return (int) (metrics.bottom - metrics.top);
    }

    /**
     * @return double line height in pixels
     */
    public float getDoubleLineHeight() {
        // Two line heights is the fixed size used for every image: its column width, its decoded
        // size and the height of its line.
        return getLineHeight() * 2f;
    }

    /**
     * Convert the table to its serialized string format.
     * 
     * @return serialized table string
     */
    @Override
    public String toString() {
        // Each row is followed by the row separator, then every newline in the whole string is
        // replaced by character 7 so cell text cannot break the serialized form; parseRows and
        // Cell.parse reverse this. A row whose toString throws is left out.
        StringBuilder sb = new StringBuilder();
        for (Row row : (List<Row>)rows) {
            try {
                sb.append(row.toString()).append(rowSeparator);
            } catch (Exception e) { 
            }
        }
        return sb.toString().replace('\n', (char) 7);
    }

    private int getColumnWidth() { 
        return columnWidth; 
    }

    /**
     * Fixed width of a column: the largest minWidth among its cells across all rows, or 0 when no
     * cell fixes it. As a side effect, a cell's minWidth is reset to 0 when its text is empty or
     * longer than an image span, and set to two line heights when the text is a lone image span
     * with no width yet. Rows too short for the column are passed over.
     */
    public float getColumnWidthAt(int column) {
        TextBuilder buffer;
        float maxWidth = 0;
        
        for (int i = 0; i < rows.size(); i++) {
            Row row = (Row)rows.get(i);
            if (column < 0 || column >= row.getCellCount()) continue;
            
            Cell cell = row.getCell(column);
            buffer = new TextBuilder(cell.text);
            if (buffer.size() <= 0 || buffer.size() > maxTextLength) {
                cell.minWidth = 0;
            } else if (cell.minWidth <= 0 && buffer.chars[0] == '\u00f2') {
                cell.minWidth = getDoubleLineHeight();
            }
            if (maxWidth < cell.minWidth) maxWidth = cell.minWidth;
        }
        
        return maxWidth;
    }
    
    /**
     * Returns the drawing width of a column. A fixed image width is used as
     * is. The width of an unfixed column is the table width left after the fixed columns, shared
     * equally between the unfixed ones.
     */
    public float getColumnDrawWidth(int column) {
        int columnCount = getMaxColumnCount();
        // A single column, or none, always gets the default width plus spacing, even when an image
        // fixes it.
        if (columnCount <= 1) return getColumnWidth() + cellSpacing;
        // Example with columnWidth 300, cellSpacing 15 and three columns where column 0 is fixed
        // at 80: tableWidth is 3 × 315 = 945, usedWidth is 95, and each unfixed column gets (945 −
        // 95) / 2 = 425.
        float tableWidth = (getColumnWidth() + cellSpacing) * columnCount;   
        float columnWidth = getColumnWidthAt(column);
        // A fixed column returns its width without the spacing.
        if (columnWidth > 0) return columnWidth;
        
        int noWidthColumns = 0;
        float usedWidth = 0;
        for (int i = 0; i < columnCount; i++) {
            columnWidth = getColumnWidthAt(i);
            if (columnWidth == 0) {
                noWidthColumns++;
            } else {
                usedWidth += columnWidth + cellSpacing;
            }
        }
        if (noWidthColumns > 0) {
            columnWidth = (tableWidth - usedWidth) / noWidthColumns;
        } else {
            columnWidth = (getColumnWidth() + cellSpacing);
        }
        
        return columnWidth;
    }
    /**
     * This is the x offset of a column, the sum of the widths before it; it is computed the same
     * way as getColumnDrawWidth. Column 0 or less starts at 0, and a column past the last returns the
     * full table width. drawColumnBorder uses this, so the dividers follow the same widths as the
     * cells.
     */
    public float getColumnOffset(int column) {
        if (column <= 0) return 0;
        int columnCount = getMaxColumnCount();
        float tableWidth = (getColumnWidth() + cellSpacing) * columnCount;
        float columnWidth;
        if (column >= columnCount) return tableWidth;
        
        int noWidthColumns = 0;
        float usedWidth = 0;
        for (int i = 0; i < columnCount; i++) {
            columnWidth = getColumnWidthAt(i);
            if (columnWidth == 0) {
                noWidthColumns++;
            } else {
                usedWidth += columnWidth + cellSpacing;
            }
        }
        float defaultWidth;
        if (noWidthColumns > 0) {
            defaultWidth = (tableWidth - usedWidth) / noWidthColumns;
        } else {
            defaultWidth = (getColumnWidth() + cellSpacing);
        }
        
        // Continuing the example of getColumnDrawWidth, column 2 starts at (80 + 15) + 425 = 520;
        // fixed columns add their width plus spacing, unfixed ones the shared width.
        columnWidth = 0;
        for (int i = 0; i < column; i++) {
            float width = getColumnWidthAt(i);
            if (width == 0) {
                columnWidth += defaultWidth;
            } else {
                columnWidth += width + cellSpacing;
            }
        }
        
        return columnWidth;
    }
    
    /**
     * Returns the TextView's Paint when one is set, so color and style changes made while drawing
     * act on that shared Paint; otherwise the fallback is built once.
     */
    public Paint getPaint() {
        TextView currentTextView = getTextView();
        if (currentTextView != null) {
            return currentTextView.getPaint();
        }
        if (paint == null) {
            paint = new Paint();
            // The size in dip is the font size setting minus 2, at least 4, plus 10: a setting of
            // 12 gives 20 dip.
            float textSize = MyApp.settings.getFontSize();
            textSize += -2;
            if (textSize < 4) textSize = 4;
            textSize += 10;
            
            textSize = ViewUtils.toScaledSize(context, TypedValue.COMPLEX_UNIT_DIP, textSize);
            
            float scaled = context.getResources().getDisplayMetrics().density;
            float adjusted = scaled;
            // On screens denser than 1.875 the scaled size is shrunk by 1.875 / density, with a
            // factor no lower than 0.2: at density 3.0 it is multiplied by 0.625.
            if (adjusted > 1.875f) {
                adjusted = 1.875f / adjusted;
                if (adjusted < 0.2f) adjusted = 0.2f;
                textSize *= adjusted;
            }
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT);
        }
        return paint;
    }

    /**
     * Largest cell count of any row; 0 when there are no rows.
     */
    public int getMaxColumnCount() {
        int maxColumns = 0;
        for (int just = 0; just < rows.size(); just++) {
            if (maxColumns < ((Row)rows.get(just)).getCellCount()) {
                maxColumns = ((Row)rows.get(just)).getCellCount();
            }
        }
        return maxColumns;
    }

    /**
     * 행이 있다면 마지막 열의 index를 얻음
     * @return 열 index
     */
    public int getLastColumnIndex() {
        // Gives 0 when there is no current row or it has no cells.
        int index = (currentRow != null) ? currentRow.getCellCount() - 1 : 0;
        return (index >= 0) ? index : 0;
    }

    /**
     * 표의 모든 셀의 위치와 크기를 계산
     */
    public void layoutTable() {
        // 셀 간 간격과 패딩을 포함하여 표의 전체 크기를 계산
        int columnCount = getMaxColumnCount();
        
        // if a row cell missed, fill it
        for (int row = 0; row < rows.size(); row++) {
            // Short rows are padded with empty cells, so every row has columnCount cells and the
            // column indices line up.
            int columns = ((Row) rows.get(row)).getCellCount();
            if (columns < columnCount) {
                while (columns < columnCount) {
                    ((Row)rows.get(row)).addPlainCell(""); // fill
                    ++columns;
                }
            }
        }

        // check each row/column empty
        List rowEmptys = new ArrayList();
        // A row or column counts as non-empty when any of its cells has text; the flags are
        // Integer 1 or 0.
        List columnEmptys = new ArrayList();
        
        Integer empty = Integer.valueOf(0);
        for (int row = 0; row < rows.size(); row++) {
            rowEmptys.add(empty);
        }
        for (int column = 0; column < columnCount; column++) {
            columnEmptys.add(empty);
        }
        for (int row = 0; row < rows.size(); row++) {
            try {
                Row rowObj = (Row)rows.get(row);
                for (int column = 0; column < rowObj.getCellCount(); column++) {
                    Cell cell = null;
                    try {
                        cell = rowObj.getCell(column);
                        if (cell != null && !cell.text.isEmpty()) {
                            rowEmptys.set(row, Integer.valueOf(1));
                            columnEmptys.set(column, Integer.valueOf(1));
                        }
                    } catch (Exception e) { 
                    }
                }
            } catch (Exception e) { 
            }
        }
        
        // remove empty columns
        for (int column = columnEmptys.size() - 1; column >= 0; column--) {
            // Columns are removed from the last one down, so removing one does not shift the
            // indices still to be checked; each removal takes that cell out of every row.
            try {
                if (column < columnEmptys.size()) {
                    if (((Integer)columnEmptys.get(column)).intValue() <= 0) {
                        columnEmptys.remove(column);
                        for (int row = rows.size() - 1; row >= 0; row--) {
                            try {
                                ((Row)rows.get(row)).removeCell(column);
                            } catch (Exception e) { 
                            }
                        }
                    }
                } else {
                    continue;
                }
            } catch (Exception e) { 
            }
        }
        // remove empty rows
        for (int row = rows.size() - 1; row >= 0; row--) {
            // Empty rows are likewise removed from the bottom up, together with their flags.
            try {
                Row r = (Row)rows.get(row);
                if (((Integer)rowEmptys.get(row)).intValue() <= 0) {
                    rows.remove(row);
                    rowEmptys.remove(row);
                }
            } catch (Exception e) { 
            }
        }
        // columnCount now counts only the columns that kept some text.
        columnCount = columnEmptys.size();
        // a single column gets a wider column width
        if (columnEmptys.size() <= 1) {
            // A table of one column draws it 600 wide instead of 300.
            columnWidth = 600;
        }
        contentWidth = contentHeight = cellSpacing;
        float maxRowWidth = 0, totalHeight = 0;
        totalHeight = maxRowWidth = cellSpacing;
        
        // calculate row/column size
        for (int row = 0; row < rows.size(); row++) {
            Row rowObj = (Row)rows.get(row);
            rowObj.columnCount = columnCount;
            int columns = rowObj.getCellCount();
            // The row width assumes the default column width for every cell. Fixed image widths
            // from getColumnDrawWidth do not enter contentWidth.
            float rowWidth = cellSpacing + (getColumnWidth() + cellSpacing) * columns;
            // With three cells and the default width, rowWidth is 15 + 3 × 315 = 960.
            if (maxRowWidth < rowWidth) {
                maxRowWidth = rowWidth;
            }
            float maxRowHeight = 0;
            for (int column = 0; column < columns; column++) {
                Cell cell = rowObj.getCell(column);
                if (cell != null) {
                    cell.row = row;
                    cell.column = column;
                    // Each cell wraps its text to its column's draw width; a height still 0
                    // afterwards falls back to its line count times the line height, then to one
                    // line height.
                    cell.layout(getColumnDrawWidth(column));
                    if (cell.height <= 0) {
                        cell.height = cell.lines.size() * getLineHeight(); // set cell height
                    } 
                    if (cell.height <= 0) {
                        cell.height = getLineHeight();
                    }
                    if (maxRowHeight < cell.getHeight()) {
                        maxRowHeight = cell.getHeight();
                    }
                }
            }
            // The row height is the tallest cell's, and the total height adds each row plus one
            // cellSpacing.
            rowObj.height = (int)maxRowHeight; // set row height
            totalHeight += rowObj.height + cellSpacing;
        }
        contentWidth = (int)maxRowWidth;
        contentHeight = (int)totalHeight;
        if (contentWidth <= 0) contentWidth = 1;
        if (contentHeight <= 0) contentHeight = 1;
    }
    
    /**
     * 표를 비트맵으로 렌더링
     * @return 렌더링된 표의 비트맵 이미지
     */
    public Bitmap render() {
        Bitmap result = null;
        try {
            // createBitmap runs layoutTable first, so every size used below comes from this
            // layout.
            bitmap = createBitmap();

            if (bitmap == null) {
                return null;
            }

            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(backgroundColor);
            if (!rows.isEmpty()) {
                // Horizontal lines are drawn at the top and below each row, rows.size() + 1 lines
                // in all.
                drawRowBorder(canvas, 0);
                for (int j = 0; j < rows.size(); j++) {
                    drawRowBorder(canvas, j + 1);
                }
                int maxVisibleColumns = getMaxColumnCount();
                // Cells start half a spacing down, and each row advances by its height plus one
                // spacing, as drawRowBorder does.
                float startY = cellSpacing / 2f;
                for (int r = 0; r < rows.size(); r++) {
                    Row row = (Row)rows.get(r);
                    int numCells = row.getCellCount();
                    for (int c = 0; c < numCells; c++) {
                        try {
                            Cell cell = row.getCell(c);
                            if (cell != null) {
                                // Cell and row heights are made equal before drawing: a shorter
                                // cell takes the row height, and a taller one raises the row
                                // height, which moves later rows down.
                                if (cell.height < row.height) {
                                    cell.height = row.height;
                                } else {
                                    row.height = cell.height;
                                }
                                cell.draw(canvas, startY);
                            }
                        } catch (Exception e2) {
                        }
                    }
                    startY += cellSpacing + row.height;
                }
                // Vertical lines follow at offset 0 and after every column, using the same offsets
                // as the cells.
                drawColumnBorder(canvas, 0);
                for (int i = 0; i < maxVisibleColumns; i++) {
                    drawColumnBorder(canvas, i + 1);
                }
            }
            result = bitmap;
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Draws the horizontal grid line above the given row index, or below the last row when row
     * equals rows.size(). Its top is (cellSpacing − borderWidth) / 2 plus padding plus cellSpacing
     * and the height of every earlier row: with the defaults, row 0's line starts at y = 6 + 10 =
     * 16. Nothing is drawn when gridColor is 0.
     */
    public void drawRowBorder(Canvas canvas, int row) {
        if (gridColor == 0) return;
        try {
            float startX = (cellSpacing - borderWidth) / 2.0f;
            float startY = (cellSpacing - borderWidth) / 2.0f;
            for (int initial = 0; initial < row; initial++) {
                Row rowObj = (Row)rows.get(initial);
                startY += cellSpacing + rowObj.height;
            }
            startX += padding;
            startY += padding;
            
            // The Paint may belong to the TextView, so its color, style, stroke width and path
            // effect are saved and put back in finally.
            Paint paint = getPaint();
            int originColor = paint.getColor();
            Paint.Style originStyle = paint.getStyle();
            float originWidth = paint.getStrokeWidth();
            PathEffect originPath = paint.getPathEffect();
            try {
                paint.setColor(self.gridColor);
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(1.0f);
                paint.setPathEffect((PathEffect)null);

                // The line spans the content width less one spacing, plus one pixel.
                float lastX = startX + (contentWidth - cellSpacing + 1);
                float endY = startY + borderWidth;
                canvas.drawRect(startX, startY, lastX, endY, paint);
            } finally {
                paint.setColor(originColor);
                paint.setStyle(originStyle);
                paint.setStrokeWidth(originWidth);
                paint.setPathEffect(originPath);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 열 구분선을 그림
     * @param canvas 그리기 캔버스
     * @param column 열 번호
     */
    public void drawColumnBorder(Canvas canvas, int column) {
        if (gridColor == 0) return;
        try {
            // x is the column's offset plus (cellSpacing − borderWidth) / 2 plus the padding, 16
            // for column 0 with the defaults; the line runs down the content height less one
            // spacing, plus one pixel.
            float startX = getColumnOffset(column);
            float startY = (cellSpacing - borderWidth) / 2.0f;
            
            startX += (cellSpacing - borderWidth) / 2.0f;
            startX += padding;
            startY += padding;
            
            // Paint state is saved and restored here as in drawRowBorder.
            Paint paint = getPaint();
            int originColor = paint.getColor();
            Paint.Style originStyle = paint.getStyle();
            float originWidth = paint.getStrokeWidth();
            PathEffect originPath = paint.getPathEffect();

            try {
                paint.setColor(self.gridColor);
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(1.0f);
                paint.setPathEffect((PathEffect)null);

                canvas.drawRect(startX, startY, startX + borderWidth, startY + (contentHeight - cellSpacing + 1), paint);
            } finally {
                paint.setColor(originColor);
                paint.setStyle(originStyle);
                paint.setStrokeWidth(originWidth);
                paint.setPathEffect(originPath);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 표의 행을 나타내는 클래스
     */
    public class Row {
        public final List cells;
        /**
         * Height in pixels of the tallest cell; set by layoutTable and possibly raised in render.
         */
        public float height = 0;
        /**
         * The table's column count after layoutTable, or this row's own cell count after
         * removeCell.
         */
        public int columnCount = 0;

        public Row() {
            cells = new ArrayList();
        }
        
        public void addCell(Cell cell) {
            cells.add(cell);
        }

        public void addPlainCell(String text) {
            addCell(new Cell(text));
        }

        public void addStyledCell(String text, Alignment align, boolean bold) {
            addCell(new Cell(text, align, bold));
        }

        /**
         * An index out of range returns null rather than throwing.
         */
        public Cell getCell(int index) {
            if (index < 0 || index >= cells.size()) {
                return null;
            }
            return (Cell)cells.get(index);
        }

        /**
         * Replaces the cells with those read from one serialized row; empty pieces and pieces that
         * Cell.parse rejects are skipped. Returns true when any cell was read.
         */
        public boolean parseCells(String text) {
            cells.clear();
            String[] cellStrings = text.split(cellSeparator);
            for (String row : cellStrings) {
                if (row.isEmpty()) continue; 
                Cell cell = new Cell();
                if (cell.parse(row)) {
                    cells.add(cell);
                }
            }
            return !cells.isEmpty();
        }

        /**
         * An index out of range is ignored.
         */
        public void removeCell(int index) {
            if (index < 0 || index >= cells.size()) return;
            try {
                cells.remove(index);
                columnCount = cells.size(); // renew cell count
            } catch (Exception e) {
            }
        }

        public int getCellCount() {
            return cells.size();
        }

        /**
         * Each cell's serialized form is followed by the cell separator.
         */
        @Override
        public String toString() {
            TextBuilder sb = new TextBuilder();
            for (Cell cell : (List<Cell>)cells) {
                sb.appendString(cell.toString()).appendString(cellSeparator);
            }
            return sb.toString();
        }
    }

    /**
     * 표의 셀을 나타내는 클래스
     */
    public class Cell {
        /**
         * Plain text with newlines between paragraphs; image spans start with the marker
         * character.
         */
        public String text;
        /**
         * Wrapped lines produced by layout, each holding either text or one image span.
         */
        public final List lines;
        /**
         * column and row are the cell's position, set by layoutTable; draw uses column to find its
         * x offset.
         */
        public int column = 0;
        public int row = 0;
        /**
         * Horizontal alignment used by draw; verticalAlign is only read and written by parse and
         * toString.
         */
        public Alignment align = Alignment.LEFT;
        public boolean bold;
        public Alignment verticalAlign = Alignment.TOP;
        /**
         * Fixed column width this cell asks for, 0 for none; set for image-only cells, and by
         * layout for any cell that holds an image.
         */
        private float minWidth = 0;
        /**
         * Content height from layout, including innerPadding on both sides when it is non-zero.
         */
        private float height = 0;

        public Cell() {
            lines = new ArrayList();
        }
        
        public Cell(String text) {
            this(text, Alignment.LEFT, false);
        }

        public Cell(String text, boolean bold) {
            this(text, Alignment.LEFT, bold);
        }
        
        /**
         * Tabs are removed and the text is trimmed, passed through HtmlTextUtils.unescape and
         * trimmed again, so a text reduced to one image span starts with the marker.
         */
        public Cell(String text, Alignment align, boolean bold) {
            lines = new ArrayList();
            this.text = HtmlTextUtils.unescape(text.replace("\t", "").trim(), true).trim();
            this.align = align;
            this.bold = bold;

            TextBuilder line = new TextBuilder(this.text);

            // A text no longer than an image span that starts with the marker is an image-only
            // cell, and it fixes its column at two line heights.
            if (line.size() <= 0 || line.size() > maxTextLength) {
                minWidth = 0;
            } else if (minWidth <= 0 && line.chars[0] == '\u00f2') {
                minWidth = getDoubleLineHeight(); // fixed column for images
            }
        }

        /**
         * Width a line takes when drawn: the measured text of each character unit, plus two line
         * heights for each image span. Units come from TextDecoder.charUnitLengthIn with a minimum
         * of 1, so the walk always moves forward.
         */
        private float measureWidth(TextBuilder line) {
            float length = 0;
            Paint paint = getPaint();
            boolean hasFlags = TextDecoder.containsIndic(line, -1);
            int advance = 0;
            for (int offset = 0; offset < line.size(); offset += advance) {
                advance = 0;
                if (line.chars[offset] == '\u00f2') {
                    length += getDoubleLineHeight(); // fixed column size
                    advance = maxTextLength;
                } else {
                    advance = TextDecoder.charUnitLengthIn(line.chars, offset, line.size(), hasFlags);
                    if (advance < 1) advance = 1;
                    length += paint.measureText(line.chars, offset, advance);
                }
            }
            return length;
        }

        /**
         * Draws the wrapped lines with the left edge at cellSpacing + column offset + padding +
         * innerPadding (30 for column 0 with the defaults) and the top at startY + padding +
         * innerPadding. Text is drawn one character unit at a time in borderColor, and images are
         * decoded through loadCellImage on every call.
         */
        public void draw(Canvas canvas, float startY) {
            try {
                float left = cellSpacing + getColumnOffset(column) + (padding + innerPadding);
                float top = startY + (padding + innerPadding);
                float colWidth = getColumnDrawWidth(column);
                Paint paint = getPaint();
                // Baseline offset below the line top: the font ascent plus half a spacing plus one
                // pixel.
                float offsetY = Math.abs(paint.getFontMetrics().ascent) + cellSpacing / 2f + 1;
                int advance = 0;

                // Fake bold is set on the shared Paint and cleared once the lines are drawn.
                if (bold) paint.setFakeBoldText(true);
                TextBuilder builder = new TextBuilder();
                paint.setColor(borderColor);

                float margins = cellSpacing / 2f;
                for (int rowIndex = 0; rowIndex < lines.size(); rowIndex++) {
                    builder.setText((String)lines.get(rowIndex));
                    boolean hasMark = TextDecoder.containsIndic(builder, -1);
                    float x = left;
                    // Centered and right-aligned lines are shifted by the free width that
                    // measureWidth leaves; left alignment adds no shift.
                    if (align == Alignment.CENTER) {
                        x += (colWidth - measureWidth(builder)) / 2f;
                    } else if (align == Alignment.RIGHT) {
                        x += colWidth - measureWidth(builder);
                    }
                    String lineText = (String) lines.get(rowIndex); 
                    advance = 0;
                    float margin = 0;
                    float rowHeight = 0;
                    
                    // Within this loop column is the character offset into the line, not the
                    // cell's column field.
                    for (int column = 0; column < builder.size(); column += advance) {
                        advance = 0;
                        if (builder.chars[column] == '\u00f2') {
                            float imageWidth = 0;
                            Bitmap image = loadCellImage(builder, column);
                            if (image != null) {
                                imageWidth = getDoubleLineHeight(); // fixed column size for images
                                if (imageWidth < 1f) imageWidth = 1f;
                                float scale = 1;
                                try {
                                    // Images wider than two line heights are scaled down to that
                                    // width; narrower ones keep their size.
                                    if (image.getWidth() > imageWidth) {
                                        scale = imageWidth / image.getWidth();
                                    }
                                } catch (Exception e) { 
                                }
                                // The image starts half a spacing left of the pen and half a
                                // spacing below the current line top.
                                float startX = x - cellSpacing / 2f;
                                float ypos = top + margins;
                                canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()),
                                        new RectF(startX, ypos, startX + image.getWidth() * scale, ypos + image.getHeight() * scale), paint);
                                // The whole image span is skipped and the pen moves two line
                                // heights; the line grows to the scaled image height plus one
                                // spacing.
                                advance = maxTextLength;
                                x += imageWidth;
                                margin = image.getHeight() * scale + cellSpacing;
                                if (rowHeight < margin) rowHeight = margin;
                            } else {
                                // A missing image still consumes its span but leaves the pen in
                                // place.
                                advance = maxTextLength;
                                x += imageWidth;
                            }
                        } else {
                            advance = TextDecoder.charUnitLengthIn(builder.chars, column, builder.size(), hasMark);
                            if (advance < 1) advance = 1;
                            float length = 0;
                            try {
                                length = paint.measureText(builder.chars, column, advance);
                                canvas.drawText(builder.chars, column,  advance, x, top + offsetY, paint);
                            } catch (Exception e) { 
                            }
                            x += length;
                            // A text line is at least one line height tall.
                            if (rowHeight < getLineHeight()) {
                                rowHeight = getLineHeight();
                            }
                        }
                    }
                    top += rowHeight;
                }
                if (bold) paint.setFakeBoldText(false);
            } catch (Exception e) { 
            }
        }
        
        /**
         * Returns the laid-out height; when it is 0 and a TextView is set, it becomes one line
         * height plus innerPadding on both sides, e.g. 40 + 10 = 50.
         */
        public float getHeight() {
            if (height <= 0 && getTextView() != null) {
                height = getLineHeight() + innerPadding * 2;
            }
            return height;
        }

        /**
         * Wraps the text into lines for a column colWidth pixels wide and sums their heights. The
         * usable width is colWidth less innerPadding on both sides, less 10 more: a 425-pixel
         * column wraps at 405. Paragraphs come from the newlines; within one, character units are
         * added until the next would reach the width, so lines break between any two units, not
         * only at spaces. Each image span becomes a line of its own, two line heights tall, and
         * fixes the cell's minWidth.
         */
        public void layout(float colWidth) {
            try {
                float totalWidth;
                // A colWidth of 0 or less falls back to the default column width.
                if (colWidth <= 0) {
                    totalWidth = getColumnWidth() - innerPadding * 2;
                } else {
                    totalWidth = colWidth - innerPadding * 2;
                }
                lines.clear();
                height = 0;
                // An empty text keeps no lines and height 0, which the finally block may still
                // raise through getHeight.
                if (text == null || text.isEmpty()) return;
                float width = totalWidth - 10;
                String input = new String(text);
                input = input.trim();
                int position = 0;
                float lineWidth = 0;
                List paragraphs = new ArrayList();
                
                String[] parts = input.split("\\n");
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = parts[i].trim();
                    if (parts[i] != null && !parts[i].isEmpty()) {
                        paragraphs.add(parts[i]);
                    }
                }
                int advance = 0;
                Paint paint = getPaint();
                TextBuilder line = new TextBuilder();
                TextBuilder word = new TextBuilder();
                for (int i = 0; i < paragraphs.size(); i++) {
                    line.setText((String)paragraphs.get(i));
                    boolean hasMark = TextDecoder.containsIndic(line, -1);
                    word.reset();
                    position = 0;
                    while (position < line.size()) {
                        advance = 0;
                        if (line.chars[position] == '\u00f2') {
                            // Text gathered before an image is flushed as a line of its own first,
                            // and that line is counted two line heights high.
                            if (word.size() > 0) {
                                lines.add(word.asString());
                                height += getDoubleLineHeight();
                                word.reset();
                            }
                            word.appendRange(line.chars, position, maxTextLength);
                            position += maxTextLength;
                            lines.add(word.asString());
                            height += getDoubleLineHeight();
                            word.reset();
                            // minWidth becomes two line heights plus innerPadding on both sides,
                            // which getColumnWidthAt then reports for the column.
                            if (minWidth <= getDoubleLineHeight()) {
                                minWidth = getDoubleLineHeight() + innerPadding * 2;
                            }
                            lineWidth = 0f;
                        } else {
                            advance = TextDecoder.charUnitLengthIn(line.chars, position, line.size(), hasMark);
                            if (advance < 1) advance = 1;
                            float charWidth = paint.measureText(line.chars, position, advance);
                            // A unit goes to a new line only when the current line already has
                            // text, so a unit wider than the whole width is still placed.
                            if (lineWidth + charWidth >= width && word.size() > 0) {
                                lines.add(word.asString());
                                height += getLineHeight();
                                word.reset();
                                lineWidth = 0f;
                            }
                            word.appendRange(line.chars, position, advance);
                            lineWidth += charWidth;
                            position += advance;
                        }
                    }
                    if (word.size() > 0) {
                        lines.add(word.asString());
                        height += getLineHeight();
                        word.reset();
                        lineWidth = 0f;
                    }
                }
                // innerPadding is added above and below only when there is content.
                if (height > 0) {
                    height += innerPadding * 2;
                }
            } finally {
                // getHeight supplies a one-line height when nothing was laid out and a TextView is
                // set.
                height = getHeight();
            }
        }
            
        /**
         * Reads one serialized cell. Character 0 is '0' for plain and anything else for bold;
         * characters 1 and 2 are the digits of the horizontal and vertical alignment; the rest is
         * the text, with character 7 turned back into newlines. Strings shorter than three
         * characters, or whose digits make Alignment.fromCode throw, return false.
         */
        public boolean parse(String text) {
            if (text == null || text.length() < 3) {
                return false;
            }
            try {
                bold = text.charAt(0) != '0';
                align = Alignment.fromCode(text.charAt(1) - '0');
                verticalAlign = Alignment.fromCode(text.charAt(2) - '0');
                this.text = ViewUtils.substringFrom(text, 3).replace((char) 7, '\n');
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String toString() {
            TextBuilder sb = new TextBuilder();
            // The alignment digits are the enum ordinals, so the round trip through parse relies
            // on Alignment.fromCode mapping each ordinal back to its value.
            sb.appendChar(bold ? '1' : '0').appendChar((char)('0' + align.ordinal())).appendChar((char)('0' + verticalAlign.ordinal()));
            if (!text.isEmpty()) {
                sb.appendString(text);
            }
            return sb.toString();
        }
    }
    /**
     * Index of the last row, or 0 when there are none; parseTable uses it as the current row in
     * span keys.
     */
    public int getCurrentRowIndex() {
        int index = rows.size() - 1;
        return (index >= 0) ? index : 0;
    }
    /**
     * Appends a new empty row and makes it the target of addText.
     */
    public void startRow() {
        Row row = currentRow = new Row();
        rows.add(row);
    }
}
