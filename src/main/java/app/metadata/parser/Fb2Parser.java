package app.metadata.parser;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;

import android.content.Context;

import app.book.Fb2Handler;

import html.HtmlRenderer;

import app.remote.ViewUtils;

import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;

/**
 * Parses FictionBook FB2 metadata from FB2 files.
 * Extracts: book-title, first-name, last-name, author alias,
 * lang, publisher, year
 * from the description section.
 */
public class Fb2Parser extends BaseParser {

    protected final String titleKey = "book-title";
    protected final String authorKey = "author";
    protected final String firstNameKey = "first-name";
    protected final String lastNameKey = "last-name";
    protected final String langKey = "lang";
    protected final String publisherKey = "publisher";
    protected final String genreKey = "genre";
    protected final String yearKey = "year";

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
     * Parses fb2 metadata from an FB2 file.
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
            if (!ViewUtils.hasExtension(filePath, AppPaths.getFb2Extensions())) {
                return null;
            }

            TextBuilder bot = new TextBuilder();
            // The whole FB2 file is read into memory; very large files can end in
            // OutOfMemoryError, which returns null.
            boolean success = SafFileUtils.readTextInto(context, bot, filePath);
            if (!success) {
                return null;
            }
            if (bot.size() <= 0) {
                return null;
            }

            // Read metadata section
            TextBuilder section = new TextBuilder();
            TextBuilder attrT = new TextBuilder();

            // Extract metadata section
            int index = bot.extractBetweenText(section, 0, "<description>", "</description>", false);
            if (index < 0) {
                return null;
            }

            FavorType favor = new FavorType();
            favor.path = filePath;

            // extractDcField tries a dc: prefix first, which FB2 normally lacks, then falls back
            // to the bare tag.
            favor.title = extractDcField(section, attrT, titleKey);

            // Author name
            String person = extractDcField(section, attrT, firstNameKey);
            String family = extractDcField(section, attrT, lastNameKey);
            // First and last names are joined and trimmed, so a single part gives no stray space;
            // only when both are empty is the whole author element used.
            String author = person + " " + family;
            if (person.isEmpty() && family.isEmpty()) {
                favor.creator = extractDcField(section, attrT, authorKey);
            } else {
                favor.creator = author.trim();
            }

            favor.language = extractDcField(section, attrT, langKey);
            favor.publisher = extractDcField(section, attrT, publisherKey);
            favor.date = extractDcField(section, attrT, yearKey);
            favor.size = String.valueOf(SafFileUtils.getFileSize(context, filePath));

            // Find the cover page tag <coverpage>
            String coverPage = "coverpage";
            String startTag = "<" + coverPage;
            String endTag = "</" + coverPage + ">";

            // attrT now holds the coverpage content, and its attributes, taken from the inner
            // image tag, give the cover reference.
            index = section.extractBetweenText(attrT, 0, startTag, endTag, true);
            // Get the image reference
            String ref = "";
            if (index >= 0) {
                KeyValueStore items = new KeyValueStore();
                boolean isValid = HtmlRenderer.parseAttributes(attrT, items, false);
                if (isValid) {
                    // The reference is lowercased and trimmed, so matching against image ids must
                    // ignore case.
                    ref = items.getString("xlink:href").trim().toLowerCase();
                }
            }

            // Extract images, passing the cover reference
            Fb2Handler.extractImagesOrdered(context, bot, filePath, ref);

            return favor;
        } catch (OutOfMemoryError | Exception ignored) {
        } finally {
            close();
        }
        return null;
    }
}
