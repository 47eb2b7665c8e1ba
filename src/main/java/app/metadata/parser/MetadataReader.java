package app.metadata.parser;

import app.catalog.AppPaths;
import app.catalog.BookEntry;

import android.content.Context;

import app.remote.ViewUtils;

/**
 * Dispatches to format-specific metadata parsers based on file extension.
 */
public class MetadataReader {

    /**
     * Parses metadata from a favor-formatted file path.
     * Resolves the correct parser based on file extension
     * (comic archive → ComicInfoParser, FB2 → Fb2Parser, EPUB → EpubParser).
     *
     * @return FavorType with metadata, or null if format not recognized or parsing fails.
     */
    public FavorType parse(Context context, String favorPath) {
        // OutOfMemoryError is caught too, so a huge or broken file yields null instead of crashing
        // the caller.
        try {
            BookEntry entry = BookEntry.parse(favorPath);
            if (entry == null) {
                return null;
            }
            String filePath = entry.getFirstSegment();

            BaseParser parser = null;
            // Extension order decides the parser, so a path matching several extensions gets the
            // first one in this chain.
            if (ViewUtils.hasExtension(filePath, AppPaths.getComicExtensions())) {
                parser = new ComicInfoParser();
            } else if (ViewUtils.hasExtension(filePath, AppPaths.getFb2Extensions())) {
                parser = new Fb2Parser();
            } else if (ViewUtils.hasExtension(filePath, AppPaths.getEbookExtensions())) {
                parser = new EpubParser();
            }

            if (parser != null) {
                // Only the first segment of the entry is passed on, and each parser parses it
                // again as a favor path.
                return parser.parse(context, filePath);
            }
        } catch (OutOfMemoryError | Exception ignored) {
        }
        return null;
    }
}
