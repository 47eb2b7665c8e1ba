package app.book;

import android.content.Context;

import app.archive.ArchiveReader;
import app.catalog.SafFileUtils;
import app.charset.TextDecoder;
import app.prefs.ByteBuffer;
import app.prefs.TextBuilder;
import app.remote.ViewUtils;

/**
 * Base of the book loaders (archive, CHM, EPUB, FB2, PDF, TIFF, SVG ...): the steps they share to
 * get a book's entry out of its container, reuse a cached copy, read a page's text and resolve a
 * path relative to the page that names it.
 */
public abstract class BaseHandler {
    /** Logging level of the loaders. */
    public static LogLevel logLevel = LogLevel.NONE;

    /**
     * Extracts the entry innerPath of the parent's container to outputPath; false when the parent
     * has no open container or the entry cannot be written.
     */
    public static boolean extractEntry(Context context, BookItem parent, String outputPath, String innerPath, BookItem item) {
        if (parent == null || innerPath == null || outputPath == null) {
            return false;
        }
        ArchiveReader reader = parent.getRendererOrNull();
        if (reader == null || !reader.isValid()) {
            return false;
        }
        return reader.extractFile(context, outputPath, innerPath) && SafFileUtils.exists(context, outputPath);
    }

    /**
     * Uses a copy made before: true when filePath already holds the file, or when cachedPath does
     * and it could be copied to filePath.
     */
    public static boolean loadFromCache(Context context, BookItem parent, String filePath, String cachedPath, BookItem item) {
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }
        if (SafFileUtils.exists(context, filePath) && SafFileUtils.getFileSize(context, filePath) > 0) {
            return true;
        }
        if (cachedPath == null || cachedPath.isEmpty() || cachedPath.equals(filePath)) {
            return false;
        }
        return SafFileUtils.exists(context, cachedPath) && SafFileUtils.copyFile(context, filePath, cachedPath);
    }

    /** The node of the book's page being shown: its active child, or the book itself. */
    public static BookItem findNode(Context context, BookItem book) {
        if (book == null) {
            return null;
        }
        BookItem node = book.getActiveChild();
        return node != null ? node : book;
    }

    /**
     * Reads the page file at path into text: from the node's open container when it holds the
     * entry, else from the file system. False when nothing could be read.
     */
    public static boolean readFile(Context context, BookItem node, TextBuilder text, String path) {
        text.reset();
        ArchiveReader reader = node == null ? null : node.getRendererOrNull();
        if (reader != null && reader.isValid()) {
            ByteBuffer bytes = new ByteBuffer();
            if (reader.extractEntryTo(bytes, path) && bytes.size() > 0) {
                TextDecoder.decodeBytesInto(context, text, bytes.bytes, 0, bytes.size(), "UTF-8");
                return text.size() > 0;
            }
        }
        String charset = node == null || node.getSettings() == null ? "" : node.getSettings().getCharsetName();
        return !TextDecoder.readText(context, text, path, charset).isEmpty();
    }

    /**
     * Resolves a path named inside a page against the page's own path: absolute paths stay, "./"
     * and "../" steps are applied to the page's folder.
     */
    public static String resolvePath(String path, String base) {
        if (path == null || path.isEmpty() || path.startsWith("/") || base == null || base.isEmpty()) {
            return path;
        }
        String dir = ViewUtils.parentDir(base);
        String rest = path;
        while (true) {
            if (rest.startsWith("./")) {
                rest = rest.substring(2);
            } else if (rest.startsWith("../")) {
                rest = rest.substring(3);
                dir = ViewUtils.parentDir(dir);
            } else {
                break;
            }
        }
        return dir == null || dir.isEmpty() ? rest : ViewUtils.joinPath(dir, rest);
    }
}
