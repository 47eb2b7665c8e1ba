package app.catalog;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import app.cache.CachePaths;
import app.charset.TextEncoding;
import app.decode.BitmapConfigHelper;
import app.prefs.TextBuilder;
import app.remote.SortKeyUtils;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import hangul.HtmlTextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Record describing a book in the library, stored as text. The path segments
 * are separated by tabs, followed by an SOH character and the tab-separated
 * numeric, boolean and text metadata.
 */
public class BookEntry {

    public int page = 0;
    public long startTime = 0;
    public long endTime = 0;
    public long openTime = 0;
    public long totalTime = 0;
    public int pageFloor = -1;

    private final List segments = new ArrayList();
    private long compressedSize = 0;
    private long uncompressedSize = 0;
    private String thumbKey = "";
    private int rotation = 0;
    private long addedTime = System.currentTimeMillis();
    private String title = "";
    private String author = "";
    private boolean hidden = false;
    private boolean readable = true;
    private String cacheKey = "";
    private String folder = "";
    private String description = "";
    private String series = "";
    private TextEncoding textType = TextEncoding.ttAuto;
    private boolean starred = false;
    private int rating = 0;
    private String note = "";
    private boolean empty = true;
    /** The book is to open as one long vertical strip (webtoon). */
    private boolean toonMode = false;

    public static final String SEP_FIVE;
    private static final String SEP_TAB;
    private static final String SEP_SOH;

    public BookEntry(BookEntry other) {
        empty = true;
        starred = false;
        rating = 0;
        note = "";
        copyFrom(other);
    }

    public BookEntry() {
        empty = true;
        starred = false;
        rating = 0;
        note = "";
    }

    static {
        SEP_FIVE = String.format("%c", Integer.valueOf(5));
        SEP_TAB = String.format("%c", Character.valueOf('\t'));
        SEP_SOH = String.format("%c", Character.valueOf('\u0001'));
    }

