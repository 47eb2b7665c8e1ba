package app.metadata.parser;

import android.content.Context;

import hangul.HtmlTextUtils;

import app.archive.ArchiveReader;
import app.prefs.TextBuilder;
import app.remote.LockHolder;
import app.remote.ViewUtils;

import java.util.concurrent.locks.Lock;

public abstract class BaseParser {

    private ArchiveReader archive;

    /**
     * Extracts a field value from XML text.
     * Searches for <tag>value</tag> and returns the inner value.
     * Strips inner tags, handles HTML entities, and trims whitespace.
     */
    public static String extractField(TextBuilder xmlTemp, TextBuilder target, String tag) {
        return extractFieldWithPrefix(xmlTemp, target, tag, "");
    }

    /**
     * Extracts a field value from XML text with a custom tag prefix before the tag name.
     * Searches for <prefix + tag>value</prefix + tag> and returns the inner value.
     * Strips inner tags, handles HTML entities, and trims whitespace.
     */
    public static String extractFieldWithPrefix(TextBuilder xmlTemp, TextBuilder target, String tag, String prefix) {
        if (xmlTemp == null) {
            return "";
        }
        if (target == null) {
            return "";
        }
        if (tag == null || tag.isEmpty()) {
            return "";
        }
        if (prefix != null && !prefix.isEmpty()) {
            tag = prefix + tag;
        }
        String startTag = "<" + tag;
        String endTag = "</" + tag + ">";

        // The start tag has no closing bracket, so tags carrying attributes also match; a tag
        // whose name merely begins with this one matches as well.
        int index = xmlTemp.extractBetweenText(target, 0, startTag, endTag, true);
        if (index < 0) {
            return "";
        }

        // Inner markup is stripped before unescaping, so escaped angle brackets in the text
        // survive as literal characters.
        target.replaceAllBetween(0, "<", ">", "", false);
        target.removeChar(0, '\r', false);
        // Line breaks are flattened: carriage returns are dropped and newlines become spaces, so
        // "A\r\nB" reads "A B".
        target.replaceChar(0, '\n', ' ', false, false);
        HtmlTextUtils.unescapeAndTrim(target, true);

        return ViewUtils.decodeText(target.asString().trim());
    }

    /**
     * Extracts a field value from XML text, without a namespace prefix.
     * Searches for <tag>value</tag> and returns the inner value.
     * Strips inner tags, handles HTML entities, and trims whitespace.
     */
    public static String extractTitleField(TextBuilder xmlTemp, TextBuilder target, String tag) {
        return extractFieldWithPrefix(xmlTemp, target, tag, "");
    }

    /**
     * Extracts a field value from XML text (e.g. EPUB dc:title field).
     * Inserts `dc:` before the tag name.
     * Searches for <dc:tag>value</dc:tag> and returns the inner value.
     * Strips inner tags, handles HTML entities, and trims whitespace.
     * Falls back to <tag>value</tag> if the prefixed form is not found.
     */
    public static String extractDcField(TextBuilder xmlTemp, TextBuilder target, String tag) {
        // The same target buffer is reused for the fallback, so its earlier content must not be
        // relied on after this call.
        String path = extractFieldWithPrefix(xmlTemp, target, tag, "dc:");
        if (path != null && !path.isEmpty()) {
            return path;
        }
        return extractFieldWithPrefix(xmlTemp, target, tag, "");
    }

    /**
     * Parses metadata from the file named by a favor-formatted path.
     *
     * @return FavorType, or null if not a valid metadata file or parsing fails.
     */
    public abstract FavorType parse(Context context, String favorPath);

    /**
     * The archive is reset only while holding the shared lock; if no lock is available the archive
     * is kept open and nothing is released.
     */
    public void close() {
        Lock lock = null;
        try {
            if (archive != null) {
                lock = LockHolder.getLock();
                if (lock == null) {
                    return;
                }

                try { archive.reset(); } catch (Exception ignored) {}
                archive = null;
            }
        } finally {
            // The lock is handed back in finally, so an exception from reset cannot leave it
            // taken.
            if (lock != null) {
                LockHolder.register(lock);
            }
        }
    }

    /**
     * Lazily creates the reader; a later call after close creates a fresh one.
     */
    public ArchiveReader getArchive() {
        if (archive == null) {
            archive = new ArchiveReader(false);
        }
        return archive;
    }

    public boolean canOpen(Context context, String favorPath) {
        if (getArchive() == null) {
            return false;
        }
        return getArchive().openFile(context, favorPath);
    }
}
