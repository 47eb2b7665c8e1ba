/*
 * Reads metadata for comic archives by pulling the ComicInfo.xml entry out of the archive and
 * turning its elements into a FavorType. parse takes the first segment of a favor path and hands
 * it to parseFile. parseFile parses that path again, checks it against the comic extensions and
 * opens it through the inherited, lazily created ArchiveReader. The archive is released with close
 * as soon as the entry bytes are copied. Text fields are then read from the ComicInfo section with
 * the shared extraction helpers, reusing one scratch builder. Any failure, including
 * OutOfMemoryError, yields null, and close runs on every exit path.
 */
package app.metadata.parser;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.SafFileUtils;

import android.content.Context;

import app.book.BookController;

import html.HtmlEntity;

import app.remote.ViewUtils;

import app.prefs.ByteBuffer;
import app.prefs.TextBuilder;

/**
 * Parses comicinfo metadata from archive files.
 * Extracts: Title, Series, Number, Writer, LanguageISO,
 * Publisher, Genre, Summary, Web, PageCount, Date.
 */
public class ComicInfoParser extends BaseParser {

    /**
     * ComicInfo element names; Title falls back to Series and Number, and Year, Month and Day are
     * joined into the date.
     */
    protected final String titleKey = "Title";
    protected final String seriesKey = "Series";
    protected final String numberKey = "Number";
    protected final String writerKey = "Writer";
    protected final String languageKey = "LanguageISO";
    protected final String publisherKey = "Publisher";
    protected final String genreKey = "Genre";
    protected final String pageCountKey = "PageCount";
    protected final String summaryKey = "Summary";
    protected final String webKey = "Web";
    protected final String yearKey = "Year";
    protected final String monthKey = "Month";
    protected final String dayKey = "Day";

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
            // Runs even after parseFile has already closed the archive; close skips all work once
            // the reader field is null.
            close();
        }
        // Reached only after a swallowed exception or OutOfMemoryError, so every failure returns
        // null.
        return null;
    }

    /**
     * Parses comicinfo metadata from a archive file.
     *
     * @return FavorType, or null if not a valid metadata file or parsing fails.
     */
    public FavorType parseFile(Context context, String favorPath) {
        try {
            HtmlEntity.load(context);

            BookEntry entry = BookEntry.parse(favorPath);
            if (entry == null) {
                return null;
            }

            String filePath = entry.getFirstSegment();
            if (!ViewUtils.hasExtension(filePath, AppPaths.getComicExtensions())) {
                return null;
            }

            if (!canOpen(context, filePath)) {
                // A file that cannot be opened leaves a message in the shared static status text
                // before null is returned.
                BookController.statusText = "invalid file";
                return null;
            }

            // Read comicinfo ComicInfo.xml
            ByteBuffer buffer = new ByteBuffer();
            boolean success = getArchive().extractEntryTo(buffer, "ComicInfo.xml");
            if (!success) {
                return null;
            }
            // Releases the archive and its lock as soon as the entry bytes are in the buffer, so
            // the XML work below holds neither.
            close();

            TextBuilder xmlBot = new TextBuilder(buffer.bytes, buffer.size());
            TextBuilder xmlTop = new TextBuilder();

            // Normalize backslashes to forward slashes
            xmlBot.replaceAllText(0, "\\", "/", false, false);

            // Read xml entry
            TextBuilder section = new TextBuilder();

            // Extract xml data
            int index = xmlBot.extractBetweenText(section, 0, "<ComicInfo", "</ComicInfo>", true);
            if (index < 0) {
                return null;
            }

            FavorType favor = new FavorType();
            favor.path = filePath;

            String fullTitle = extractTitleField(section, xmlTop, titleKey);
            if (fullTitle == null || fullTitle.isEmpty()) {
                // With no Title, Series and Number build one: Series Saga and Number 12 give Saga
                // #12, while an empty Series leaves the title empty even when Number is set.
                String series = extractTitleField(section, xmlTop, seriesKey).trim();
                String number = extractTitleField(section, xmlTop, numberKey).trim();
                fullTitle = series;
                if (!fullTitle.isEmpty() && !number.isEmpty()) {
                    fullTitle += " #" + number;
                }
            }
            favor.title = fullTitle;
            favor.creator = extractTitleField(section, xmlTop, writerKey);
            favor.language = extractTitleField(section, xmlTop, languageKey);
            favor.publisher = extractTitleField(section, xmlTop, publisherKey);
            favor.size = String.valueOf(SafFileUtils.getFileSize(context, filePath));
            favor.category = extractTitleField(section, xmlTop, genreKey);
            favor.summary = extractTitleField(section, xmlTop, summaryKey);
            favor.url = extractTitleField(section, xmlTop, webKey);
            favor.pageCount = extractTitleField(section, xmlTop, pageCountKey);
            String year = extractTitleField(section, xmlTop, yearKey);
            String month = extractTitleField(section, xmlTop, monthKey);
            String day = extractTitleField(section, xmlTop, dayKey);
            // Parts are appended only when non-empty: Year Y with Month M and Day D gives Y-M-D,
            // and a missing Month with a Day present gives Y-D.
            if (!month.isEmpty()) {
                year += "-" + month;
            }
            if (!day.isEmpty()) {
                year += "-" + day;
            }
            favor.date = year;

            return favor;
        } catch (OutOfMemoryError | Exception ignored) {
        } finally {
            close();
        }
        return null;
    }

}
