package app.metadata.parser;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;

import android.content.Context;

import app.book.BookItem;
import app.book.BookController;

import html.HtmlRenderer;

import app.remote.ViewUtils;

import app.prefs.ByteBuffer;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;

/**
 * Parses EPUB metadata from archive files (EPUB).
 * Extracts: title, creator, language, publisher, subject, date
 * from the OPF metadata section.
 */
public class EpubParser extends BaseParser {

    protected final String titleKey = "title";
    protected final String creatorKey = "creator";
    protected final String languageKey = "language";
    protected final String publisherKey = "publisher";
    protected final String subjectKey = "subject";
    protected final String dateKey = "date";

    /**
     * Parses metadata from a favor-formatted file path.
     * Resolves the BookEntry format and extracts the first segment.
     *
     * @return FavorType with metadata, or null if parsing fails.
     */
    @Override
    public FavorType parse(Context context, String favorPath) {
        try {
            BookEntry entry = BookEntry.parse(favorPath);
            if (entry == null) {
                return null;
            }

            return parseFile(context, entry.getFirstSegment());
        } catch (OutOfMemoryError | Exception ignored) {
        } finally {
            close();
        }
        return null;
    }

    /**
     * Parses epub metadata from a archive file.
     *
     * @return FavorType, or null if not a valid metadata file or parsing fails.
     */
    public FavorType parseFile(Context context, String favorPath) {
        try {
            BookEntry entry = BookEntry.parse(favorPath);
            if (entry == null) {
                return null;
            }

            String filePath = entry.getFirstSegment();
            if (!ViewUtils.hasExtension(filePath, AppPaths.getEbookExtensions())) {
                return null;
            }

            // Resolve the epub file to open for parsing
            String epubPath = BookItem.resolveConvertedFile(context, null, filePath);
            if (!ViewUtils.hasExtension(epubPath, ";.epub;")) {
                return null;
            }

            if (!canOpen(context, epubPath)) {
                BookController.statusText = "invalid file";
                return null;
            }

            // Read epub container; its <rootfile> element names the OPF file
            ByteBuffer buffer = new ByteBuffer();
            // The container file is required; without it no OPF path can be found and the result
            // is null.
            boolean success = getArchive().extractEntryTo(buffer, "META-INF/container.xml");
            if (!success) {
                return null;
            }

            TextBuilder bot = new TextBuilder(buffer.bytes, buffer.size());
            TextBuilder attrT = new TextBuilder();

            // Read attributes of <rootfile> element to get path and media type
            int index = bot.extractBetweenText(attrT, 0, "<rootfile ", ">", true);
            if (index < 0) {
                return null;
            }

            KeyValueStore items = new KeyValueStore();
            HtmlRenderer.parseAttributes(attrT, items, false);

            // Path to the OPF file
            String opfPath = ViewUtils.normalizePath(items.getString("full-path"));
            if (opfPath.isEmpty()) {
                return null;
            }

            // Read epub OPF file; its <metadata> section holds the dc: fields
            success = getArchive().extractEntryTo(buffer, opfPath);
            if (!success) {
                return null;
            }
            // The archive is released once both entries are read, before the text work.
            close();

            // The builder is reloaded with the OPF bytes rather than allocating a new one.
            bot.setBytes(buffer.bytes, buffer.size());

            // Normalize backslashes to forward slashes
            bot.replaceAllText(0, "\\", "/", false, false);

            // Read metadata section
            TextBuilder section = new TextBuilder();

            // Extract metadata section
            index = bot.extractBetweenText(section, 0, "<metadata", "</metadata>", true);
            if (index < 0) {
                return null;
            }

            FavorType favor = new FavorType();
            // The stored path is the original file, not the converted copy that was read.
            favor.path = filePath;

            // attrT is reused as scratch output for each field, overwriting the rootfile
            // attributes.
            favor.title = extractDcField(section, attrT, titleKey);
            favor.creator = extractDcField(section, attrT, creatorKey);
            favor.language = extractDcField(section, attrT, languageKey);
            favor.publisher = extractDcField(section, attrT, publisherKey);
            favor.category = extractDcField(section, attrT, subjectKey);
            favor.date = extractDcField(section, attrT, dateKey);
            // Size is that of the original file, even when a converted copy was parsed.
            favor.size = String.valueOf(SafFileUtils.getFileSize(context, filePath));

            return favor;
        } catch (OutOfMemoryError | Exception ignored) {
        } finally {
            close();
        }
        return null;
    }
}