    /**
     * Opens a file on disk and builds a {@link BookEntry} for it.
     *
     * @param file the file to open
     * @return the book file, or {@code null} if it cannot be built
     */
    public static BookEntry openFile(java.io.File file) {
        if (file == null) {
            return null;
        }
        try {
            return buildFromFile(file,file.isFile());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a {@link BookEntry} from a file on disk, skipping internal files.
     *
     * @param file the file to examine
     * @param validate when {@code true}, internal cache files are rejected
     * @return the book file, or {@code null} if it cannot be built
     */
    public static BookEntry buildFromFile(java.io.File file, boolean validate) {
        long size;
        long lastModified;
        if (file == null) {
            return null;
        }
        lastModified = 0;
        size = 0;
        try {
            lastModified = file.lastModified();
            size = file.length();
        } catch (Exception e) {
        }
        try {
            String name = file.getName();
            if (validate) {
                if (name.equalsIgnoreCase(".nomedia")) {
                    return null;
                }
                if (name.endsWith(".db")) {
                    return null;
                }
            }
            BookEntry item = new BookEntry();
            item.setSegment(0, file.getAbsolutePath())
                    .setCompressedSize(size)
                    .setUncompressedSize(size)
                    .setHidden(validate == false)
                    .setAddedTime(lastModified)
                    .setStartTime(lastModified)
                    .setEndTime(lastModified);

            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks the last meaningful segment from a path-segment list, skipping empty
     * entries and entries inside tiff, svg, jp2 and optionally pdf segments.
     *
     * @param segs the path segments
     * @param visible whether the record is visible
     * @param sortKey whether to build an extended sort key for the result
     * @param excludePdf whether entries inside pdf segments should be skipped
     * @return the selected last segment name
     */
    public static String pickLastSegment(List segs, boolean visible, boolean sortKey, boolean excludePdf) {
        try {
            List filtered = new ArrayList(segs);
            try {
                for (int i = filtered.size() - 1; i >= 0; i--) {
                    if (((String) filtered.get(i)).isEmpty()) {
                        filtered.remove(i);
                    } else {
                        if (i > 0) {
                            FileType type = FileType.typeOfName((String) filtered.get(i-1));
                            if (type == FileType.TIFF || type == FileType.SVG || type == FileType.JP2 || (excludePdf && type == FileType.PDF)) {
                                filtered.remove(i);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            if (filtered.isEmpty()) {
                return "";
            }
            String last = (String) filtered.get(filtered.size() - 1);
            if (last == null || last.isEmpty()) {
                return last;
            }
            if (sortKey) {
                return SortKeyUtils.makeLowerSortKeyExt(last, visible);
            }
            return last;
        } catch (Exception e) {
            return "";
        }
    }

    private static String buildRecord(TextBuilder workBuf, BookEntry file) {
        if (file == null) {
            return "";
        }
        return encodeFields(workBuf, file.getSegments(), file.getPageFloor(), file.getCompressedSize(), file.getUncompressedSize(), file.getPage(), file.getRotation(), file.getAddedTime(), file.startTime, file.endTime, file.openTime, file.totalTime, file.isHidden(), file.title, file.author, file.folder, file.description, file.series, file.thumbKey, file.isReadable(), file.getTextType(), file.isStarred(), file.getRating(), file.getNote(), file.toonMode);
    }

    /**
     * Builds a joined path string for an encoded record, dropping internal and
     * archive segments.
     *
     * @param record the encoded record
     * @param skipRoot whether the root segment should be skipped
     * @param filter whether internal/archive segments should be filtered
     * @param separator the join separator
     * @return the joined path string
     */
    public static String buildPathString(String record, boolean skipRoot, boolean filter, String separator) {
        try {
            BookEntry item = parse(record);
            if (item == null) {
                return "";
            }
            List filtered = new ArrayList(item.getSegments());
            try {
                for (int i = filtered.size() - 1; i >= 0; i--) {
                    if (((String) filtered.get(i)).isEmpty()) {
                        filtered.remove(i);
                    }
                }
            } catch (Exception e) {
            }
            if (filter) {
                if (filtered.size() >= 2) {
                    try {
                        if (FileType.typeOfName((String) filtered.get(filtered.size()-2)) == FileType.EPUB ) {
                            filtered.remove(filtered.size()-1);
                        }
                    } catch (Exception e) {
                    }
                }
                if (filtered.size() >= 2) {
                    try {
                        if (FileType.typeOfName((String) filtered.get(filtered.size()-1)) == FileType.IMAGE ) {
                            filtered.remove(filtered.size()-1);
                        }
                    } catch (Exception e) {
                    }
                }
                if (filtered.size() >= 2) {
                    try {
                        if (FileType.typeOfName((String) filtered.get(filtered.size()-2)) == FileType.ZIP && FileType.typeOfName((String) filtered.get(filtered.size()-1)) == FileType.IMAGE ) {
                            filtered.remove(filtered.size()-1);
                        }
                    } catch (Exception e) {
                    }
                }
                if (filtered.size() >= 2) {
                    try {
                        FileType type = FileType.typeOfName((String) filtered.get(filtered.size()-2));
                        if (type == FileType.PDF) {
                            filtered.remove(filtered.size()-1);
                        } else if (type == FileType.TIFF) {
                            filtered.remove(filtered.size()-1);
                        } else if (type == FileType.SVG) {
                            filtered.remove(filtered.size()-1);
                        } else if (type == FileType.JP2) {
                            filtered.remove(filtered.size()-1);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (filtered.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder((String) filtered.get(0));
            if (sb.length() == 0) {
                return sb.toString();
            }
            if (skipRoot) {
                sb = new StringBuilder();
            } else {
                sb = new StringBuilder(ViewUtils.getFileName(sb.toString()));
            }
            for (int i = 1; i < filtered.size() && !((String) filtered.get(i)).isEmpty(); i++) {
                sb.append(separator);
                sb.append((String) filtered.get(i));
            }
            if (skipRoot && sb.length() > 0) {
                sb = new StringBuilder(ViewUtils.substringFrom(sb, 1));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String encodeFields(TextBuilder workBuf, List segs, long pageFloor, long compressedSize, long uncompressedSize, long page, long rotation, long addedTime, long startTime, long endTime, long openTime, long totalTime, boolean hidden, String title, String author, String folder, String description, String series, String thumbKey, boolean readable, TextEncoding textType, boolean starred, int rating, String note, boolean toonMode) {
        try {
            if (workBuf == null) {
                workBuf = new TextBuilder();
            }
            workBuf.reset();
            if (startTime <= 0) {
                startTime = System.currentTimeMillis();
            }
            if (endTime < startTime) {
                endTime = startTime;
            }
            if (endTime <= 0) {
                endTime = System.currentTimeMillis();
            }
            for (int i = 0; i < segs.size() && !((String) segs.get(i)).trim().isEmpty(); i++) {
                workBuf.appendString((String) segs.get(i)).appendChar('\t');
            }
            workBuf.appendChar('\u0001').appendLong(pageFloor).appendChar('\t').appendLong(compressedSize).appendChar('\t').appendLong(addedTime).appendChar('\t').appendString(title).appendChar('\t').appendLong(page).appendChar('\t').appendLong(rotation).appendChar('\t').appendBoolean(hidden).appendChar('\t').appendLong(uncompressedSize).appendChar('\t').appendString(description).appendChar('\t').appendBoolean(readable).appendChar('\t').appendString(series).appendChar('\t').appendLong(startTime).appendChar('\t').appendString(folder).appendChar('\t').appendString(author).appendChar('\t').appendInt(textType.getCode()).appendChar('\t').appendString(thumbKey).appendChar('\t').appendBoolean(starred).appendChar('\t').appendLong(endTime).appendChar('\t').appendInt(rating).appendChar('\t').appendString(note).appendChar('\t').appendBoolean(toonMode).appendChar('\t');
            return workBuf.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean sameBook(BookEntry a, BookEntry b) {
        if (a == null || b == null) {
            return false;
        }
        try {
            String pathA = a.joinTabbed(false, false, true);
            String pathB = b.joinTabbed(false, false, true);
            boolean same = pathA.equalsIgnoreCase(pathB);
            if (!same || !ViewUtils.endsWithAny(pathA, ".epub;.chm") || !ViewUtils.endsWithAny(pathB, ".epub;.chm")) {
                return same;
            }
            String nameA = a.getLastName();
            String nameB = b.getLastName();
            if (nameA == null) {
                nameA = "";
            }
            if (nameB == null) {
                nameB = "";
            }
            return nameA.equalsIgnoreCase(nameB);
        } catch (Exception e) {
            return false;
        }
    }

    public static BookEntry stripDocumentSuffixes(BookEntry file) {
        try {
            List segs = file.getSegments();
            for (int i = segs.size() - 1; i >= 0; i--) {
                if (((String) segs.get(i)).isEmpty())  {
                    segs.remove(i);
                }else {
                    if (i > 0) {
                        FileType type = FileType.typeOfName((String) segs.get(i-1));
                        if (type == FileType.TIFF || type == FileType.SVG || type == FileType.JP2) {
                            segs.remove(i);
                        }else if (type == FileType.PDF) {
                            segs.remove(i);
                        }
                    }
                }
            }
            return file;
        } catch (Exception e) {
        }
        return file;
    }

    public static BookEntry parse(String serialized) {
        try {
            if (serialized != null && !serialized.isEmpty()) {
                BookEntry item = new BookEntry();
                return parseInto(item, serialized) ? item : null;
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean parseInto(BookEntry item, String serialized) {
        if (item == null) {
            return false;
        }
        try {
            item.empty = true;
            item.clear();
            if (serialized == null || serialized.isEmpty()) {
                return false;
            }
            TextBuilder wb = new TextBuilder();
            List mainFields = ViewUtils.splitFields(wb, serialized, 1, 25);
            if (mainFields.isEmpty()) {
                return false;
            }
            List seg = ViewUtils.splitFields(wb, (String) mainFields.get(0), 9, 25);
            if (seg.isEmpty()) {
                return false;
            }
            for (int i = 0; i < seg.size() && i < 25; i++) {
                if (seg.get(i) != null && !((String) seg.get(i)).isEmpty()) {
                    item.setSegment(i, (String) seg.get(i));
                }
            }
            if (item.getSegments().isEmpty()) {
                return false;
            } else if (((String) item.getSegments().get(0)).startsWith("_$") && ((String) item.getSegments().get(0)).length() < 10) {
                return false;
            } else {
                item.empty = false;
                if (mainFields.size() <= 1) {
                    return true;
                }
                List fields = ViewUtils.splitFields(wb, (String) mainFields.get(1), 9, 25);
                if (fields.isEmpty()) {
                    return true;
                }
                item.setPageFloor((String) fields.get(0));
                if (fields.size() > 1) {
                    item.setCompressedSize((String) fields.get(1));
                }
                if (fields.size() > 2) {
                    item.setAddedTime((String) fields.get(2));
                }
                if (fields.size() > 3) {
                    item.setTitle((String) fields.get(3));
                }
                if (fields.size() > 4) {
                    item.setPage((String) fields.get(4));
                }
                if (fields.size() > 5) {
                    item.setRotation((String) fields.get(5));
                }
                if (fields.size() > 6) {
                    item.setHidden((String) fields.get(6));
                }
                if (fields.size() > 7) {
                    item.setUncompressedSize((String) fields.get(7));
                }
                if (fields.size() > 8) {
                    item.setDescription((String) fields.get(8));
                }
                if (fields.size() > 9) {
                    item.setReadable((String) fields.get(9));
                }
                if (fields.size() > 10) {
                    item.setSeries((String) fields.get(10));
                }
                if (fields.size() > 11) {
                    item.setStartTime((String) fields.get(11));
                }
                if (fields.size() > 12) {
                    item.setFolder((String) fields.get(12));
                }
                if (fields.size() > 13) {
                    item.setAuthor((String) fields.get(13));
                }
                if (fields.size() > 14) {
                    item.setTextType((String) fields.get(14));
                }
                if (fields.size() > 15) {
                    item.setThumbKey((String) fields.get(15));
                }
                if (fields.size() > 16) {
                    item.setStarred((String) fields.get(16));
                }
                if (fields.size() > 17) {
                    item.setEndTime((String) fields.get(17));
                }
                if (fields.size() > 18) {
                    item.setRating((String) fields.get(18));
                }
                if (fields.size() > 19) {
                    item.setNote((String) fields.get(19));
                }
                if (fields.size() > 20) {
                    item.toonMode = "1".equals(fields.get(20));
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static String resolveCoverPath(Context context, StringBuilder pathBuf, String coverId, long seed, int kind, boolean cacheable, boolean extRedirect) {
        boolean hasImageCover = false;
        try {
            if (cacheable) {
                int pdfPos = pathBuf.toString().toLowerCase().lastIndexOf(".pdf/");
                int epubPos = -1;
                if (pdfPos >= 0) {
                    String base = ViewUtils.stripTrailingSlash(ViewUtils.substringOf(pathBuf, 0, pdfPos + 5));
                    if (new File(base).isDirectory()) {
                        pdfPos = -1;
                    }
                }
                if (pdfPos < 0) {
                    pdfPos = pathBuf.toString().toLowerCase().lastIndexOf(".tif/");
                    if (pdfPos >= 0) {
                        String base = ViewUtils.stripTrailingSlash(ViewUtils.substringOf(pathBuf, 0, pdfPos + 5));
                        if (new File(base).isDirectory()) {
                            pdfPos = -1;
                        }
                    }else{
                        pdfPos = pathBuf.toString().toLowerCase().lastIndexOf(".tiff/");
                        if (pdfPos >= 0) {
                            String base = ViewUtils.stripTrailingSlash(ViewUtils.substringOf(pathBuf, 0, pdfPos + 6));
                            if (new File(base).isDirectory()) {
                                pdfPos = -1;
                            }
                        }
                    }
                }
                if (pdfPos < 0) {
                    pdfPos = pathBuf.toString().toLowerCase().lastIndexOf(".xls/");
                    if (pdfPos >= 0) {
                        String base = ViewUtils.stripTrailingSlash(ViewUtils.substringOf(pathBuf, 0, pdfPos + 5));
                        if (new File(base).isDirectory()) {
                            pdfPos = -1;
                        }
                    }else{
                        pdfPos = pathBuf.toString().toLowerCase().lastIndexOf(".xlsx/");
                        if (pdfPos >= 0) {
                            String base = ViewUtils.stripTrailingSlash(ViewUtils.substringOf(pathBuf, 0, pdfPos + 6));
                            if (new File(base).isDirectory()) {
                                pdfPos = -1;
                            }
                        }
                    }
                }
                // svg and jp2 files are rendered to a jpg cover like paged documents
                int coverPos = 1;
                if (pdfPos < 0 && FileType.typeOf(pathBuf.toString()) == FileType.SVG ) {
                    kind = 1;
                    pdfPos = 1;
                }
                if (pdfPos < 0 && FileType.typeOf(pathBuf.toString()) == FileType.JP2 ) {
                    kind = 1;
                } else {
                    coverPos = pdfPos;
                }
                int epubFound = pathBuf.toString().toLowerCase().lastIndexOf(".epub/");
                if (epubFound >= 0) {
                    String base = ViewUtils.stripTrailingSlash(ViewUtils.substringOf(pathBuf, 0, epubFound + 6));
                    if (!new File(base).isDirectory()) {
                        epubPos = epubFound;
                    }
                } else {
                    epubPos = epubFound;
                }
                if (coverPos >= epubPos) {
                    if (coverPos >= 0 && !ViewUtils.getExtension(pathBuf.toString()).equalsIgnoreCase(".jpg")) {
                        pathBuf.append(".jpg");
                    }
                }else if (epubPos >= 0 && !ViewUtils.getExtension(pathBuf.toString()).equalsIgnoreCase(".txt")) {
                    pathBuf.append(".txt");
                }
            }
            ViewUtils.endsWithAny(coverId, AppPaths.getAllSupportedExtensions(false));
            if (ViewUtils.endsWithAny(coverId, AppPaths.getGifWebpExtensions())) {
                if(!ViewUtils.endsWithAny(pathBuf.toString(), AppPaths.getGifWebpExtensions())) {
                    pathBuf.append(ViewUtils.getExtension(coverId));
                }
            }
            if (kind != 0 ? cacheable : hasImageCover) {
                String resolvedPath;
                String cachedPath;
                String coverPath = pathBuf.toString();
                if (extRedirect) {
                    resolvedPath = ViewUtils.getParentDir(ViewUtils.stripTrailingSlash(coverPath)) + "ez_thumb_" + ViewUtils.getFileName(coverPath);
                } else {
                    resolvedPath = coverPath;
                }
                cachedPath = CachePaths.getCachePath(context, resolvedPath, seed);
                if (FileType.typeOfArchive(cachedPath) == FileType.IMAGE) {
                    String coverPath2 = cachedPath + "_" + new BitmapConfigHelper().getConfig().name().toLowerCase() + ViewUtils.getExtension(cachedPath);
                    return CachePaths.getCachedPath(context, coverPath2);
                } else {
                    return CachePaths.getCachedPath(context, cachedPath);
                }
            } else {
                return pathBuf.toString().replace('?', '_');
            }
        } catch (Exception e) {
            return pathBuf.toString().replace('?', '_');
        }
    }

    public static String toHashPath(String pathStr) {
        try {
            BookEntry file = parse(pathStr);
            if (file == null) {
                return "";
            }
            List segs = new ArrayList(file.getSegments());
            try {
                for (int i = segs.size() - 1; i >= 0; i--) {
                    if (((String) segs.get(i)).isEmpty()) {
                        segs.remove(i);
                    }
                }
            } catch (Exception e) {
            }
            if (segs.size() >= 2) {
                try {
                    if (FileType.typeOfName((String) segs.get(segs.size()-1)) == FileType.IMAGE ) {
                        segs.remove(segs.size()-1);
                    }
                } catch (Exception e) {
                }
            }
            if (segs.size() >= 2) {
                try {
                    FileType type = FileType.typeOfName((String) segs.get(segs.size()-2));
                    if (type == FileType.PDF || type == FileType.TIFF || type == FileType.SVG || type == FileType.JP2 || type == FileType.EPUB) {
                        segs.remove(segs.size()-1);
                    }
                } catch (Exception e) {
                }
            }
            if (segs.size() >= 2) {
                try {
                    if (FileType.typeOfName((String) segs.get(segs.size()-2)) == FileType.ZIP && FileType.typeOfName((String) segs.get(segs.size()-1)) == FileType.IMAGE ) {
                        segs.remove(segs.size()-1);
                    }
                } catch (Exception e) {
                }
            }
            if (segs.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder((String) segs.get(0));
            if (sb.length() == 0) {
                return sb.toString();
            }
            sb = new StringBuilder(ViewUtils.getFileName(sb.toString()));
            for (int i = 1; i < segs.size(); i++) {
                sb.append("#");
                sb.append(ViewUtils.getFileName((String) segs.get(i)));
            }
            return sb.toString();
        } catch(Exception e){
        }
        return "";
    }

    public static BookEntry fromEntry(Context context, DocumentFile documentFile, boolean visible) {
        long lastModified;
        if (documentFile == null) {
            return null;
        }
        long length = 0;
        lastModified = 0;
        try {
            lastModified = documentFile.lastModified();
            length = documentFile.length();
        } catch (Exception e) {
        }
        try {
            String name = documentFile.getName();
            if (visible && name != null) {
                if (name.equalsIgnoreCase(".nomedia")) {
                    return null;
                }else if (name.endsWith(".db")) {
                    return null;
                }
            }
            BookEntry item = new BookEntry();
            item.setSegment(0, StoragePaths.uriToMediaRwPath(context, documentFile.getUri()))
                    .setCompressedSize(length)
                    .setUncompressedSize(length)
                    .setHidden(visible == false)
                    .setAddedTime(lastModified)
                    .setStartTime(lastModified)
                    .setEndTime(lastModified);
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a {@link BookEntry} from either the document entry or the file
     * entry of a {@link FileValidator}, depending on the source.
     *
     * @param context the Android context
     * @param item the entry to convert
     * @return the book file, or {@code null} if it cannot be built
     */
    public static BookEntry fromItem(Context context, FileValidator item) {
        if (item == null) {
            return null;
        }
        try {
            if (item.useDocument) {
                return fromEntry(context, item.documentFile, item.isFile());
            } else {
                return buildFromFile(item.file, item.isFile());
            }
        } catch (Exception e) {
            return null;
        }
    }

    public BookEntry setAddedTime(String addedTime) {
        try {
            setAddedTime(Long.parseLong((addedTime == null || addedTime.isEmpty()) ? "0" : addedTime));
        } catch (Exception e) {
        }
        return this;
    }

    public BookEntry setDescription(String description) {
        try {
            if (description == null) {
                description = "";
            }
            this.description = description.trim();
        } catch (Exception e) {
        }
        return this;
    }

    public String getLastName() {
        return getLastName(false);
    }

    public BookEntry replaceLastSegment(String value) {
        try {
            List segs = new ArrayList(getSegments());
            try {
                for (int i = segs.size() - 1; i >= 0; i--) {
                    if (((String) segs.get(i)).isEmpty()) {
                        segs.remove(i);
                    }
                }
            } catch (Exception e) {
            }
            this.segments.clear();
            if (segs.size() > 0) {
                segs.remove(segs.size() - 1);
            }
            segs.add(value);
            this.segments.addAll(segs);
        } catch (Exception e) {
        }
        return this;
    }

    public BookEntry setSeries(String series) {
        try {
            if (series == null) {
                series = "";
            }
            this.series = series.trim();
        } catch (Exception e) {
        }
        return this;
    }

    public String getLastName(boolean withSortKey) {
        return getLastName(withSortKey, true);
    }

    public BookEntry setHidden(String hidden) {
        try {
            this.hidden = hidden != null && hidden.equals("1");
        } catch (Exception e) {
        }
        return this;
    }

    public String getLastName(boolean withSortKey, boolean excludePdf) {
        return pickLastSegment(getSegments(), isVisible(), withSortKey, excludePdf);
    }

    public BookEntry setHidden(boolean hidden) {
        try {
            this.hidden = hidden;
        } catch (Exception e) {
        }
        return this;
    }

    public String getSeries() {
        String trim;
        try {
            if (this.series == null) {
                this.series = "";
            }
            trim = this.series.trim();
        } catch (Exception e) {
            return "";
        }
        return trim;
    }

    public BookEntry setFolder(String folder) {
        try {
            if (folder == null) {
                folder = "";
            }
            this.folder = folder.trim();
        } catch (Exception e) {
        }
        return this;
    }

    public String getParentPath() {
        return getParentPath(true, false);
    }

    public String getParentPath(boolean buildSortKey, boolean apply7zFilter) {
        BookEntry dup = new BookEntry();
        dup.copyFrom(this);
        if (dup.getSegments().size() > 0) {
            dup.getSegments().remove(0);
        }
        return dup.joinSegments("/", buildSortKey, apply7zFilter);
    }

    public BookEntry setPage(int page) {
        this.page = page;
        if (page < this.pageFloor) {
            this.page = this.pageFloor;
        }
        this.empty = false;
        return this;
    }

    public List getSegments() {
        try {
            for (int i = this.segments.size() - 1; i >= 0; i--) {
                if (((String) this.segments.get(i)).isEmpty()) {
                    this.segments.remove(i);
                }
            }
        } catch (Exception e) {
        }
        return this.segments;
    }

    public BookEntry setPage(String pageNum) {
        try {
            if (pageNum == null || pageNum.isEmpty()) {
                pageNum = "-1";
            }
            setPage(Integer.parseInt(pageNum));
        } catch (Exception e) {
        }
        return this;
    }

    public List getFilteredSegments(boolean filterImages, boolean includeEpub) {
        List segs = new ArrayList(getSegments());
        try {
            for (int i = segs.size() - 1; i >= 0; i--) {
                if (((String) segs.get(i)).isEmpty()) {
                    segs.remove(i);
                }
            }
        } catch (Exception e) {
        }
        try {
            if (segs.size() >= 2) {
                try {
                    FileType type = FileType.typeOfName((String) segs.get(segs.size()-2));
                    if (type==FileType.PDF
                            || type==FileType.TIFF
                            || type==FileType.SVG
                            || type==FileType.JP2
                            || type == FileType.CBZ
                            || (includeEpub && type == FileType.EPUB)) {
                        segs.remove(segs.size()-1);
                    }
                } catch (Exception e) {
                }
            }
            if (filterImages) {
                if (segs.size() >= 2) {
                    try {
                        if (FileType.typeOfName((String) segs.get(segs.size()-1)) == FileType.IMAGE ) {
                            segs.remove(segs.size()-1);
                        }
                    } catch (Exception e) {
                    }
                }
                if (segs.size() >= 2) {
                    if (FileType.typeOfName((String) segs.get(segs.size()-2)) == FileType.CBZ) {
                        segs.remove(segs.size()-1);
                    }else if (FileType.typeOfName((String) segs.get(segs.size()-2)) == FileType.ZIP && FileType.typeOfName((String) segs.get(segs.size()-1)) == FileType.IMAGE ) {
                        segs.remove(segs.size()-1);
                    }
                }
            }
        } catch (Exception e) {
        }
        return segs;
    }

    public BookEntry setTitle(String title) {
        try {
            if (title == null) {
                title = "";
            }
            title = title.trim();
            this.title = title;
            this.title = HtmlTextUtils.newlinesToPipes(title);
        } catch (Exception e) {
        }
        return this;
    }

    public String getHashKey() {
        try {
            return computeHashKey(new TextBuilder(), new TextBuilder(), new TextBuilder());
        } catch (Exception e) {
        }
        return this.cacheKey;
    }

    public BookEntry setEndTime(long endTime) {
        if (endTime < 0) {
            endTime = this.endTime;
            if (endTime == 0) {
                endTime = System.currentTimeMillis();
            }
        }
        long diff = endTime - this.endTime;
        if (diff > 0) {
            this.totalTime += diff;
        }
        this.endTime = endTime;
        if (this.startTime <= 0) {
            this.startTime = endTime;
        }
        if (endTime < this.startTime) {
            this.startTime = endTime;
        }
        this.empty = false;
        return this;
    }

    public String computeHashKey(TextBuilder segsBuf, TextBuilder worker1, TextBuilder worker2) {
        try {
            if (this.cacheKey.isEmpty()) {
                this.cacheKey = SortKeyUtils.buildSortKeyWith(joinSegments("/", false, false), isVisible(), segsBuf, worker1, worker2).toLowerCase();
            }
            return this.cacheKey;
        } catch (Exception e) {
            return this.cacheKey;
        }
    }

    public BookEntry setEndTime(String endTime) {
        try {
            String sv = (endTime == null || endTime.isEmpty()) ? "0" : endTime;
            setEndTime(Long.parseLong(sv));
        } catch (Exception e) {
        }
        return this;
    }

    public int getPage() {
        return this.page;
    }

    public BookEntry setReadable(String readable) {
        try {
            this.readable = readable != null && readable.equals("1");
        } catch (Exception e) {
        }
        return this;
    }

    public String getTitle() {
        try {
            return HtmlTextUtils.pipesToNewlines(this.title).trim();
        } catch (Exception e) {
            return "";
        }
    }

    public BookEntry setReadable(boolean readable) {
        try {
            this.readable = readable;
        } catch (Exception e) {
        }
        return this;
    }

    public BookEntry setPageFloor(int pageFloor) {
        this.pageFloor = pageFloor;
        if (this.page < pageFloor) {
            this.page = pageFloor;
        }
        this.empty = false;
        return this;
    }

    public long getEndTime() {
        long j = this.endTime;
        if (j <= 0) {
            this.endTime = this.startTime;
        }
        if (this.endTime <= 0) {
            this.endTime = System.currentTimeMillis();
        }
        return this.endTime;
    }

    public BookEntry setPageFloor(String pageFloor) {
        try {
            if (pageFloor == null || pageFloor.isEmpty()) {
                pageFloor = "-1";
            }
            setPageFloor(Integer.parseInt(pageFloor));
        } catch (Exception e) {
        }
        return this;
    }

    public String getDisplayName() {
        return getDisplayName(false);
    }

    public BookEntry setStarred(String starred) {
        try {
            this.starred = starred != null && starred.equals("1");
        } catch (Exception e) {
        }
        return this;
    }

    public String getDisplayName(boolean withSortKey) {
        try {
            String aseg = getSegment(0);
            if (aseg == null) {
                aseg = "";
            }
            aseg = ViewUtils.normalizeName(aseg);
            if (withSortKey) {
                aseg = ViewUtils.getFileName(aseg);
            }
            aseg = ViewUtils.normalizeName(aseg);
            return aseg;
        } catch (Exception e) {
            return "";
        }
    }

    public BookEntry setStarred(boolean starred) {
        try {
            this.starred = starred;
        } catch (Exception e) {
        }
        return this;
    }

    public String joinWithHash() {
        return join("#");
    }

    public BookEntry setThumbKey(String thumbKey) {
        if (thumbKey != null) {
            if (!thumbKey.isEmpty()) {
                this.thumbKey = thumbKey;
                if (isHidden()) {
                    this.thumbKey = "";
                }
                this.empty = false;
                return this;
            }
        }
        return this;
    }

    public String join(String delimiter) {
        return buildPathString(toString(), false, true, delimiter);
    }

    public BookEntry setUncompressedSize(long uncompressedSize) {
        if (uncompressedSize > 0) {
            this.uncompressedSize = uncompressedSize;
        }
        this.empty = false;
        return this;
    }

    public BookEntry setUncompressedSize(String uncompressedSize) {
        try {
            if (uncompressedSize == null || uncompressedSize.isEmpty()) {
                uncompressedSize = "0";
            }
            setUncompressedSize(Long.parseLong(uncompressedSize));
        } catch (Exception e) {
        }
        return this;
    }

    public String joinWith(boolean skipRoot, boolean filter, String separator) {
        return buildPathString(toString(), skipRoot, filter, separator);
    }

    public BookEntry setCompressedSize(long fileSize) {
        this.compressedSize = fileSize;
        this.empty = false;
        return this;
    }

    public BookEntry setCompressedSize(String fileSize) {
        try {
            String sv = (fileSize == null || fileSize.isEmpty()) ? "0" : fileSize;
            setCompressedSize(Long.parseLong(sv));
        } catch (Exception e) {
        }
        return this;
    }

    public String getCacheKey() {
        return getHashKey();
    }

    public String getCacheKey(TextBuilder segsBuf, TextBuilder worker1, TextBuilder worker2) {
        return computeHashKey(segsBuf, worker1, worker2);
    }

    public BookEntry setRotation(int rotation) {
        int value;
        if (rotation < 0) {
            value = -1;
        } else {
            value = rotation;
        }
        this.rotation = value;
        this.empty = false;
        return this;
    }

    public int getPageFloor() {
        return this.pageFloor;
    }

    public BookEntry setRotation(String rotation) {
        try {
            if (rotation == null || rotation.isEmpty()) {
                rotation = "-1";
            }
            setRotation(Integer.parseInt(rotation));
        } catch (Exception e) {
        }
        return this;
    }

    public long getOpenTime() {
        long j = this.openTime;
        if (j <= 0) {
            this.openTime = this.startTime;
        }
        if (this.openTime <= 0) {
            this.openTime = System.currentTimeMillis();
        }
        return this.openTime;
    }

    public BookEntry setAuthor(String author) {
        try {
            if (author == null) {
                author = "";
            }
            author = author.trim();
            this.author = author;
            this.author = HtmlTextUtils.newlinesToPipes(author);
        } catch (Exception e) {
        }
        return this;
    }

    public String getResolvedThumbKey() {
        return resolveThumbKey(null);
    }

    public BookEntry reparse(String serialized) {
        try {
            parseInto(this, serialized);
        } catch (Exception e) {
        }
        return this;
    }

    public String resolveThumbKey(Context context) {
        try {
            String tk = this.thumbKey;
            if (tk == null) {
                this.thumbKey = "";
            }
            tk = this.thumbKey;
            if (isHidden()) {
                setThumbKey("");
                return "";
            }else if (!tk.startsWith("ezfs_")) {
                setThumbKey("");
                return "";
            }else {
                return tk;
            }
        } catch (Exception e) {
        }
        return this.thumbKey;
    }

    public String toRecordText(TextBuilder workBuf) {
        try {
            return buildRecord(workBuf, this);
        } catch (Exception e) {
        }
        return "";
    }

    public void clear() {
        this.segments.clear();
        this.cacheKey = "";
    }

    public String getThumbKey() {
        if (isHidden()) {
            this.thumbKey = "";
        }
        return this.thumbKey;
    }

    public String toTabString() {
        return toTabString(null);
    }

    public void clearSegments() {
        this.segments.clear();
    }

    public long getUncompressedSize() {
        return this.uncompressedSize;
    }

    public String toTabString(TextBuilder workBuf) {
        try {
            if (workBuf == null) {
                workBuf = new TextBuilder();
            }
            workBuf.reset();
            for (int i = 0; i < this.segments.size() && !((String) this.segments.get(i)).trim().isEmpty(); i++) {
                if (i == 0) {
                    workBuf.appendString((String) this.segments.get(i));
                } else {
                    workBuf.appendChar('\t').appendString((String) this.segments.get(i));
                }
            }
            return workBuf.toString();
        } catch (Exception e) {
        }
        return "";
    }

    public BookEntry copyFrom(BookEntry other) {
        try {
            this.segments.clear();
            this.segments.addAll(other.segments);
            this.empty = other.empty;
            this.pageFloor = other.pageFloor;
            this.page = other.page;
            this.compressedSize = other.compressedSize;
            this.uncompressedSize = other.uncompressedSize;
            this.thumbKey = other.thumbKey;
            this.rotation = other.rotation;
            this.startTime = other.startTime;
            this.endTime = other.endTime;
            this.openTime = other.openTime;
            this.totalTime = other.totalTime;
            this.addedTime = other.addedTime;
            this.title = other.title;
            this.author = other.author;
            this.hidden = other.hidden;
            this.readable = other.readable;
            this.folder = other.folder;
            this.description = other.description;
            this.series = other.series;
            this.cacheKey = other.cacheKey;
            this.textType = other.textType;
            this.starred = other.starred;
            this.rating = other.rating;
            this.note = other.note;
            this.toonMode = other.toonMode;
        } catch (Exception e) {
        }
        return this;
    }

    public long getCompressedSize() {
        return this.compressedSize;
    }

    public BookEntry setSegments(List newSegments) {
        try {
            this.segments.clear();
            for (int i = 0; i < newSegments.size(); i++) {
                if (!((String) newSegments.get(i)).isEmpty()) {
                    this.segments.add((String) newSegments.get(i));
                }
            }
        } catch (Exception e) {
        }
        return this;
    }

    public void stripDocumentSuffixes() {
        stripDocumentSuffixes(this);
    }

    public int getSegmentCount() {
        return getSegments().size();
    }

    public String getSegment(int index) {
        if (index >= 0) {
            if (index < 25) {
                try {
                    int i = this.segments.size();
                    while (i <= index+1) {
                        this.segments.add("");
                        i++;
                    }
                    return (String) this.segments.get(index);
                } catch (Exception e) {
                    return "";
                }
            }
        }
        return "";
    }

    public int getRotation() {
        return this.rotation;
    }

    public long getStartTime() {
        if (this.endTime < this.startTime) {
            this.endTime = this.startTime;
        }
        return this.startTime;
    }

    public String getNote() {
        try {
            return this.note.trim();
        } catch (Exception e) {
            return "";
        }
    }

    public String getAuthor() {
        try {
            String text = HtmlTextUtils.pipesToNewlines(this.author).trim();
            return text;
        } catch (Exception e) {
        }
        return "";
    }

    public int getRating() {
        return this.rating;
    }

    public boolean isEmpty2() {
        return this.empty;
    }

    public String toTabStringWith(int fallbackIndex) {
        try {
            StringBuilder out = new StringBuilder();
            for (String segment : (List<String>) getSegments()) {
                out.append(segment).append(SEP_TAB);
            }
            out.append(fallbackIndex);
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isVisible() {
        return !this.hidden;
    }

    public String getHashPath() {
        String sp = toString();
        return toHashPath(sp);
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isReadable() {
        return this.readable;
    }

    public TextEncoding getTextType() {
        return this.textType;
    }

    public boolean isStarred() {
        return this.starred;
    }

    public String getFirstSegment() {
        return getSegment(0);
    }

    public BookEntry setSegment(int index, String seg) {
        if (index >= 0 && index < 25) {
            if (seg == null) {
                return this;
            }
            try {
                if (index == 0 && !seg.isEmpty()) {
                    int tabPos = seg.indexOf('\t');
                    if (tabPos >= 0) {
                        seg = ViewUtils.safeSubstring(seg, 0, tabPos);
                    }
                }
                if (!seg.isEmpty()) {
                    int sep = seg.indexOf(1);
                    if (sep >= 0) {
                        seg = ViewUtils.safeSubstring(seg, 0, sep);
                    }
                }
                this.cacheKey = "";
                int i = this.segments.size();
                while (i <= index+1) {
                    this.segments.add("");
                    i++;
                }
                this.segments.set(index, seg);
            } catch (Exception e) {
            }
        }
        return this;
    }

    public String getPath() {
        return getPath(true);
    }

    public BookEntry setStartTime(long time) {
        if (time < 0) {
            time = this.startTime;
            if (time == 0) {
                time = System.currentTimeMillis();
            }
        }
        this.startTime = time;
        this.empty = false;
        if (this.endTime < time) {
            this.endTime = time;
        }
        return this;
    }

    public BookEntry setStartTime(String startTime) {
        try {
            String sv = (startTime == null || startTime.isEmpty()) ? "0" : startTime;
            setStartTime(Long.parseLong(sv));
        } catch (Exception e) {
        }
        return this;
    }

    public String joinSegments(String delimiter, boolean buildSortKey, boolean apply7zFilter) {
        return joinSegmentsWith(delimiter, buildSortKey, apply7zFilter, apply7zFilter);
    }

    public BookEntry setNote(String note) {
        try {
            if (note == null) {
                note = "";
            }
            note = note.trim();
            this.note = note;
        } catch (Exception e) {
        }
        return this;
    }

    public String getPath(boolean visibleOnly) {
        return getPath(false, visibleOnly);
    }

    public BookEntry setRating(int rating) {
        int value;
        if (rating < 0) {
            value = 0;
        } else {
            value = rating;
        }
        this.rating = value;
        this.empty = false;
        return this;
    }

    public BookEntry setRating(String rating) {
        try {
            if (rating == null || rating.isEmpty()) {
                rating = "0";
            }
            setRating(Integer.parseInt(rating));
        } catch (Exception e) {
        }
        return this;
    }

    public String getPath(boolean buildSortKey, boolean apply7zFilter) {
        return joinTabbed(buildSortKey, apply7zFilter, apply7zFilter);
    }

    public String joinTabbed(boolean buildSortKey, boolean filterImages, boolean includeEpub) {
        return joinSegmentsWith("\t", buildSortKey, filterImages, includeEpub);
    }

    public BookEntry setTextType(int textType) {
        try {
            this.textType = TextEncoding.fromCode(textType);
        } catch (Exception e) {
        }
        return this;
    }

    public BookEntry setTextType(TextEncoding textType) {
        try {
            this.textType = textType;
        } catch (Exception e) {
        }
        return this;
    }

    public BookEntry setTextType(String textType) {
        try {
            String sv = (textType == null || textType.isEmpty()) ? "0" : textType;
            int value = 0;
            try {
                value = Integer.parseInt(sv);
            } catch (Exception e) {
            }
            setTextType(value);
        } catch (Exception e) {
        }
        return this;
    }

    public long getAddedTime() {
        return this.addedTime;
    }

    public String getDescription() {
        try {
            return this.description.trim();
        } catch (Exception e) {
            return "";
        }
    }

    public BookEntry setVisible(boolean visible) {
        return setHidden(!visible);
    }

    public BookEntry setAddedTime(long addedTime) {
        this.addedTime = addedTime;
        this.empty = false;
        return this;
    }

    public String joinSegmentsWith(String delimiter, boolean buildSortKey, boolean filterImages, boolean includeEpub) {
        try {
            List segs = getFilteredSegments(filterImages, includeEpub);
            if (segs.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder((String) segs.get(0));
            if (sb.length() == 0) {
                return sb.toString();
            }
            if (buildSortKey) {
                sb = new StringBuilder(ViewUtils.getFileName(sb.toString()));
            }
            for (int i = 1; i < segs.size(); i++) {
                if (((String) segs.get(i)).isEmpty()) {
                    break;
                }
                sb.append(delimiter);
                sb.append((String) segs.get(i));
            }
            return sb.toString();
        } catch (Exception e) {
        }
        return "";
    }


    // The callers reach the same record under these names too.

    public static BookEntry fromString(String serialized) {
        return parse(serialized);
    }

    public static BookEntry fromPath(String serialized) {
        return parse(serialized);
    }

    public static BookEntry deserialize(String serialized) {
        return parse(serialized);
    }

    public String serialize(TextBuilder workBuf) {
        return toRecordText(workBuf);
    }

    public void reset() {
        clear();
    }

    public BookEntry setPath(String serialized) {
        return reparse(serialized);
    }

    public BookEntry setFile(String serialized) {
        return reparse(serialized);
    }

    public BookEntry setPath(int index, String seg) {
        return setSegment(index, seg);
    }

    public BookEntry setPathPart(int index, String seg) {
        return setSegment(index, seg);
    }

    public BookEntry replacePath(int index, String seg) {
        return setSegment(index, seg);
    }

    public BookEntry setBasePath(String seg) {
        return setSegment(0, seg);
    }

    public BookEntry setInnerName(String value) {
        return replaceLastSegment(value);
    }

    public void trimSegments() {
        clearSegments();
    }

    public List getPathParts() {
        return getSegments();
    }

    public List getParts() {
        return getSegments();
    }

    public List getIncluded() {
        return getSegments();
    }

    public String getPart(int index) {
        return getSegment(index);
    }

    public int getLastIndex() {
        return getSegmentCount() - 1;
    }

    public boolean isInArchive() {
        return getSegments().size() > 1;
    }

    public String getFilePath() {
        return getFirstSegment();
    }

    public String getName() {
        return getDisplayName();
    }

    public String getName(boolean fileNameOnly) {
        return getDisplayName(fileNameOnly);
    }

    public String toLabel(boolean fileNameOnly) {
        return getDisplayName(fileNameOnly);
    }

    public String getListLabel(boolean fileNameOnly) {
        return getDisplayName(fileNameOnly);
    }

    public String getName(boolean buildSortKey, boolean filterImages, boolean includeEpub) {
        return joinTabbed(buildSortKey, filterImages, includeEpub);
    }

    public String getEntryName() {
        return getLastName();
    }

    public String getEntryName(boolean withSortKey) {
        return getLastName(withSortKey);
    }

    public String getInnerName() {
        return getLastName();
    }

    public String getLastSegment() {
        return getLastName();
    }

    public String getFileName() {
        return getLastName();
    }

    public String getEntryName(int index) {
        return toTabStringWith(index);
    }

    public String positionKey(int index) {
        return toTabStringWith(index);
    }

    public String getFullPath(boolean visibleOnly) {
        return getPath(visibleOnly);
    }

    public String getFullName(boolean visibleOnly) {
        return getPath(visibleOnly);
    }

    public String getArchivePath(boolean visibleOnly) {
        return getPath(visibleOnly);
    }

    public String getActualDirectory(boolean visibleOnly) {
        return getPath(visibleOnly);
    }

    public String buildPath(boolean buildSortKey, boolean apply7zFilter) {
        return getPath(buildSortKey, apply7zFilter);
    }

    public String joinPath(String delimiter, boolean buildSortKey, boolean apply7zFilter) {
        return joinSegments(delimiter, buildSortKey, apply7zFilter);
    }

    public String getKey() {
        return getHashKey();
    }

    public boolean isFolder() {
        return isHidden();
    }

    public boolean isDirectory() {
        return isHidden();
    }

    public boolean isFile() {
        return isVisible();
    }

    public BookEntry setFolder(boolean folder) {
        return setHidden(folder);
    }

    public boolean isInvalid() {
        return isEmpty2();
    }

    public boolean isReadDone() {
        return isStarred();
    }

    public BookEntry setMarked(boolean marked) {
        return setStarred(marked);
    }

    public String getSubject() {
        return getNote();
    }

    public String getSeed() {
        return getThumbKey();
    }

    public BookEntry setSeed(String seed) {
        return setThumbKey(seed);
    }

    public String getThumbnail() {
        return getThumbKey();
    }

    public BookEntry setThumbnail(String thumbKey) {
        return setThumbKey(thumbKey);
    }

    public long getSize() {
        return getCompressedSize();
    }

    public BookEntry setSize(long size) {
        return setCompressedSize(size);
    }

    public int getPageTotal() {
        return (int) getCompressedSize();
    }

    public BookEntry setPageTotal(int total) {
        return setCompressedSize(total);
    }

    public int getPosition() {
        return getPageFloor();
    }

    public int getPageIndex() {
        return getPageFloor();
    }

    public int getOrder() {
        return getPageFloor();
    }

    public int getStatus() {
        return getPageFloor();
    }

    public BookEntry setStartPage(int page) {
        return setPageFloor(page);
    }

    public BookEntry setFlags(int status) {
        return setPageFloor(status);
    }

    public BookEntry setFileIndex(int index) {
        return setPage(index);
    }

    public BookEntry setSplitIndex(int offset) {
        return setRotation(offset);
    }

    public BookEntry setDirection(int offset) {
        return setRotation(offset);
    }

    public BookEntry setScrollPosition(int offset) {
        return setRotation(offset);
    }

    public long getTime() {
        return getEndTime();
    }

    public long getLastReadTime() {
        return getEndTime();
    }

    public BookEntry setReadTime(long time) {
        return setEndTime(time);
    }

    public BookEntry setModifiedTime(long time) {
        return setAddedTime(time);
    }

    public BookEntry setChangedTime(long time) {
        return setStartTime(time);
    }

    public BookEntry setAppAuthorized(boolean readable) {
        return setReadable(readable);
    }

    public BookEntry setToonMode(boolean toonMode) {
        this.toonMode = toonMode;
        return this;
    }

    public boolean isToonMode() {
        return toonMode;
    }

    public BookEntry setTemporary(boolean readable) {
        return setReadable(readable);
    }

    public BookEntry setResolved(boolean readable) {
        return setReadable(readable);
    }

    @Override
    public String toString() {
        return toRecordText(null);
    }
}
