/*
 * Opens EPUB books and turns their package data into a navigable BookItem tree, and renders the
 * pages' merged text. openEpubFile finds the OPF through META-INF/container.xml and hands it to
 * parseOpf or parseOpfPrefixed. These read the manifest, try a cover fallback, read the spine and
 * table of contents, and end in buildPages, which adds one child BookItem per spine entry.
 * openEpubPages reuses or rebuilds the on-disk cache files named by a CacheInfo, indexes images,
 * loads stylesheets and fonts, and writes the caches back. Shared state sits on the book's
 * BookController settings and its normalCache and reverseCache, so the order of these calls
 * matters.
 */
package app.book;

import android.content.Context;

import app.archive.ArchiveReader;
import app.cache.CachePaths;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.charset.TextEncoding;
import app.decode.BitmapConfigHelper;
import app.decode.ThumbHelper;
import app.prefs.ByteBuffer;
import app.prefs.KeyValueStore;
import app.prefs.KeyValueStore2;
import app.prefs.PairList;
import app.prefs.TextBuilder;
import app.remote.ViewUtils;
import app.layout.Direction;
import app.viewer.FileOps;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import hangul.HtmlTextUtils;
import html.ControlCodes;
import html.HtmlRenderer;
import html.TagMatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every member shown is static; callers use the class directly, and the enum and nested classes
 * serve its parsing and font helpers.
 */
public abstract class EpubLoader extends BaseHandler {
    /**
     * Which table-of-contents form parseToc detected: NAV is a document carrying epub:type, NAVMAP
     * an NCX navMap, NCX_NAVMAP an ncx:-prefixed navMap, and NONE makes parseToc return false.
     */
    public enum NavType {
        NONE, NAV, NAVMAP, NCX_NAVMAP
    }

    // =========================================================================
    // Cache info
    // =========================================================================

    public static class CacheInfo {
        /**
         * Set to "" by initPaths, so every cache file name is the prefix followed directly by a
         * fixed suffix.
         */
        String keyPrefix = "";
        String fontCachePath = "";
        String imgCachePath = "";
        /**
         * Holds the raw prefix itself; openEpubPages uses this path as the file for the rendered
         * page text, written at the end of a successful render and read back when still recent.
         */
        String bookKey = "";
        String epubSrcPath = "";
        String rubyCachePath = "";
        String commentCachePath = "";
        String sectionCachePath = "";
        /**
         * Unlike the other paths, this one sits beside the book's display path (see
         * getImageListPath) and is not built from the cache prefix.
         */
        String imageListPath = "";

        /**
         * Factory that returns a CacheInfo whose paths are already filled by initPaths.
         */
        public static CacheInfo create(Context context, BookItem book, String cachePathPrefix) {
            CacheInfo info = new CacheInfo();
            info.initPaths(context, book, cachePathPrefix);
            return info;
        }

        /**
         * Builds each cache file path from the prefix, e.g. prefix "/c/b1" gives
         * "/c/b1.cache_info_font.txt" before CachePaths.getCachedPath maps it. bookKey and
         * imageListPath skip that mapping.
         */
        public void initPaths(Context context, BookItem book, String cachePathPrefix) {
            this.keyPrefix = "";
            this.bookKey = cachePathPrefix;
            this.imageListPath = getImageListPath(context,book);
            this.fontCachePath = cachePathPrefix + this.keyPrefix + ".cache_info_font.txt";
            this.imgCachePath = cachePathPrefix + this.keyPrefix + ".cache_info_img.txt";
            this.epubSrcPath = cachePathPrefix + this.keyPrefix + ".cache_epub_src.txt";
            this.rubyCachePath = cachePathPrefix + this.keyPrefix + ".cache_info_ruby.txt";
            this.commentCachePath = cachePathPrefix + this.keyPrefix + ".cache_info_cmt.txt";
            this.sectionCachePath = cachePathPrefix + this.keyPrefix + ".cache_info_section.txt";

            // Only the six suffixed paths go through getCachedPath; callers of bookKey and
            // imageListPath get them unmapped.
            this.fontCachePath = CachePaths.getCachedPath(context, this.fontCachePath);
            this.imgCachePath = CachePaths.getCachedPath(context, this.imgCachePath);
            this.epubSrcPath = CachePaths.getCachedPath(context, this.epubSrcPath);
            this.rubyCachePath = CachePaths.getCachedPath(context, this.rubyCachePath);
            this.commentCachePath = CachePaths.getCachedPath(context, this.commentCachePath);
            this.sectionCachePath = CachePaths.getCachedPath(context, this.sectionCachePath);
        }
    }

    // =========================================================================
    // OPF parsing
    // =========================================================================

    public static boolean parseOpf(Context context, BookItem book, TextBuilder opfContent) {
        // Steps run in a fixed order: cover id from metadata, manifest, cover fallback, spine,
        // TOC, a second cover attempt, then page building. If loadCoverFallback returns true,
        // parsing stops with success before any child page is built. Each step clears or fills
        // state the next one reads.
        try {
            // Horizontal is the default; parseSpine switches to VERT_RTL only when the spine tag
            // declares rtl page progression.
            book.direction = Direction.HORZ;
            PairList manifest = new PairList(false);
            PairList spine = new PairList(false);
            // reverseCache holds the page labels from buildPages; clearing it keeps labels from a
            // previous open from mixing with the new ones.
            book.reverseCache.clear();
            book.getSettings().coverId = readCoverId(context, book, opfContent);
            // readCoverId already stored the raw id; the decoded form replaces it, and
            // parseManifest compares it with item ids ignoring case.
            book.getSettings().coverId = ViewUtils.decodeUrl(book.getSettings().coverId);
            // Maps manifest item id to the resolved path of each NCX or nav document; parseToc
            // reads only its first value.
            KeyValueStore tocFiles = new KeyValueStore();

            if (!parseManifest(context, book, opfContent, manifest, tocFiles, "<manifest", "</manifest>", "<item", ">")) {
                return false;
            }
            // This is checked after the manifest because cover candidates (title, titleCandidate)
            // are only set while parsing it.
            if (loadCoverFallback(context, book)) {
                return true;
            }

            // Collects spine paths whose itemref properties contain "reflowable"; buildPages
            // forces those child pages to HORZ mode.
            KeyValueStore linearResources = new KeyValueStore();
            if (!parseSpine(context, book, opfContent, spine, manifest, linearResources, "<spine", "</spine>", "<itemref")) {
                return false;
            }

            parseToc(context, book, tocFiles);
            if (loadCoverFallback(context, book)) {
                return true;
            }

            // The parse succeeds only if buildPages added at least one child page.
            return buildPages(context, book, spine, linearResources);
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
    }

    /**
     * Same sequence as parseOpf, for OPF files whose elements carry the "opf:" prefix;
     * openEpubFile chooses it when "<opf:" appears within the first 200 characters. parseManifest
     * and parseSpine fall back to unprefixed tags when the prefixed ones are absent.
     */
    public static boolean parseOpfPrefixed(Context context, BookItem book, TextBuilder opfContent) {
        try {
            book.direction = Direction.HORZ;
            PairList manifest = new PairList(false);
            PairList spine = new PairList(false);
            book.reverseCache.clear();
            book.getSettings().coverId = readCoverId(context, book, opfContent);
            book.getSettings().coverId = ViewUtils.decodeUrl(book.getSettings().coverId);
            KeyValueStore tocFiles = new KeyValueStore();

            if (!parseManifest(context, book, opfContent, manifest, tocFiles, "<opf:manifest", "</opf:manifest>", "<opf:item", ">")) {
                return false;
            }
            if (loadCoverFallback(context, book)) {
                return true;
            }

            KeyValueStore linearResources = new KeyValueStore();
            if (!parseSpine(context, book, opfContent, spine, manifest, linearResources, "<opf:spine", "</opf:spine>", "<opf:itemref")) {
                return false;
            }

            parseToc(context, book, tocFiles);
            if (loadCoverFallback(context, book)) {
                return true;
            }

            return buildPages(context, book, spine, linearResources);
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
    }

    /**
     * Reloads the page index that openEpubPages saved. When the settings are not marked finished,
     * the index file is deleted and an empty list returned, so the caller rebuilds it. A null
     * result means the read failed.
     */
    public static PairList readPageIndex(Context context, BookItem book, String pageIndexPath) {
        if (book == null) {
            return null;
        }

        try {
            PairList pageIndex = new PairList();
            if (!book.getSettings().isFinished()) {
                SafFileUtils.deleteFile(context, pageIndexPath);
                return pageIndex;
            }

            pageIndex.load(context, pageIndexPath);
            // Each key is split on tabs into at most 10 fields; field 0 is the stored name and
            // field 1 the logical path, the order addIndexEntry writes them in. Example: key
            // "e3\timg/a.jpg\timg/a.jpg" gives name "e3" and path "img/a.jpg".
            for (int i = 0; i < pageIndex.size(); i++) {
                String[] parts = pageIndex.getKey(i).split("\t", 10);
                if (parts != null) {
                    // Any row loaded marks the settings finished and turns on the in-phrase flag,
                    // as parseManifest does for image items.
                    book.getSettings().markFinished();
                    book.getSettings().getStore().setInPhrase(true);
                    String name = parts.length > 0 ? parts[0] : "";
                    String path = parts.length > 1 ? parts[1] : "";
                    String value = pageIndex.getValue(i);
                    // Paths are case-normalised the same way addIndexEntry normalised them when
                    // saving, so mappings match later lookups.
                    path = normalizeCase(path);
                    book.getSettings().storeMapping(name, path, value);
                    book.getSettings().resolveAndStore(path, value);
                }
            }

            // The file is touched after a successful load, as the other cache reads here touch
            // theirs.
            SafFileUtils.touchFile(context, pageIndexPath);
            return pageIndex;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean parseManifest(Context context, BookItem book, TextBuilder opfContent,
                                        PairList manifest, KeyValueStore tocFiles,
                                        String manifestStart, String manifestEnd,
                                        String itemStart, String itemEnd) {
        // Resets everything the manifest fills: the opened flag, the stored items, stylesheet
        // list, path list, titleCandidate and groupKey. A second parse therefore never sees
        // entries from the first.
        try {
            book.opened = false;
            book.getSettings().getStore().clearItems();
            book.items.clear();
            book.getSettings().pathList.clear();
            book.getSettings().titleCandidate = "";
            book.getSettings().groupKey = "";

            TextBuilder manifestItem = new TextBuilder();
            TextBuilder manifestSection = new TextBuilder();
            // With prefixed tags, a missing "<opf:manifest" section is retried once with the
            // prefix removed; unprefixed callers fail at once.
            boolean usePrefix = manifestStart.contains("opf:");
            if (opfContent.extractBetweenText(manifestSection, 0, manifestStart, manifestEnd, true) < 0) {
                if (!usePrefix) {
                    return false;
                }
                if (opfContent.extractBetweenText(manifestSection, 0, manifestStart.replace("opf:", ""), manifestEnd.replace("opf:", ""), true) < 0) {
                    return false;
                }
            }

            // File existence is checked against the EPUB ancestor's archive, and items whose
            // resolved path has a negative file size there are skipped.
            BookItem epubNode = book.getSettings().findEpubAncestor(book);
            if (epubNode == null) {
                return false;
            }

            ArchiveReader reader = epubNode.getRenderer();
            KeyValueStore mapScanner = new KeyValueStore();
            int searchPos = 0;
            int imageCount = 0;

            // Each pass extracts one item tag starting at searchPos, which then grows by the
            // item's length. If the prefixed item tag is not found, the loop switches for good to
            // the unprefixed tag and tries again before stopping.
            while (true) {
                if (manifestSection.extractBetweenText(manifestItem, searchPos, itemStart, itemEnd, true) < 0) {
                    if (!usePrefix) {
                        break;
                    }
                    usePrefix = false;
                    itemStart = itemStart.replace("opf:", "");
                    itemEnd = itemEnd.replace("opf:", "");
                    if (manifestSection.extractBetweenText(manifestItem, searchPos, itemStart, itemEnd, true) < 0) {
                        break;
                    }
                }

                // An empty extraction ends the loop, so searchPos always advances.
                if (manifestItem.size() <= 0) {
                    break;
                }

                searchPos += manifestItem.size();
                if (HtmlRenderer.parseAttributes(manifestItem, mapScanner, false)) {
                    // manifest and tocFiles are keyed by the item's id, which spine idrefs match.
                    String itemId = mapScanner.getString("id");
                    String mimeType = mapScanner.getString("media-type");
                    if (itemId != null && mimeType != null) {
                        // An item whose media type starts with "orig" only marks the book as
                        // opened and is not added anywhere else.
                        if (mimeType.startsWith("orig")) {
                            book.opened = true;
                        } else {
                            String itemPath = ViewUtils.decodeUrl(mapScanner.getString("href"));
                            // Items with an empty href, id or media type are ignored.
                            if (!(itemPath.isEmpty() || itemId.isEmpty() || mimeType.isEmpty())) {
                                String resolvedPath = HtmlRenderer.resolveUrl(book.getSettings().baseDir, "", itemPath);
                                if (reader.getFileSize(resolvedPath) >= 0) {
                                    // Each stylesheet path is kept once in book.items.
                                    if (mimeType.equalsIgnoreCase("text/css") && !book.items.contains(resolvedPath)) {
                                        book.items.add(resolvedPath);
                                    }

                                    // The metadata cover id wins only while no title is set and
                                    // only when the matching item has an image extension; it then
                                    // becomes coverImagePath and the title image.
                                    if (!book.getSettings().coverId.isEmpty() &&
                                            book.getSettings().getCurrentTitle().isEmpty() &&
                                            book.getSettings().coverId.equalsIgnoreCase(itemId) &&
                                            ViewUtils.hasExtension(resolvedPath, AppPaths.getImageExtensions())) {
                                        book.getSettings().coverImagePath = resolvedPath;
                                        book.getSettings().title = resolvedPath;
                                        book.getSettings().applyTitleImage(context, book, resolvedPath);
                                    }

                                    String properties = mapScanner.getString("properties");
                                    // An EPUB 3 cover-image item becomes the title when none
                                    // exists; otherwise it only becomes titleCandidate.
                                    // applyTitleImage runs in both cases.
                                    if (properties.equalsIgnoreCase("cover-image") &&
                                            ViewUtils.hasExtension(resolvedPath, AppPaths.getImageExtensions())) {
                                        if (book.getSettings().getCurrentTitle().isEmpty()) {
                                            book.getSettings().title = resolvedPath;
                                            book.getSettings().applyTitleImage(context, book, resolvedPath);
                                        } else {
                                            book.getSettings().titleCandidate = resolvedPath;
                                            book.getSettings().applyTitleImage(context, book, resolvedPath);
                                        }
                                    }

                                    // TOC documents go only into tocFiles. They never enter the
                                    // manifest map, so a spine idref pointing at them resolves to
                                    // nothing.
                                    if (mimeType.contains("dtbncx") || properties.equalsIgnoreCase("nav")) {
                                        tocFiles.putString(itemId, resolvedPath);
                                    } else {
                                        // Any image item marks the book finished and is registered
                                        // once in the store's items, mapped to itself through
                                        // resolveAndStore.
                                        if (mimeType.toLowerCase().contains("image") || FileType.typeOfViewable(resolvedPath) == FileType.IMAGE) {
                                            book.getSettings().markFinished();
                                            book.getSettings().getStore().setInPhrase(true);
                                            if (!book.getSettings().getStore().getItems().contains(resolvedPath)) {
                                                book.getSettings().getStore().getItems().add(resolvedPath);
                                                book.getSettings().resolveAndStore(resolvedPath, resolvedPath);
                                            }
                                        }

                                        // Only HTML-like types (any type containing "htm",
                                        // including application/xhtml+xml) and image types enter
                                        // the manifest map. Fonts and stylesheets can therefore
                                        // never become spine pages.
                                        if (mimeType.toLowerCase().contains("htm") || mimeType.toLowerCase().contains("image")) {
                                            manifest.set(itemId, resolvedPath);
                                            // Only the first four html or image items can set
                                            // titleCandidate, so a late image is never chosen as a
                                            // cover.
                                            int count = imageCount + 1;
                                            if (count < 5 && book.getSettings().titleCandidate.isEmpty() &&
                                                    mimeType.toLowerCase().contains("image") &&
                                                    ViewUtils.hasExtension(resolvedPath, AppPaths.getImageExtensions())) {
                                                book.getSettings().titleCandidate = resolvedPath;
                                            }
                                            imageCount = count;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // An empty scanner after the loop counts as a manifest with no parsable item, and the
            // parse fails.
            if (mapScanner.count() == 0) {
                return false;
            }
            // When the manifest named no TOC, "toc.ncx" is tried under the id "toc", so parseToc
            // always has one path to try.
            if (tocFiles.count() == 0) {
                tocFiles.putString("toc", "toc.ncx");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Scans the meta tags in <metadata> for name="cover" and returns its content, also storing it
     * in coverId. If a metadata section exists but has no cover meta, the coverId already held is
     * returned. "" comes back only when there is no metadata section or an error occurs.
     */
    protected static String readCoverId(Context context, BookItem book, TextBuilder opfContent) {
        try {
            TextBuilder metadataSection = new TextBuilder();
            if (opfContent.extractBetweenText(metadataSection, 0, "<metadata", "</metadata>", true) >= 0) {
                KeyValueStore bag = new KeyValueStore();
                TextBuilder metaTag = new TextBuilder();
                int pos = 0;
                // The loop ends at the first cover meta, at the first failed or empty extraction,
                // or at the end of the section.
                while (metadataSection.extractBetweenText(metaTag, pos, "<meta", ">", true) >= 0 && metaTag.size() > 0) {
                    pos += metaTag.size();
                    if (HtmlRenderer.parseAttributes(metaTag, bag, false)) {
                        String key = bag.getString("name");
                        String content = bag.getString("content");
                        if (key != null && content != null && key.equalsIgnoreCase("cover")) {
                            book.getSettings().coverId = content;
                            break;
                        }
                    }
                }
                return book.getSettings().coverId;
            }
        } catch (Exception e) {
            // Ignore.
        }
        return "";
    }

    public static boolean parseSpine(Context context, BookItem book, TextBuilder opfContent,
                                     PairList spine, PairList manifest, KeyValueStore linearResources,
                                     String spineStart, String spineEnd, String itemRefStart) {
        // Fills the spine map (idref to decoded path) in document order and sets direction,
        // groupKey and titleCandidate from it. Returns false only when no spine section exists, or
        // it is empty.
        try {
            String currentSpineStart = spineStart;
            spine.clear();
            book.reverseCache.clear();
            if (linearResources != null) {
                linearResources.clear();
            }

            KeyValueStore scanner = new KeyValueStore();
            TextBuilder scanResult = new TextBuilder();
            TextBuilder itemRef = new TextBuilder();
            boolean usePrefix = spineStart.contains("opf:");
            // itemRef first holds the whole spine section; the opening spine tag and every itemref
            // are then read out of it.
            if (opfContent.extractBetweenText(itemRef, 0, spineStart, spineEnd, true) < 0) {
                if (!usePrefix) {
                    return false;
                }
                currentSpineStart = spineStart.replace("opf:", "");
                if (opfContent.extractBetweenText(itemRef, 0, currentSpineStart, spineEnd.replace("opf:", ""), true) < 0) {
                    return false;
                }
            }

            if (itemRef.size() <= 0) {
                return false;
            }

            opfContent.replaceFirstChars(0, itemRef.toCharArray(), null, false, false);
            // Both substrings are searched anywhere in the opening spine tag. For example, <spine
            // page-progression-direction="rtl"> sets VERT_RTL for both direction and mode.
            if (itemRef.extractBetweenText(scanResult, 0, currentSpineStart, ">", true) >= 0 &&
                    scanResult.indexOfString(0, "page-progression-direction", true) >= 0 &&
                    scanResult.indexOfString(0, "rtl", true) >= 0) {
                book.direction = Direction.VERT_RTL;
                book.mode = book.direction;
            }

            TextBuilder entry = new TextBuilder();
            String prevHref = "";
            int pos = 0;
            int spineCount = 0;
            String idRefStart = itemRefStart;
            // cleanHref is the path of the previous accepted entry. A following itemref that
            // decodes to the same path is skipped, so ids a and b both pointing to ch1.xhtml keep
            // only a.
            while (itemRef.size() > 0) {
                String cleanHref = prevHref;
                if (itemRef.extractBetweenText(entry, pos, idRefStart, ">", true) < 0) {
                    if (!usePrefix) {
                        break;
                    }
                    // As in parseManifest, a missing prefixed itemref tag switches the rest of the
                    // loop to the unprefixed form.
                    idRefStart = idRefStart.replace("opf:", "");
                    if (itemRef.extractBetweenText(entry, pos, idRefStart, ">", true) < 0) {
                        break;
                    }
                    usePrefix = false;
                }

                if (entry.size() <= 0) {
                    break;
                }

                pos += entry.size();
                if (HtmlRenderer.parseAttributes(entry, scanner, false)) {
                    String idRef = scanner.getString("idref");
                    if (idRef != null && !idRef.isEmpty()) {
                        // Idrefs missing from the manifest map (TOC documents, stylesheets,
                        // unknown ids) yield no path and are skipped.
                        String href = manifest.getValueOf(idRef);
                        if (href != null && !href.isEmpty()) {
                            String decodedPath = ViewUtils.decodeUrl(href).trim();
                            if (!cleanHref.isEmpty() && cleanHref.equals(decodedPath)) {
                                prevHref = cleanHref;
                            } else {
                                // The same idref is stored once, but spineCount still advances for
                                // a repeat.
                                if (spine.indexOfKey(idRef) < 0) {
                                    spine.put(idRef, decodedPath);
                                }
                                spineCount++;
                                // Only the first four spine entries can supply groupKey (first
                                // html page) or titleCandidate (first text page).
                                if (spineCount < 5) {
                                    if (book.getSettings().groupKey.isEmpty() &&
                                            ViewUtils.hasExtension(decodedPath, AppPaths.getHtmlNameExts())) {
                                        book.getSettings().groupKey = decodedPath;
                                    }
                                    if (book.getSettings().titleCandidate.isEmpty() &&
                                            ViewUtils.hasExtension(decodedPath, AppPaths.getTextExtensions())) {
                                        book.getSettings().titleCandidate = decodedPath;
                                    }
                                }

                                // Spine entries whose properties contain "reflowable" are flagged
                                // in linearResources.
                                if (scanner.getString("properties").contains("reflowable") && linearResources != null) {
                                    linearResources.putInt(decodedPath, 1);
                                }
                                prevHref = decodedPath;
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // =========================================================================
    // TOC normalization
    // =========================================================================

    public static boolean parseToc(Context context, BookItem book, KeyValueStore tocFiles) {
        // Loads the first TOC document from the book's own archive, detects its form from the
        // first 2000 characters, and hands the extracted list to the matching parser. That parser
        // fills normalCache with entries of page target to prefixed title.
        try {
            book.normalCache.clear();
            String tocPath = "";
            if (tocFiles.count() > 0) {
                tocPath = tocFiles.valueAt(0);
            }
            if (tocPath.isEmpty()) {
                return false;
            }

            ByteBuffer raw = new ByteBuffer();
            book.getRenderer().extractEntryTo(raw, tocPath);
            if (raw.size() <= 0) {
                return false;
            }

            TextBuilder toc = new TextBuilder(raw.bytes, raw.size());
            // Backslashes become forward slashes so paths in the TOC resolve the same way as paths
            // in the OPF.
            toc.replaceAllText(0, "\\", "/", false, false);

            NavType navType;
            TextBuilder tocContent = new TextBuilder();
            // The test is idx > 0, so a match at offset 0 is not taken as a nav document.
            int idx = toc.indexOfText(0, 2000, "epub:type", true);
            if (idx > 0) {
                navType = NavType.NAV;
                toc.extractBetweenText(tocContent, 0, "<nav ", "</nav>", true);
                // If "toc" does not occur within 30 characters after epub:type in the first <nav>,
                // that nav is replaced out of the text with an empty replacement and the next
                // <nav> is taken instead. Only one nav is skipped this way.
                int navIdx = tocContent.indexOfText(0, Math.min(2000, tocContent.size()), "epub:type", true);
                if (tocContent.size() > 0 && tocContent.indexOfText(Math.max(navIdx, 0), 30, "toc", true) < 0) {
                    toc.replaceChars(0, tocContent.chars, tocContent.size(), null, 0, false, false);
                    toc.extractBetweenText(tocContent, 0, "<nav ", "</nav>", true);
                }
            } else {
                navType = NavType.NONE;
            }

            // The navMap forms are checked only when no nav document was found, and again only
            // within the first 2000 characters.
            if (navType == NavType.NONE && (idx = toc.indexOfText(0, 2000, "<navMap", true)) > 0) {
                navType = NavType.NAVMAP;
                toc.extractBetweenText(tocContent, idx, "<navMap", "</navMap>", true);
            }

            if (navType == NavType.NONE && (idx = toc.indexOfText(0, 2000, "<ncx:navMap", true)) > 0) {
                navType = NavType.NCX_NAVMAP;
                toc.extractBetweenText(tocContent, idx, "<ncx:navMap", "</ncx:navMap>", true);
            }

            if (navType == NavType.NONE) {
                return false;
            }

            // TOC hrefs are relative to the TOC file; when its directory is empty, the OPF
            // directory is used instead.
            String basePath = ViewUtils.dirPath(tocPath);
            if (basePath == null || basePath.isEmpty()) {
                basePath = book.getSettings().baseDir;
            }

            switch (navType) {
                case NAV:
                    return parseNavXhtml(context, book, basePath, tocContent);
                case NAVMAP:
                    return parseNavMap(context, book, basePath, tocContent);
                case NCX_NAVMAP:
                    return parseNcxNavMap(context, book, basePath, tocContent);
                default:
                    return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean parseNavXhtml(Context context, BookItem book, String basePath, TextBuilder tocText) {
        // Walks the nav list one character at a time. olDepth counts open <ol> elements, and each
        // <li> with a link becomes a normalCache entry whose title carries the level prefix
        // pageSuffix(olDepth - 1). Example: <ol><li><a href="c1.xhtml">Part 1</a></li></ol> stores
        // "_$_00Part 1".
        try {
            book.normalCache.clear();
            TextBuilder href = new TextBuilder();
            TextBuilder text = new TextBuilder();
            List<Integer> olIndexStack = new ArrayList<>();
            int olDepth = 0;

            for (int pos = 0; pos < tocText.size(); pos++) {
                if (tocText.chars[pos] == '<') {
                    int ch3Pos = pos + 3;
                    if (ch3Pos < tocText.size() && tocText.indexOfStringCount(pos, "<ol", 3, true) == 0) {
                        olDepth++;
                    }
                    if (pos + 4 < tocText.size() && tocText.indexOfStringCount(pos, "</ol>", 4, true) == 0) {
                        olDepth--;
                    }
                    if (ch3Pos < tocText.size() && tocText.indexOfStringCount(pos, "<li", 3, true) == 0) {
                        // Each <li> pushes its position. A </li> arriving with the stack already
                        // empty ends the parse with success.
                        olIndexStack.add(0, pos);
                        // text takes the whole <li>, nested lists included, and href then takes
                        // its first anchor, so a parent item's title comes only from its own link.
                        tocText.extractBetweenText(text, pos, "<li", "</li>", true);
                        if (text.extractBetweenText(href, 0, "<a", "</a>", true) < 0) {
                            continue;
                        }

                        int idx = href.indexOfString(0, "href", true);
                        if (idx < 0) {
                            continue;
                        }

                        // Only double-quoted href values are read; a link without them fails the
                        // whole parse.
                        if (href.extractBetweenText(text, idx, "\"", "\"", false) < 0) {
                            return false;
                        }
                        idx = text.size();

                        text.removeChar(0, '\"', false);
                        // location keeps the fragment and pagePath drops it through stripFragment;
                        // both are decoded and resolved against basePath.
                        String location = HtmlRenderer.resolveRelative(basePath, "", ViewUtils.decodeUrl(text.asString()).trim());
                        stripFragment(text);
                        String pagePath = HtmlRenderer.resolveRelative(basePath, "", ViewUtils.decodeUrl(text.asString()).trim());
                        String target;
                        // The '#' character (code 35) at an index above 0 marks a fragment. Each
                        // fragment name gets a number from the store's anchors, taken from
                        // nextCounter the first time it is seen. So c1.xhtml#s2 with counter 7
                        // becomes the key c1.xhtml#7.
                        int fragIdx = location.indexOf(35);
                        if (fragIdx > 0) {
                            String key = ViewUtils.substringFrom(location, fragIdx + 1);
                            String pageVal = book.getSettings().getStore().getAnchors().getString(key);
                            if (pageVal.isEmpty()) {
                                pageVal = String.valueOf(book.getSettings().getStore().nextCounter());
                                book.getSettings().getStore().getAnchors().putString(key, pageVal);
                            }
                            target = pagePath + "#" + pageVal;
                        } else {
                            target = pagePath;
                        }

                        // The title is the link's text with tags removed, lines trimmed and joined
                        // by single spaces, and double spaces collapsed, then normalised.
                        text.assignFrom(href);
                        text.replaceAllBetween(0, "<", ">", "", false);
                        String[] lines = text.asString().split("\\n");
                        text.reset();
                        for (String line : lines) {
                            line = line.trim();
                            if (!line.isEmpty()) {
                                if (text.size() == 0) {
                                    text.appendString(line);
                                } else {
                                    text.appendChar(' ').appendString(line);
                                }
                            }
                        }

                        text.replaceAllText(0, "  ", " ", false, false);
                        text.normalize();
                        String title = text.asString();
                        // Entries with an empty title or an empty page path are not stored.
                        if (!title.isEmpty() && !pagePath.isEmpty()) {
                            book.normalCache.put(target, pageSuffix(olDepth - 1) + title);
                        }
                    }

                    if (pos + 5 < tocText.size() && tocText.indexOfStringCount(pos, "</li>", 5, true) == 0) {
                        if (olIndexStack.isEmpty()) {
                            return true;
                        }
                        olIndexStack.remove(0);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean parseNavMap(Context context, BookItem book, String basePath, TextBuilder tocText) {
        return parseNavPoints(context, book, basePath, tocText, "navPoint", "navLabel", "text", "content");
    }

    public static boolean parseNcxNavMap(Context context, BookItem book, String basePath, TextBuilder tocText) {
        return parseNavPoints(context, book, basePath, tocText, "ncx:navPoint", "ncx:navLabel", "ncx:text", "ncx:content");
    }

    public static boolean parseNavPoints(Context context, BookItem book, String basePath,
                                          TextBuilder tocText, String pointsTag, String labelTag,
                                          String textTag, String targetTag) {
        // Walks the navMap with a cursor. Each open or close navPoint tag moves level by one, a
        // label sets the current title with prefix pageSuffix(level - 1), and each content tag
        // stores that title under its target. Example: navPoint, navLabel with text "Chapter 1",
        // content src="ch1.xhtml" stores "_$_00Chapter 1" under ch1.xhtml.
        try {
            book.normalCache.clear();
            TagPattern tagInfo = new TagPattern(pointsTag);
            TagPattern labelTagInfo = new TagPattern(labelTag);
            TagPattern textTagInfo = new TagPattern(textTag);
            TagPattern targetTagInfo = new TagPattern(targetTag);

            char[] navPointTagEnd = ">".toCharArray();
            TextBuilder section = new TextBuilder();
            TextBuilder fragment = new TextBuilder();
            String currentTitle = "";
            int level = 0;
            int pos = 0;

            while (pos < tocText.size()) {
                // After a navPoint open or close tag, only one character is consumed, so the rest
                // of that tag is scanned as ordinary text on later passes.
                if (tagInfo.openLength + pos < tocText.size() && tocText.indexOfCharsFull(pos, tagInfo.openTag, tagInfo.openLength, true) == 0) {
                    level++;
                    pos++;
                } else if (tagInfo.closeLength + pos < tocText.size() && tocText.indexOfCharsFull(pos, tagInfo.closeTag, tagInfo.closeLength, true) == 0) {
                    level--;
                    pos++;
                } else if (labelTagInfo.openLength + pos < tocText.size()
                        && tocText.indexOfCharsFull(pos, labelTagInfo.openTag, labelTagInfo.openLength, true) == 0) {
                    // A label with no closing tag ends the parse with success and keeps what was
                    // stored so far.
                    if (tocText.extractBetween(section, pos, labelTagInfo.openTag, labelTagInfo.closeTag, true) < 0) {
                        return true;
                    }
                    pos += section.size();
                    // A label without a text element clears currentTitle, so the following content
                    // tag is not stored.
                    if (section.extractBetween(fragment, 0, textTagInfo.openTag, textTagInfo.closeTag, true) < 0) {
                        currentTitle = "";
                    } else {
                        fragment.replaceAllBetween(0, "<", ">", "", false);
                        fragment.removeChar(0, '\r', false);
                        fragment.replaceAllChars(0, '\n', ' ', false, false);
                        fragment.replaceAllText(0, "  ", " ", false, false);
                        fragment.normalize();
                        currentTitle = fragment.asString();
                        if (!currentTitle.isEmpty()) {
                            currentTitle = pageSuffix(level - 1) + currentTitle;
                        }
                    }
                } else if (pos + targetTagInfo.openLength < tocText.size()
                        && tocText.indexOfCharsFull(pos, targetTagInfo.openTag, targetTagInfo.openLength, true) == 0) {
                    // The content tag is read up to its first '>' and its first double-quoted
                    // value is taken as the target; a tag without one fails the parse.
                    if (tocText.extractBetween(section, pos, targetTagInfo.openTag, navPointTagEnd, true) < 0) {
                        return true;
                    }
                    pos += section.size();
                    if (section.extractBetweenText(fragment, 0, "\"", "\"", false) < 0) {
                        return false;
                    }
                    fragment.replaceAllText(0, "\"", "", false, false);
                    String location = HtmlRenderer.resolveRelative(basePath, "", ViewUtils.decodeUrl(fragment.asString()).trim());
                    stripFragment(fragment);
                    String targetPath = HtmlRenderer.resolveRelative(basePath, "", ViewUtils.decodeUrl(fragment.asString()).trim());
                    final String cacheKey;
                    int fragIndex = location.indexOf(35);
                    // Fragments map to numbered anchors exactly as in parseNavXhtml, sharing the
                    // same anchor table and counter.
                    if (fragIndex > 0) {
                        String key = ViewUtils.substringFrom(location, fragIndex + 1);
                        String pageVal = book.getSettings().getStore().getAnchors().getString(key);
                        if (pageVal.isEmpty()) {
                            pageVal = String.valueOf(book.getSettings().getStore().nextCounter());
                            book.getSettings().getStore().getAnchors().putString(key, pageVal);
                        }
                        cacheKey = targetPath + "#" + pageVal;
                    } else {
                        cacheKey = targetPath;
                    }
                    // currentTitle is not cleared after use, so a later content tag with no label
                    // of its own reuses the last title.
                    if (!currentTitle.isEmpty() && !targetPath.isEmpty()) {
                        book.normalCache.put(cacheKey, currentTitle);
                    }
                } else {
                    pos++;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // =========================================================================
    // Cover image fallback helpers
    // =========================================================================

    protected static boolean loadCoverImage(Context context, BookItem book) {
        // tryCoverImage runs first so a title image may be chosen. The rest works only for
        // single-file settings: it extracts the current title image from the archive and saves a
        // thumbnail keyed by the root node's name. For any other book the result is false, which
        // lets parseOpf go on to the spine.
        try {
            tryCoverImage(context, book);
            if (!book.getSettings().singleFile) {
                return false;
            }

            String imgPath = book.getSettings().getCurrentTitle();
            if (imgPath.isEmpty()) {
                return false;
            }

            imgPath = resolveRelativePath(context, book, imgPath);

            // A ZIP, CBZ or EPUB book is its own archive; any other node reads the image from its
            // parent.
            FileType type = FileType.typeOfViewable(book.getName());
            BookItem epubNode = null;
            if (type == FileType.ZIP || type == FileType.CBZ || type == FileType.EPUB) {
                epubNode = book;
            } else {
                epubNode = book.getParentNode();
            }
            if (epubNode == null) {
                return false;
            }

            String cachePath = cachePathFor(context, epubNode, imgPath, BookItem.getPathWithSeparator(context, epubNode, "/", false));
            String rootCachePath = book.getSettings().getRootNode().getName();
            String thumbPath = ThumbHelper.thumbnailPath(context, rootCachePath, false);
            // When the thumbnail passes the isRecentWithin check, nothing is extracted and the
            // cover counts as loaded.
            if (SafFileUtils.isRecentWithin(context, thumbPath, 0L)) {
                return true;
            }

            if (!epubNode.getRenderer().extractFile(context, cachePath, imgPath)) {
                return false;
            }

            // A failure to save the thumbnail still reports success, because the image was
            // extracted.
            try {
                ThumbHelper.saveThumbnailFromSource(context, rootCachePath, cachePath);
            } catch (Exception e) {
                // Ignore.
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Does nothing once a title exists. Otherwise it first tries the first img tag of the first
     * HTML spine page, then falls back to titleCandidate. Returns true only when one of them was
     * applied.
     */
    protected static boolean tryCoverImage(Context context, BookItem book) {
        try {
            if (!book.getSettings().getCurrentTitle().isEmpty()) {
                return false;
            }
            if (findCoverImageTag(context, book)) {
                return true;
            }
            if (book.getSettings().titleCandidate.isEmpty()) {
                return false;
            }
            book.getSettings().applyTitleImage(context, book, book.getSettings().titleCandidate);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * groupKey is the first HTML page among the first four spine entries (set in parseSpine). That
     * page must be of TEXT type, non-empty and at most 16384 bytes, so only short pages are opened
     * looking for a cover.
     */
    protected static boolean findCoverImageTag(Context context, BookItem book) {
        try {
            if (!book.getSettings().getCurrentTitle().isEmpty()) {
                return false;
            }
            if (book.getSettings().groupKey.isEmpty()) {
                return false;
            }

            String htmlPath = book.getSettings().groupKey;
            if (FileType.typeOfViewable(htmlPath) != FileType.TEXT) {
                return false;
            }

            BookItem pageNode = BaseHandler.findNode(context, book);
            if (pageNode == null || pageNode.getRenderer() == null) {
                return false;
            }

            htmlPath = resolveRelativePath(context, pageNode, htmlPath);
            long fileSize = pageNode.getRenderer().getFileSize(htmlPath);
            if (fileSize <= 0 || fileSize > 16384) {
                return false;
            }

            TextBuilder htmlText = new TextBuilder();
            TextBuilder imgTag = new TextBuilder();
            if (!BaseHandler.readFile(context, pageNode, htmlText, htmlPath)) {
                return false;
            }
            // Only the first "<img " tag is read; its src becomes titleCandidate unresolved,
            // exactly as written in the page.
            if (htmlText.extractBetweenText(imgTag, 0, "<img ", ">", true) < 0) {
                return false;
            }
            if (imgTag.size() <= 0) {
                return false;
            }

            KeyValueStore imgBag = new KeyValueStore();
            if (!HtmlRenderer.parseAttributes(imgTag, imgBag, false)) {
                return false;
            }

            String src = imgBag.getString("src");
            if (src.isEmpty()) {
                return false;
            }

            book.getSettings().titleCandidate = src;
            book.getSettings().applyTitleImage(context, book, src);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // =========================================================================
    // Page building
    // =========================================================================

    public static boolean buildPages(Context context, BookItem book, PairList spine, KeyValueStore linearResources) {
        // Without any TOC titles, image spine entries are first numbered as titles by
        // numberImageSections. Then every spine entry becomes a child page that shares the book's
        // settings.
        try {
            if (book.normalCache.isEmpty()) {
                numberImageSections(context, book, spine);
            }

            if (book.opened && !book.normalCache.isEmpty() && book.normalCache.size() > 3) {
                PairList fallbackResources = new PairList(true);
                List<String> spineNames = spine.getKeys();
                List<String> spinePaths = spine.getValues();
                for (int i = 0; i < book.normalCache.size(); i++) {
                    try {
                        String path = book.normalCache.getKey(i);
                        int found = indexOfName(spinePaths, path);
                        if (found >= 0) {
                            fallbackResources.put(spineNames.get(found), path);
                        }
                    } catch (Exception e) {
                        // Ignore.
                    }
                }
            }

            // TEXT and IMAGE entries get running numbers in reverseCache: the third such entry
            // gets "_$_00" + the page_title string + " 3". Other types add a child page but take
            // no number.
            String pagePrefix = ViewUtils.getString(context, R.string.page_title);
            int pageNumber = 0;
            for (int i = 0; i < spine.size(); i++) {
                String path = spine.getValue(i);
                FileType fileType = FileType.typeOfViewable(path);
                if (fileType == FileType.TEXT || fileType == FileType.IMAGE) {
                    pageNumber++;
                    book.reverseCache.put(path, pageSuffix(0) + pagePrefix + " " + pageNumber);
                }

                // Titles are looked up by exact path, so fragment-keyed TOC entries do not name a
                // page. Example: "Ch&nbsp;1\n" becomes "Ch 1".
                String title = book.normalCache.getValueOf(path).replace("&nbsp;", " ").replace("\n", " ").replace("  ", " ").trim();
                // A first page without a title gets an entry inserted at the front of normalCache,
                // valued with the string for BookController.getThumbHeight(), but only when that
                // value is positive; indexFragments skips entries with that value.
                if (i == 0 && title.isEmpty() && BookController.getThumbHeight() > 0) {
                    book.normalCache.insertPair(0, path, ViewUtils.getString(context, BookController.getThumbHeight()));
                }

                // Each child is set as the root's activeChild in turn, so after the loop the last
                // spine page is active.
                BookItem child = new BookItem(book);
                child.open(context, path, false);
                child.parent = book;
                child.settings = book.settings;
                book.getRoot().activeChild = child;
                child.tag = title;
                child.direction = book.direction;
                child.mode = book.direction;
                // Reflowable spine entries are forced to horizontal mode, whatever the book's
                // direction.
                if (linearResources != null && linearResources.getBoolean(path)) {
                    child.mode = Direction.HORZ;
                }
                book.getChildren().add(child);
            }
            // Children are not cleared here (openEpubFile does that), so success only means the
            // list is non-empty.
            return !book.getChildren().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries, in order, the single-file cover load, the first img tag of the first HTML page, and
     * finally titleCandidate followed by a second cover load. A true result makes parseOpf and
     * openEpubPages stop early with success.
     */
    protected static boolean loadCoverFallback(Context context, BookItem book) {
        try {
            if (loadCoverImage(context, book)) {
                return true;
            }
            if (findCoverImageTag(context, book)) {
                return true;
            }
            // titleCandidate is used only when no title is set; the cover load is retried with it.
            if (!book.getSettings().getCurrentTitle().isEmpty() || book.getSettings().titleCandidate.isEmpty()) {
                return false;
            }
            book.getSettings().applyTitleImage(context, book, book.getSettings().titleCandidate);
            return loadCoverImage(context, book);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gives each image spine entry a running title: with spine [cover.jpg, ch1.xhtml, p2.png],
     * normalCache gets "# 1" for cover.jpg and "# 2" for p2.png.
     */
    private static boolean numberImageSections(Context context, BookItem book, PairList spine) {
        try {
            if (!book.normalCache.isEmpty()) {
                return true;
            }

            int pageNumber = 0;
            for (int i = 0; i < spine.size(); i++) {
                String pageFile = spine.getValue(i);
                if (ViewUtils.hasExtension(pageFile, AppPaths.getImageExtensions())) {
                    pageNumber++;
                    book.normalCache.put(pageFile, "# " + pageNumber);
                }
            }
            return !book.normalCache.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    // =========================================================================
    // Stylesheet and font handling
    // =========================================================================

    protected static void loadStylesheets(Context context, BookItem book, TextBuilder sourceText, String cssPath) {
        // Loads stylesheets into the layout cache and records their list in the file at cssPath. A
        // saved list is tried first; otherwise the list comes from the page's link tags, or in
        // invertColors mode from every .css entry in the archive. When no stylesheet gave a font
        // and no font file is set, a font is picked from the archive.
        if (book == null) {
            return;
        }

        try {
            book.getSettings().getLayoutCache().reset();
            if (book.getSettings().singleFile) {
                return;
            }

            // The layout cache is enabled or disabled according to the app-wide cache setting
            // before any stylesheet is loaded.
            book.getSettings().setEnabled(MyApp.instance.isCacheEnabled());
            if (loadCssFile(context, book, cssPath)) {
                return;
            }

            List<String> cssFiles = new ArrayList<>();
            if (!book.getSettings().invertColors) {
                TextBuilder token = new TextBuilder();
                KeyValueStore attrs = new KeyValueStore();
                // Each link search is bounded by scanRadius, at most 4096 characters, and each tag
                // end by 2048. A missing link or tag end stops the scan.
                int scanRadius = sourceText.size() > 4096 ? 4096 : sourceText.size();
                int pos = 0;
                while (pos < sourceText.size()) {
                    int idx = sourceText.indexOfText(pos, scanRadius, "<link", true);
                    if (idx < 0) {
                        break;
                    }
                    pos = TagMatcher.findTagEnd(sourceText, idx, 2048);
                    if (pos < 0) {
                        break;
                    }
                    token.setCharsRange(sourceText.chars, idx, pos - idx);
                    HtmlRenderer.parseAttributes(token, attrs, false);
                    String href = attrs.getString("href");
                    if (href.isEmpty()) {
                        href = attrs.getString("xlink:href");
                    }
                    // Only ViewUtils.fileName of the trimmed href (or xlink:href) is kept, once
                    // per name.
                    href = ViewUtils.fileName(href.trim());
                    if (!cssFiles.contains(href)) {
                        cssFiles.add(href);
                    }
                }
            } else {
                for (String entry : (List<String>) book.getRenderer().getItems()) {
                    if (ViewUtils.hasExtension(entry, ".css") && !cssFiles.contains(entry)) {
                        cssFiles.add(entry);
                    }
                }
            }

            // The placeholder keeps the list written to cssPath non-empty, so loadCssFile does not
            // treat the saved list as missing.
            if (cssFiles.isEmpty()) {
                cssFiles.add("__temp__");
            }

            if (loadCssList(context, book, cssFiles)) {
                SafFileUtils.writeLines(cssPath, cssFiles);
                return;
            }

            // The list is saved whether or not any stylesheet supplied a font.
            SafFileUtils.writeLines(cssPath, cssFiles);
            if (!book.getSettings().ready && book.getSettings().getFontFile().isEmpty()) {
                loadFallbackFont(context, book);
            }
        } catch (Exception e) {
            // Ignore.
        }
    }

    /**
     * Reads the stylesheet list saved at cssPath (UTF-8 lines, filtered) and loads it. Returns
     * false for single-file books or a missing or empty list, and otherwise whatever loadCssList
     * returns.
     */
    protected static boolean loadCssFile(Context context, BookItem book, String cssPath) {
        if (book == null) {
            return false;
        }
        try {
            book.getSettings().getLayoutCache().reset();
            if (book.getSettings().singleFile) {
                return false;
            }

            List<String> cssLines = SafFileUtils.readLinesFiltered(context, cssPath, TextEncoding.ttUTF8, true);
            if (cssLines == null) {
                return false;
            }
            if (cssLines.isEmpty()) {
                return false;
            }

            SafFileUtils.touchFile(context, cssPath);
            return loadCssList(context, book, cssLines);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads each listed stylesheet from the archive into the layout cache and returns true at the
     * first one that yields a font path. That font is resolved against the active page's directory
     * and the stylesheet's directory, then extracted to a cached copy and set. An empty list
     * returns true; a list with no font returns false.
     */
    protected static boolean loadCssList(Context context, BookItem book, List<String> cssFiles) {
        if (book == null) {
            return false;
        }
        if (cssFiles == null) {
            return false;
        }
        try {
            book.getSettings().getLayoutCache().reset();
            if (book.getSettings().singleFile) {
                return false;
            }
            if (cssFiles.isEmpty()) {
                return true;
            }

            ByteBuffer cssData = new ByteBuffer();
            TextBuilder sourceText = new TextBuilder();
            for (String cssPath : cssFiles) {
                if (book.getRenderer().extractEntryTo(cssData, cssPath)) {
                    String baseDir = ViewUtils.dirPath(cssPath);
                    String cssName = ViewUtils.fileName(cssPath).toLowerCase();
                    sourceText.setBytes(cssData.bytes, cssData.size());
                    book.getSettings().getLayoutCache().load(context, book.getSettings(), cssName, sourceText);
                    if (!book.getSettings().getLayoutCache().fontPath.isEmpty()) {
                        String resolvedFont = HtmlRenderer.resolveUrl(
                                ViewUtils.dirPath(book.getActiveChild().getName()),
                                baseDir,
                                book.getSettings().getLayoutCache().fontPath);
                        book.getSettings().getLayoutCache().fontPath = resolvedFont;
                        book.getSettings().setFont(context, resolvedFont);
                        book.getSettings().ready = true;
                        String fontName = book.getSettings().getLayoutCache().fontPath;
                        if (!fontName.isEmpty()) {
                            book.getSettings().fontName = fontName;
                            BookItem epubNode = book.getSettings().findEpubNode();
                            // The cache key is the EPUB node's cache path, then "_$_/_$_", then
                            // the font path; "/c/b" with "OEBPS/f.ttf" gives
                            // "/c/b_$_/_$_OEBPS/f.ttf" before mapping. installFont builds the same
                            // key.
                            String fontCacheKey = epubNode.getCachePathOf(context) + "_$_/_$_" + fontName;
                            String fontCachePath = CachePaths.getCachePathFor(context, fontCacheKey);
                            fontCachePath = CachePaths.getCachedPath(context, fontCachePath);
                            // A cached font that passes the isRecentWithin check is used directly;
                            // otherwise the font is extracted from the archive first.
                            if (SafFileUtils.isRecentWithin(context, fontCachePath, 0L)) {
                                book.getSettings().setFont(context, fontCachePath);
                            } else if (book.getRenderer().extractFile(context, fontCachePath, fontName)) {
                                book.getSettings().setFont(context, fontCachePath);
                            }
                            book.getSettings().ready = true;
                            SafFileUtils.touchFile(context, fontCachePath);
                        }
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Ignore.
        }
        return false;
    }

    /**
     * Clears the current font, then gathers .ttf and .otf entries of at least 1024 bytes. It
     * prefers the one whose file name matches the layout cache's font path, then pickFallbackFont
     * without bold faces, then with them, then the first entry, and installs the choice.
     */
    protected static void loadFallbackFont(Context context, BookItem book) {
        try {
            book.getSettings().ready = false;
            book.getSettings().setFont(context, "");
            if (book.getSettings().singleFile) {
                return;
            }

            List<String> entries = book.getRenderer().getItems();
            List<FontFile> fontFiles = new ArrayList<>();
            if (entries != null) {
                for (int i = 0; i < entries.size(); i++) {
                    String entryPath = entries.get(i);
                    // Extension lists are semicolon-separated, as in the other hasExtension calls.
                    if (ViewUtils.hasExtension(entryPath, ".ttf;.otf")) {
                        long size = book.getRenderer().getFileSize(entryPath);
                        if (size >= 1024) {
                            FontFile fontFile = new FontFile();
                            fontFile.path = entryPath;
                            fontFile.lowerName = ViewUtils.fileNameOnly(entryPath).toLowerCase();
                            fontFile.size = size;
                            fontFiles.add(fontFile);
                        }
                    }
                }

                String selectedFont = "";
                String bookFontName = book.getSettings().getLayoutCache().fontPath;
                if (!bookFontName.isEmpty()) {
                    bookFontName = ViewUtils.fileName(bookFontName);
                    for (FontFile fontFile : fontFiles) {
                        if (ViewUtils.fileName(fontFile.path).equalsIgnoreCase(bookFontName)) {
                            selectedFont = fontFile.path;
                            break;
                        }
                    }
                }

                if (selectedFont.isEmpty()) {
                    selectedFont = pickFallbackFont(context, fontFiles, true);
                    if (selectedFont.isEmpty()) {
                        selectedFont = pickFallbackFont(context, fontFiles, false);
                    }
                }

                if (selectedFont.isEmpty() && !fontFiles.isEmpty()) {
                    try {
                        selectedFont = fontFiles.get(0).path;
                    } catch (Exception e) {
                        // Ignore.
                    }
                }

                if (!selectedFont.isEmpty()) {
                    installFont(context, book, selectedFont);
                }
            }
        } catch (Exception e) {
            // Ignore.
        }
    }

    /**
     * Cache path for an extracted image, always with the bitmap-config suffix added.
     */
    public static String cachePathFor(Context context, BookItem book, String imagePath, String prefix) {
        return cachePathForBook(context, book, imagePath, prefix, true);
    }

    /**
     * Uses the book's cache path as the base; any failure yields "".
     */
    public static String cachePathForBook(Context context, BookItem book, String imagePath, String prefix, boolean includeScalePrefix) {
        try {
            return buildCachePath(context, book.getCachePathOf(context), imagePath, prefix, includeScalePrefix);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Joins prefix and case-normalised image path, maps the result through CachePaths, and
     * optionally appends "_" + the lower-cased default bitmap config name + the path's extension
     * (".jpg" when it has none). Example: with a config named ARGB_8888, a mapped path P ending in
     * .png becomes P_argb_8888.png.
     */
    public static String buildCachePath(Context context, String bookCachePath, String imagePath, String prefix, boolean includeScalePrefix) {
        try {
            String relativePath = ViewUtils.joinPath(prefix, normalizeCase(imagePath));
            relativePath = CachePaths.getCachePathFor(context, relativePath);
            if (includeScalePrefix) {
                String cacheExtension = ViewUtils.extensionOf(relativePath);
                if (cacheExtension.isEmpty()) {
                    cacheExtension = ".jpg";
                }
                relativePath = relativePath + "_" + BitmapConfigHelper.defaultConfig().name().toLowerCase() + cacheExtension;
            }
            return CachePaths.buildCachePath(context, relativePath, false);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each pass keeps the first match, skipping names containing "bold" when skipBold is set. The
     * cascade below then sets the order of preference: a kopub match whose path contains "batang",
     * then batang, kopub, dotum, serif, sans, and finally the largest file. Example: "x-sans.ttf"
     * and "y-batang.ttf" yields y-batang.ttf.
     */
    protected static String pickFallbackFont(Context context, List<FontFile> fontFiles, boolean skipBold) {
        try {
            String selectedFont = "";
            String largestFont = "";
            String sansFont = "";
            String serifFont = "";
            String kopubFont = "";
            String batangFont = "";
            String dotumFont = "";
            long largestFontSize = 0;

            // Largest file by byte size among the fonts not skipped; used only when no name
            // matched.
            for (FontFile fontFile : fontFiles) {
                if (skipBold && fontFile.lowerName.contains("bold")) {
                    continue;
                }
                long size = fontFile.size;
                if (size > largestFontSize) {
                    largestFont = fontFile.path;
                    largestFontSize = size;
                }
            }

            for (FontFile fontFile : fontFiles) {
                if (skipBold && fontFile.lowerName.contains("bold")) {
                    continue;
                }
                if (serifFont.isEmpty() && fontFile.lowerName.contains("serif")) {
                    serifFont = fontFile.path;
                }
            }

            for (FontFile fontFile : fontFiles) {
                if (skipBold && fontFile.lowerName.contains("bold")) {
                    continue;
                }
                if (sansFont.isEmpty() && fontFile.lowerName.contains("sans")) {
                    sansFont = fontFile.path;
                }
            }

            for (FontFile fontFile : fontFiles) {
                if (skipBold && fontFile.lowerName.contains("bold")) {
                    continue;
                }
                if (kopubFont.isEmpty() && fontFile.lowerName.contains("kopub")) {
                    kopubFont = fontFile.path;
                }
            }

            for (FontFile fontFile : fontFiles) {
                if (skipBold && fontFile.lowerName.contains("bold")) {
                    continue;
                }
                if (batangFont.isEmpty() && fontFile.lowerName.contains("batang")) {
                    batangFont = fontFile.path;
                }
            }

            for (FontFile fontFile : fontFiles) {
                if (skipBold && fontFile.lowerName.contains("bold")) {
                    continue;
                }
                if (dotumFont.isEmpty() && fontFile.lowerName.contains("dotum")) {
                    dotumFont = fontFile.path;
                }
            }

            if (kopubFont.contains("batang")) {
                batangFont = kopubFont;
            }
            if (!batangFont.isEmpty()) {
                kopubFont = batangFont;
            }
            if (!kopubFont.isEmpty()) {
                dotumFont = kopubFont;
            }
            if (!dotumFont.isEmpty()) {
                serifFont = dotumFont;
            }
            if (!serifFont.isEmpty()) {
                sansFont = serifFont;
            }

            selectedFont = sansFont;
            if (selectedFont.isEmpty()) {
                selectedFont = largestFont;
            }
            return selectedFont;
        } catch (Exception e) {
            return "";
        }
    }

    // =========================================================================
    // EPUB open
    // =========================================================================

    public static boolean openEpubFile(Context context, BookItem book, String epubPath) {
        // Resets all cover, title, manifest, stylesheet and anchor state, closes the archive and
        // drops child pages, then parses the OPF. That makes each call a fresh open. Success means
        // the OPF parse succeeded.
        if (book == null) {
            return false;
        }
        try {
            book.getSettings().title = "";
            book.getSettings().titleCandidate = "";
            book.getSettings().getStore().clearItems();
            book.normalCache.clear();
            book.getSettings().coverId = "";
            book.getSettings().coverImagePath = "";
            book.items.clear();
            book.getSettings().pathList.clear();
            book.getSettings().getLayoutCache().reset();
            book.getSettings().getStore().resetAnchors();
            book.getRenderer().setNameFallback(true);
            book.getRenderer().release();
            book.getChildren().clear();

            BookEntry entry = BookEntry.parse(epubPath);
            if (entry == null) {
                return false;
            }
            // Only the first segment of the parsed entry is used as the archive path.
            epubPath = entry.getSegment(0);

            // MOBI and AZW names are swapped for their converted file, which must still end in
            // .epub to be opened.
            if (ViewUtils.hasExtension(epubPath, ";.mobi;;.mobi;.azw;.azw3;.azw4;")) {
                epubPath = BookItem.resolveConvertedFile(context, book, epubPath);
                book.getRenderer().label = epubPath;
            }
            if (!ViewUtils.hasExtension(epubPath, ".epub")) {
                return false;
            }

            if (!book.getRenderer().openFile(context, epubPath)) {
                // A failed open sets the shared status text and resets the archive reader.
                BookController.statusText = "invalid file";
                book.getRenderer().reset();
                return false;
            }

            ByteBuffer raw = new ByteBuffer();
            if (!book.getRenderer().extractEntryTo(raw, "META-INF/container.xml")) {
                return false;
            }

            TextBuilder container = new TextBuilder(raw.bytes, raw.size());
            TextBuilder rootInfo = new TextBuilder();
            if (container.extractBetweenText(rootInfo, 0, "<rootfile ", ">", true) < 0) {
                return false;
            }

            KeyValueStore bag = new KeyValueStore();
            HtmlRenderer.parseAttributes(rootInfo, bag, false);
            // The rootfile's full-path names the OPF inside the archive, and its directory becomes
            // baseDir, the base for every manifest href. Example: "OEBPS/content.opf" gives the
            // directory of content.opf.
            String opfPath = bag.getString("full-path");
            opfPath = ViewUtils.decodeUrl(opfPath);
            if (opfPath.isEmpty()) {
                return false;
            }

            String basePath = ViewUtils.dirPath(opfPath);
            book.getSettings().baseDir = ViewUtils.trimPath(basePath);
            book.getSettings().coverPath = book.getSettings().baseDir;
            if (!book.getRenderer().extractEntryTo(raw, opfPath)) {
                return false;
            }

            // The container buffer is reused for the OPF text, with backslashes turned into
            // slashes before parsing.
            container.setBytes(raw.bytes, raw.size());
            container.replaceAllText(0, "\\", "/", false, false);
            boolean opened = container.indexOfText(0, 200, "<opf:", true) >= 0
                    ? parseOpfPrefixed(context, book, container)
                    : parseOpf(context, book, container);
            if (!opened) {
                return false;
            }
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Does only the container.xml lookup of openEpubFile: it sets baseDir and coverPath and
     * returns the OPF path, or "" on failure. The file is opened only when the reader is not
     * encrypted; an encrypted reader is used as it stands.
     */
    public static String findOpfPath(Context context, BookItem book, String epubPath) {
        if (book == null) {
            return "";
        }
        try {
            ByteBuffer raw = new ByteBuffer();
            if (!book.getRenderer().isEncrypted() && !book.getRenderer().openFile(context, epubPath)) {
                return "";
            }
            if (!book.getRenderer().extractEntryTo(raw, "META-INF/container.xml")) {
                return "";
            }

            TextBuilder container = new TextBuilder(raw.bytes, raw.size());
            TextBuilder rootInfo = new TextBuilder();
            if (container.extractBetweenText(rootInfo, 0, "<rootfile ", ">", true) < 0) {
                return "";
            }

            KeyValueStore bag = new KeyValueStore();
            HtmlRenderer.parseAttributes(rootInfo, bag, false);
            String opfPath = bag.getString("full-path");
            opfPath = ViewUtils.decodeUrl(opfPath);
            if (opfPath.isEmpty()) {
                return "";
            }

            String basePath = ViewUtils.dirPath(opfPath);
            book.getSettings().baseDir = ViewUtils.trimPath(basePath);
            book.getSettings().coverPath = book.getSettings().baseDir;
            book.getSettings().coverPath = book.getSettings().coverPath;
            return opfPath;
        } catch (Exception e) {
            return "";
        }
    }

    // =========================================================================
    // Image rendering and helpers
    // =========================================================================

    public static String getImageListPathForBook(Context context, BookController controller) {
        // Finds the controller's EPUB node and returns its image list path, or "" when there is
        // none.
        if (controller == null) {
            return "";
        }
        try {
            BookItem epubNode = controller.findEpubNode();
            if (epubNode == null) {
                return "";
            }
            return getImageListPath(context, epubNode);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The list file sits in the directory of the active child's display path, or of the book's own
     * when there is no active child.
     */
    public static String getImageListPath(Context context, BookItem book) {
        try {
            return ViewUtils.joinPath(
                    ViewUtils.dirPath(BookItem.getDisplayPath(context, book.getActiveChild() != null ? book.getActiveChild() : book)),
                    "epub_image.cache_info_img_list.txt");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Tag paths keep only their stem plus ".jpg"; other paths are resolved against the OPF
     * directory. Either way the result is the image's cache path.
     */
    public static String resolveImagePath(Context context, BookItem book, String currentPath, String prefix) {
        try {
            if (!HtmlRenderer.isTag(currentPath)) {
                currentPath = resolveRelativePath(context, book, currentPath);
            } else {
                currentPath = ViewUtils.fileStem(currentPath);
                currentPath = currentPath + ".jpg";
            }
            return cachePathFor(context, book, currentPath, prefix);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Level prefix for TOC titles and page labels, capped at 99.
     */
    public static String pageSuffix(int groupIndex) {
        return formatSuffix(groupIndex, 99);
    }

    /**
     * Clamps index into 0..maxIndex and formats two digits: -1 gives "_$_00", 3 gives "_$_03", 150
     * with max 99 gives "_$_99". A maxIndex of 0 or less disables the upper clamp.
     */
    public static String formatSuffix(int index, int maxIndex) {
        if (maxIndex > 0 && index > maxIndex) {
            index = maxIndex;
        }
        if (index < 0) {
            index = 0;
        }
        return "_$_" + String.format(Locale.getDefault(), "%02d", index);
    }

    /**
     * Resolves a path against the OPF directory and URL-decodes it. Null nodes and tag paths come
     * back unchanged; on failure the path is returned as far as it was processed.
     */
    public static String resolveRelativePath(Context context, BookItem node, String path) {
        if (node == null) {
            return path;
        }
        if (HtmlRenderer.isTag(path)) {
            return path;
        }
        try {
            path = normalizeCase(path);
            path = HtmlRenderer.resolveUrl(node.getSettings().baseDir, "", path);
            return ViewUtils.decodeUrl(path);
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * First index whose name matches via sameName with its third argument true, or -1.
     */
    public static int indexOfName(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (ViewUtils.sameName(name, names.get(i), true)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cuts the fragment off a path unless the file name itself starts with '#': "c1.xhtml#s2"
     * becomes "c1.xhtml", while a bare "#s2" stays as it is.
     */
    public static void stripFragment(TextBuilder path) {
        String fileName = ViewUtils.trimPath(path.asString());
        if (!ViewUtils.fileName(fileName).startsWith("#")) {
            int fragPos = path.indexOfString(0, "#", false);
            if (fragPos >= 0) {
                path.truncate(fragPos);
            }
        }
    }

    /**
     * Used only in invertColors mode. Each TOC entry without a fragment (other than the
     * thumb-height entry buildPages inserts) gets a numbered anchor under "@@~" + path, and its
     * key becomes path#number. These names match the section ids openEpubPages writes into the
     * merged source. Example: "c1.xhtml" with counter 12 becomes "c1.xhtml#12".
     */
    public static void indexFragments(Context context, BookItem book) {
        if (context == null) {
            return;
        }
        if (book == null) {
            return;
        }

        try {
            if (!book.getSettings().invertColors) {
                return;
            }

            BookItem bookNode = BookItem.findOfType(book, FileType.EPUB);
            if (bookNode == null) {
                return;
            }

            PairList cache = bookNode.getNormalCache(context);
            String thumbKeyPrefix = ViewUtils.getString(context, BookController.getThumbHeight());
            String key = "";
            String value = "";

            for (int i = 0; i < cache.size(); i++) {
                key = cache.getKey(i);
                value = cache.getValue(i);
                if (key.indexOf(35) < 0 && !value.equals(thumbKeyPrefix)) {
                    key = "@@~" + key;
                    String numericKey = book.getSettings().getStore().getAnchors().getString(key);
                    // A path that already has an anchor is left unchanged.
                    if (!numericKey.isEmpty()) {
                        continue;
                    }

                    numericKey = String.valueOf(book.getSettings().getStore().nextCounter());
                    book.getSettings().getStore().getAnchors().putString(key, numericKey);
                    cache.setKeyAt(i, cache.getKey(i) + "#" + numericKey);
                }
            }
        } catch (Exception e) {
            // Ignore.
        }
    }

    /**
     * Lower-cases names that FileType.isDocName accepts; tags and all other paths pass through
     * unchanged.
     */
    public static String normalizeCase(String path) {
        if (HtmlRenderer.isTag(path)) {
            return path;
        }
        if (FileType.isDocName(path)) {
            return path.toLowerCase();
        }
        return path;
    }

    /**
     * Runs after rendering. It extracts each image with an allowed extension whose cached copy
     * fails the isRecentWithin check. The render revision read at the start lets the loop stop as
     * soon as the settings report it stale.
     */
    private static void cacheImagesAsync(BookItem book, List<String> mediaPaths, String allowedExtensions,
                                         Context context, BookItem contentNode, String cachePrefix) {
        try {
            long renderRevision = book.getSettings().getRenderRevision();
            for (String mediaPath : mediaPaths) {
                if (ViewUtils.hasExtension(mediaPath, allowedExtensions) && !HtmlRenderer.isTag(mediaPath)) {
                    mediaPath = normalizeCase(mediaPath);
                    String cachePath = cachePathFor(context, contentNode, mediaPath, cachePrefix);
                    if (book.getSettings().isStale(renderRevision)) {
                        break;
                    }
                    if (!SafFileUtils.isRecentWithin(context, cachePath, 0L)) {
                        contentNode.getRenderer().extractFile(context, cachePath, mediaPath);
                    }
                }
            }
        } catch (Exception e) {
            // Ignore.
        }
    }

    // =========================================================================
    // Book rendering
    // =========================================================================

    public static KeyValueStore loadCacheMap(Context context, BookController controller) {
        // Returns the stem-to-entry map saved in the image list file. When that file yields
        // nothing, the map is rebuilt from every archive entry and saved. Returns null for no
        // controller, no list path or an error.
        if (controller == null) {
            return null;
        }
        try {
            String cacheFilePath = getImageListPathForBook(context, controller);
            if (cacheFilePath.isEmpty()) {
                return null;
            }

            KeyValueStore imageCache = new KeyValueStore();
            imageCache.loadFromFile(context, cacheFilePath);
            if (imageCache.isEmpty()) {
                try {
                    if (controller.findEpubNode() != null) {
                        ArchiveReader epubArchive = controller.findEpubNode().getRender();
                        if (epubArchive != null) {
                            // An encrypted archive is used as it stands; otherwise openDefault
                            // opens it before its entries are listed.
                            if (!epubArchive.isEncrypted()) {
                                epubArchive.openDefault(context);
                            }
                            for (String entry : (List<String>) epubArchive.getItems()) {
                                entry = normalizeCase(entry);
                                imageCache.putString(ViewUtils.fileStem(entry), entry);
                            }
                            imageCache.saveToFile(context, cacheFilePath);
                        }
                    }
                } catch (Exception e) {
                    // Ignore.
                }
            }

            SafFileUtils.touchFile(context, cacheFilePath);
            return imageCache;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes sure an EPUB node is opened and parsed. The renderer label holds the cache path the
     * archive was opened for, and any mismatch resets settings, reader and children. A node that
     * already has more than one child page is kept; otherwise the book is reopened through
     * openEpubFile and the label set afterwards.
     */
    public static boolean prepareEpub(Context context, BookItem epubNode) {
        if (epubNode == null) {
            return false;
        }
        try {
            FileType fileType = FileType.typeOfName(epubNode.getName());
            // Non-EPUB names clear the settings and report failure.
            if (fileType != FileType.EPUB) {
                epubNode.getSettings().reset();
                return false;
            }

            try {
                if (epubNode.getRenderer().label == null || epubNode.getRenderer().label.isEmpty() ||
                        !epubNode.getRenderer().label.equalsIgnoreCase(epubNode.getCachePathOf(context))) {
                    epubNode.getSettings().reset();
                    epubNode.getRenderer().reset();
                    epubNode.getChildren().clear();
                }
            } catch (Exception ignore) {
                // Ignore.
            }

            if (epubNode.getChildren().size() > 1) {
                return true;
            }

            try {
                epubNode.getSettings().reset();
                if (!openEpubFile(context, epubNode, BookItem.getDisplayPath(context, epubNode))) {
                    epubNode.getSettings().reset();
                    epubNode.getRenderer().reset();
                    epubNode.getChildren().clear();
                    return false;
                }
            } catch (Exception ignore) {
                // Ignore.
            }

            epubNode.getRenderer().label = epubNode.getCachePathOf(context);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean openEpubPages(Context context, BookItem bookNode, String cachePathPrefix,
                                        String epubPath, String htmlFile) {
        if (bookNode == null) {
            return false;
        }

        // Resets readiness, display name and every layout cache font field before the page's text
        // is rebuilt.
        clearState(context, bookNode);
        bookNode.getSettings().getLayoutCache().reset();
        bookNode.getSettings().getLayoutCache().fontPath = "";
        bookNode.getSettings().getLayoutCache().fontName = "";
        bookNode.getSettings().getLayoutCache().fontLoaded = false;

        CacheInfo cacheInfo;
        BookItem opfOwner;
        String imgPrefix;
        ByteBuffer fileData;
        TextBuilder entityResult;
        TextBuilder entityData;
        boolean epubCacheValid;
        boolean forceEntityRebuild;
        boolean useRawSource;
        boolean forceImageScan;
        boolean hasExistingTitle;
        List<BookItem> nodes;
        try {
            // The app-wide invert setting turns on the merged-source mode, but single-file books
            // always turn it off.
            if (MyApp.instance.isInvertColors()) {
                bookNode.getSettings().invertColors = true;
            }
            if (bookNode.getSettings().singleFile) {
                bookNode.getSettings().invertColors = false;
            }

            LogLevel logLevel = BaseHandler.logLevel;
            // Logging at ALL, or DEBUG while in debug mode, makes every cache count as stale.
            boolean ignoreCache = logLevel == LogLevel.ALL || (logLevel == LogLevel.DEBUG && ViewUtils.isDebugMode(context));
            cacheInfo = CacheInfo.create(context, bookNode, cachePathPrefix);

            opfOwner = bookNode.getSettings().findEpubAncestor(bookNode);
            if (opfOwner == null) {
                return false;
            }

            cacheInfo.imageListPath = getImageListPath(context, bookNode);

            FileType fileType = FileType.typeOfName(opfOwner.getName());
            if (fileType != FileType.EPUB) {
                return false;
            }

            SafFileUtils.touchFile(context, cacheInfo.bookKey);
            SafFileUtils.touchFile(context, cacheInfo.imgCachePath);
            SafFileUtils.touchFile(context, cacheInfo.imageListPath);
            SafFileUtils.touchFile(context, cacheInfo.commentCachePath);
            SafFileUtils.touchFile(context, cacheInfo.rubyCachePath);
            SafFileUtils.touchFile(context, cacheInfo.sectionCachePath);
            SafFileUtils.touchFile(context, cacheInfo.fontCachePath);
            SafFileUtils.touchFile(context, cacheInfo.epubSrcPath);

            String convertedEpubPath = epubPath;
            try {
                // A converted MOBI/AZW owner always rebuilds its caches.
                convertedEpubPath = BookItem.resolveConvertedFile(context, opfOwner, epubPath);
                if (convertedEpubPath == null || convertedEpubPath.isEmpty()) {
                    convertedEpubPath = epubPath;
                } else if (ViewUtils.hasExtension(opfOwner.getName(), ";.mobi;.azw;.azw3;.azw4;")) {
                    ignoreCache = true;
                }

                // The owner's archive is reopened and its OPF parsed again only when its renderer
                // label does not match its cache path.
                if (opfOwner.getRenderer().label == null || opfOwner.getRenderer().label.isEmpty() ||
                        !opfOwner.getRenderer().label.equalsIgnoreCase(opfOwner.getCachePathOf(context))) {
                    opfOwner.getRenderer().reset();
                    if (!openBook(context, opfOwner, convertedEpubPath, htmlFile, bookNode)) {
                        return false;
                    }
                    if (!openEpubFile(context, opfOwner, convertedEpubPath)) {
                        return false;
                    }
                }
            } catch (Exception ignore) {
                // Ignore.
            }

            if (bookNode.summary.isEmpty()) {
                findOpfPath(context, bookNode.getSettings().findEpubNode(), "");
            }

            imgPrefix = BookItem.getPathWithSeparator(context, opfOwner, "/", false);
            // A successful cover fallback ends the page open here, before any text is merged or
            // cached.
            if (loadCoverFallback(context, bookNode)) {
                return true;
            }

            fileData = new ByteBuffer();
            entityResult = new TextBuilder();
            entityData = new TextBuilder();
            // 2 * 1024 * 1024 = 2097152 characters per growth step for both text buffers.
            entityData.setChunkSize(2 * 1024 * 1024);
            entityResult.setChunkSize(2 * 1024 * 1024);

            bookNode.getSettings().getStore().resetAll();
            bookNode.getSettings().getStore().inNote = false;

            if (loadCoverFallback(context, bookNode)) {
                return true;
            }

            // The three caches are valid only together: if the result file, the merged source or
            // the image index (with its image list) fails isRecent, all three are treated as
            // stale. Example: only the image list stale, so everything rebuilds.
            boolean entityCacheValid = SafFileUtils.isRecent(context, cacheInfo.bookKey);
            epubCacheValid = SafFileUtils.isRecent(context, cacheInfo.epubSrcPath);
            SafFileUtils.isRecent(context, cacheInfo.fontCachePath);
            boolean imageCacheValid = SafFileUtils.isRecent(context, cacheInfo.imgCachePath);
            if (imageCacheValid && !SafFileUtils.isRecent(context, cacheInfo.imageListPath)) {
                imageCacheValid = false;
            }
            if (ignoreCache) {
                entityCacheValid = false;
                epubCacheValid = false;
                imageCacheValid = false;
            }
            if (!entityCacheValid || !epubCacheValid || !imageCacheValid) {
                entityCacheValid = false;
                epubCacheValid = false;
                imageCacheValid = false;
            }

            bookNode.getSettings().ready = false;
            // fontCachePath also serves as the saved stylesheet list file (loadStylesheets gets it
            // as cssPath below), so a valid cache reloads stylesheets and font without scanning.
            if (entityCacheValid && loadCssFile(context, opfOwner, cacheInfo.fontCachePath)) {
                bookNode.getSettings().ready = true;
                SafFileUtils.touchFile(context, cacheInfo.fontCachePath);
            }
            if (entityCacheValid) {
                SafFileUtils.touchFile(context, cacheInfo.bookKey);
            }
            // An unfinished book never trusts its image cache.
            if (!bookNode.getSettings().isFinished()) {
                imageCacheValid = false;
            }

            // Inverted mode rebuilds the merged source; otherwise the raw html file is used.
            if (bookNode.getSettings().invertColors) {
                forceEntityRebuild = !entityCacheValid;
                useRawSource = false;
            } else {
                useRawSource = !entityCacheValid;
                forceEntityRebuild = false;
            }
            // An image scan is requested only for a finished book whose image cache is stale; the
            // entry loop below can still cancel it.
            forceImageScan = !imageCacheValid;
            if (!bookNode.getSettings().isFinished()) {
                forceImageScan = false;
            }

            // Notes come back from the ruby cache file, and inNote is set only when that loaded
            // anything.
            if (SafFileUtils.isRecentWithin(context, cacheInfo.rubyCachePath, 0L)) {
                SafFileUtils.touchFile(context, cacheInfo.rubyCachePath);
                bookNode.getSettings().getStore().getNotes().clear();
                bookNode.getSettings().getStore().inNote = false;
                bookNode.getSettings().getStore().getNotes().loadFromFile(context, cacheInfo.rubyCachePath);
                if (!bookNode.getSettings().getStore().getNotes().isEmpty()) {
                    bookNode.getSettings().getStore().inNote = true;
                }
            }

            try {
                // Anchors already in memory are written first, so the reload below keeps them;
                // with none in memory, anchors saved by an earlier run are read back.
                if (!bookNode.getSettings().getStore().getAnchors().isEmpty()) {
                    bookNode.getSettings().getStore().getAnchors().saveToFile(context, cacheInfo.sectionCachePath);
                }
            } catch (Exception ignore) {
                // Ignore.
            }

            if (SafFileUtils.isRecentWithin(context, cacheInfo.sectionCachePath, 0L)) {
                SafFileUtils.touchFile(context, cacheInfo.sectionCachePath);
                bookNode.getSettings().getStore().getAnchors().clear();
                bookNode.getSettings().getStore().getAnchors().loadFromFile(context, cacheInfo.sectionCachePath);
            }

            if (SafFileUtils.isRecentWithin(context, cacheInfo.commentCachePath, 0L)) {
                SafFileUtils.touchFile(context, cacheInfo.commentCachePath);
                bookNode.getSettings().getStore().getHeadings().clear();
                bookNode.getSettings().getStore().getHeadings().loadFromFile(context, cacheInfo.commentCachePath);
            }

            // When the cached result cannot be read, invertColors mode rebuilds the merged source
            // and the other mode falls back to the raw HTML file.
            if (entityCacheValid) {
                if (SafFileUtils.readTextInto(context, entityResult, cacheInfo.bookKey)) {
                    SafFileUtils.touchFile(context, cacheInfo.bookKey);
                    forceEntityRebuild = false;
                    useRawSource = false;
                } else {
                    forceEntityRebuild = bookNode.getSettings().invertColors;
                    useRawSource = !forceEntityRebuild;
                }
            }

            if (epubCacheValid) {
                // An unreadable merged source counts as stale, so it is written again further on.
                if (SafFileUtils.readTextInto(context, entityData, cacheInfo.epubSrcPath)) {
                    SafFileUtils.touchFile(context, cacheInfo.epubSrcPath);
                } else {
                    epubCacheValid = false;
                }
            }

            nodes = opfOwner.getChildren();
            // Anchors for TOC entries are assigned before the merge, so both use the same numbers.
            indexFragments(context, opfOwner);
            bookNode.getSettings().getStore().resetInline();

            hasExistingTitle = !bookNode.getSettings().getCurrentTitle().isEmpty();
        } catch (Exception e) {
            return false;
        }

        String imageExtensions;
        try {
            imageExtensions = AppPaths.getImageExtensions();
        } catch (Exception e) {
            return false;
        }

        KeyValueStore2 pageIndex;
        List<String> entries;
        String baseDir;
        try {
            pageIndex = new KeyValueStore2();
            entries = opfOwner.getRenderer().getItems();
            KeyValueStore imageNames = new KeyValueStore();
            String firstEntry = "";
            String coverEntry = "";

            // Every image in the archive gets its cache path, a stored id from resolveAndStore, an
            // index entry and a stem entry for the image list. With no title yet, the first image
            // and the first whose file name contains "cover" are remembered. Any image found
            // cancels forceImageScan.
            for (String mediaPath : entries) {
                if (!ViewUtils.hasExtension(mediaPath, imageExtensions)) {
                    continue;
                }

                mediaPath = normalizeCase(mediaPath);
                String cachePath = cachePathFor(context, opfOwner, mediaPath, imgPrefix);
                String ety = bookNode.getSettings().resolveAndStore(mediaPath, cachePath);
                addIndexEntry(context, pageIndex, mediaPath, ety, mediaPath, cachePath);
                imageNames.putString(ViewUtils.fileStem(mediaPath), mediaPath);

                if (!hasExistingTitle && firstEntry.isEmpty()) {
                    firstEntry = mediaPath;
                }
                if (!hasExistingTitle && coverEntry.isEmpty() && ViewUtils.fileName(mediaPath).toLowerCase().contains("cover")) {
                    coverEntry = mediaPath;
                }

                forceImageScan = false;
            }

            // Overwrites the image list that loadCacheMap reads.
            imageNames.saveToFile(context, cacheInfo.imageListPath);

            // In normal mode with no cached source, the requested HTML file alone is the source
            // text.
            if (!epubCacheValid && !bookNode.getSettings().invertColors && entityData.size() <= 0) {
                if (opfOwner.getRenderer().extractEntryTo(fileData, htmlFile)) {
                    entityData.setBytes(fileData.bytes, fileData.size());
                }
                useRawSource = true;
            }

            // A "cover"-named image wins over the first image; whichever is chosen becomes the
            // title image and is extracted when its cached copy fails the check.
            if (!hasExistingTitle) {
                if (!coverEntry.isEmpty()) {
                    bookNode.getSettings().applyTitleImage(context, bookNode, coverEntry);
                    String coverPath = cachePathFor(context, opfOwner, coverEntry, imgPrefix);
                    if (!SafFileUtils.isRecentWithin(context, coverPath, 0L)) {
                        opfOwner.getRenderer().extractFile(context, coverPath, coverEntry);
                    }
                } else if (!firstEntry.isEmpty()) {
                    bookNode.getSettings().applyTitleImage(context, bookNode, firstEntry);
                    String firstPath = cachePathFor(context, opfOwner, firstEntry, imgPrefix);
                    if (!SafFileUtils.isRecentWithin(context, firstPath, 0L)) {
                        opfOwner.getRenderer().extractFile(context, firstPath, firstEntry);
                    }
                }
            }

            // A readable saved index cancels the rebuild; a failed read leaves the decision to
            // forceImageScan.
            boolean rebuildImageIndex = readPageIndex(context, opfOwner, cacheInfo.imgCachePath) != null ? false : forceImageScan;

            baseDir = ViewUtils.dirPath(bookNode.getCachePathOf(context));
            baseDir = ViewUtils.trimPath(baseDir);
            if (forceEntityRebuild || rebuildImageIndex) {
                entityData.chunkSize = 1024000;
                if (forceEntityRebuild) {
                    entityData.reset();
                    // Capacity for a rebuild is 2 * 2048000 = 4096000 characters; otherwise the
                    // step is 1024000.
                    entityData.ensureCapacity(entityData.chunkSize = (int) (2 * 2048000L));
                    entityData.reset();
                }

                if (forceEntityRebuild) {
                    String firstHtmlPath = "";
                    int imageTagCount = 0;
                    // Merges every spine child in order. baseDir becomes the directory of the
                    // first child for the whole merge. Images become <IMG SRC='path'> tags. Text
                    // pages without '#' in their name get a section marker with id "@@~" + path
                    // (after three newlines when something came before), then their UTF-8 content
                    // and three newlines.
                    for (int i = 0; i < nodes.size(); i++) {
                        BookItem contentNode = nodes.get(i);
                        if (firstHtmlPath.isEmpty()) {
                            firstHtmlPath = contentNode.getName();
                        }

                        String parentPath = ViewUtils.trimPath(ViewUtils.dirPath(firstHtmlPath));
                        if (!parentPath.isEmpty()) {
                            baseDir = parentPath;
                        }

                        FileType fileType = FileType.typeOfViewable(contentNode.getName());
                        if (fileType == FileType.IMAGE) {
                            String binPath = contentNode.getName();
                            if (binPath != null && !binPath.isEmpty()) {
                                entityData.appendString("<IMG SRC='" + binPath + "'>");
                                imageTagCount++;
                            }
                        }

                        if (fileType == FileType.TEXT) {
                            fileData.clear();
                            if (opfOwner.getRenderer().extractEntryTo(fileData, contentNode.getName())) {
                                String entryPath = contentNode.getName();
                                if (entryPath.indexOf(35) < 0) {
                                    if (imageTagCount > 0) {
                                        entityData.appendChar('\n').appendChar('\n').appendChar('\n');
                                    }
                                    String pageVal = "@@~" + entryPath;
                                    entityData.appendString("<section id=\"" + pageVal + "\"></section><BR>\n");
                                    imageTagCount++;
                                }

                                if (fileData.size() > 0) {
                                    entityData.appendString(fileData.toUtf8String());
                                    entityData.appendChar('\n').appendChar('\n').appendChar('\n');
                                }
                            }
                        }
                    }
                }
            }

            // The merged or raw source is saved whenever the cached copy was not valid.
            if (!epubCacheValid) {
                SafFileUtils.writeTextWriter(context, cacheInfo.epubSrcPath, entityData.toString());
            }

            // A source that was needed but came out empty fails the open.
            if ((useRawSource || forceEntityRebuild) && entityData.size() <= 0) {
                return false;
            }
            if (forceEntityRebuild) {
                entityResult.reset();
            }
            // A cached result under 4096 characters is discarded and rebuilt; a longer one ends
            // the call here.
            if (entityResult.size() < 4096) {
                entityResult.reset();
            }
            if (entityResult.size() > 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        try {
            bookNode.getSettings().getStore().getHeadings().clear();
            bookNode.getSettings().getStore().getNotes().clear();
            bookNode.getSettings().getStore().inNote = false;
            loadStylesheets(context, opfOwner, entityData, cacheInfo.fontCachePath);
            // Background image caching runs only for a finished, non-single-file book with stored
            // items, on a copy of the entry list.
            if (!bookNode.getSettings().singleFile && !bookNode.getSettings().getStore().getItems().isEmpty() && bookNode.getSettings().isFinished()) {
                try {
                    List<String> mediaCopy = new ArrayList<>(entries);
                    bookNode.getSettings().postRender(() -> cacheImagesAsync(bookNode, mediaCopy, imageExtensions,
                            context, opfOwner, imgPrefix));
                } catch (Exception ignore) {
                    // Ignore.
                }
            }

            bookNode.getSettings().getStore().getHeadings().clear();
            bookNode.getSettings().getStore().getNotes().clear();
            bookNode.getSettings().getStore().inNote = false;
            String posDesc = BookController.getThumbWidth() > 0 ? ViewUtils.getString(context, BookController.getThumbWidth()) : "(Hide image)";
            HtmlRenderer.TextTracker textTracker = new HtmlRenderer.TextTracker();
            // Readiness is saved and restored around text processing, so processing cannot change
            // it.
            boolean prevReady = bookNode.getSettings().ready;
            if (!FileType.isImageType(FileType.typeOfName(bookNode.getName()))) {
                HtmlTextUtils.processTextFull(context, bookNode.getSettings(), textTracker, true, false, entityResult, entityData,
                        baseDir, baseDir, posDesc);
            }
            bookNode.getSettings().ready = prevReady;
            if (!FileOps.getProgressDialog().isReady()) {
                FileOps.getProgressDialog().setEnabled(bookNode.getSettings().ready && MyApp.instance.isCacheEnabled());
            }

            entityResult.normalize();
            // When the tracker reports visible content, the result is cut down to its IMG control
            // codes. Each code takes 40 characters; IMG codes are copied with a newline after
            // each, other codes and plain text are dropped. Example: "ab" + code + "cd" leaves the
            // 40-character code plus "\n".
            if (textTracker.isVisible()) {
                textTracker.getOpenCount();
                entityData.assignFrom(entityResult);
                entityResult.reset();
                int pos = 0;
                while (pos < entityData.size()) {
                    ControlCodes code = ControlCodes.codeAt(entityData, pos);
                    if (code != ControlCodes.NONE) {
                        if (code == ControlCodes.IMG) {
                            entityResult.appendRange(entityData.chars, pos, 40);
                            entityResult.appendChar('\n');
                        }
                        pos += 40;
                        continue;
                    }
                    pos++;
                }
            }

            if (textTracker.getOpenCount() > 0) {
                bookNode.getSettings().getStore().setInPhrase(true);
            }

            // In-phrase mode registers every tag page path in the page index, the same way the
            // images were.
            if (bookNode.getSettings().getStore().isInPhrase()) {
                List<String> pageTargets = new ArrayList<>();
                for (int i = 0; i < bookNode.getSettings().getPageCount(); i++) {
                    String pagePath = bookNode.getSettings().getPathAt(i);
                    if (HtmlRenderer.isTag(pagePath)) {
                        pageTargets.add(pagePath);
                    }
                }
                for (String pagePath : pageTargets) {
                    String cachePath = cachePathFor(context, opfOwner, pagePath, imgPrefix);
                    String ety = bookNode.getSettings().resolveAndStore(pagePath, cachePath);
                    addIndexEntry(context, pageIndex, pagePath, ety, pagePath, cachePath);
                }
            }

            bookNode.getSettings().getStore().getNotes().saveToFile(context, cacheInfo.rubyCachePath);
            bookNode.getSettings().getStore().getHeadings().saveToFile(context, cacheInfo.commentCachePath);

            // An empty result still writes a single newline, so the result file always exists
            // after a render.
            if (entityResult.getLength() <= 0) {
                entityResult.appendChar('\n');
            }
            if (entityResult.getLength() > 0) {
                SafFileUtils.writeTextWriter(context, cacheInfo.bookKey, entityResult.toString());
            }

            try {
                // Each stored id is indexed with its page name (case-normalised) as both group key
                // and logical path, and its stored value as the cache path.
                for (int i = 0; i < bookNode.getSettings().getStore().getIds().size(); i++) {
                    String id = bookNode.getSettings().getStore().getIds().keyAt(i);
                    String pagePath = bookNode.getSettings().getStore().getNames().getString(id);
                    pagePath = normalizeCase(pagePath);
                    addIndexEntry(context, pageIndex, pagePath, id, pagePath, bookNode.getSettings().getStore().getIds().getString(id));
                }
            } catch (Exception ignore) {
                // Ignore.
            }

            try {
                // Saves the index at imgCachePath, the file readPageIndex loads on the next open.
                pageIndex.saveToFile2(context, cacheInfo.imgCachePath);
            } catch (Exception ignore) {
                // Ignore.
            }

            try {
                if (!bookNode.getSettings().getStore().getAnchors().isEmpty()) {
                    bookNode.getSettings().getStore().getAnchors().saveToFile(context, cacheInfo.sectionCachePath);
                }
            } catch (Exception ignore) {
                // Ignore.
            }

            File fontMarker = new File(cacheInfo.fontCachePath);
            // The stylesheet list file is created empty when nothing wrote it.
            if (!fontMarker.exists()) {
                fontMarker.createNewFile();
            }
        } catch (Exception ignore) {
            // Ignore.
        }

        // The open reports success even when the final caching step threw.
        return true;
    }

    /**
     * Stores one index row keyed "resolved\tlogical\tgroup" with the cache path as value. Example:
     * ("img/a.jpg", "e3", "img/a.jpg", "/c/x") stores key "e3\timg/a.jpg\timg/a.jpg" with value
     * "/c/x".
     */
    public static boolean addIndexEntry(Context context, KeyValueStore2 pageIndex, String groupKey,
                                        String resolved, String logicalPath, String cachePath) {
        if (pageIndex == null) {
            return false;
        }
        try {
            String key = resolved + "\t" + normalizeCase(logicalPath) + "\t" + groupKey;
            pageIndex.put(key, cachePath);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One font entry from the archive. lowerName is the lower-cased name used for the substring
     * matches in pickFallbackFont, and size is the entry's byte count.
     */
    public static class FontFile {
        public String path;
        public String lowerName;
        public long size;
    }

    /**
     * Pre-built tag strings: "navPoint" gives open "<navPoint" (length 9) and close "</navPoint>"
     * (length 11).
     */
    protected static class TagPattern {
        final char[] openTag;
        final int openLength;
        final char[] closeTag;
        final int closeLength;

        public TagPattern(String tagName) {
            this.openTag = ("<" + tagName).toCharArray();
            this.openLength = this.openTag.length;
            this.closeTag = ("</" + tagName + ">").toCharArray();
            this.closeLength = this.closeTag.length;
        }
    }

    /**
     * Sets the EPUB node's font name to fontPath and points the font at its cached copy. It uses
     * an existing copy that passes isRecentWithin, or extracts one. Returns false when there is no
     * EPUB node, the extraction fails or an error occurs.
     */
    public static boolean installFont(Context context, BookItem bookItem, String fontPath) {
        if(bookItem == null) return false;
        try {
            BookItem epubItem = bookItem.getSettings().findEpubNode();
            if(epubItem == null) return false;
            epubItem.getSettings().fontName = fontPath;
            String fontCachePath = epubItem.getSettings().findEpubNode().getCachePathOf(context)+"_$_/_$_"+fontPath;
            fontCachePath = CachePaths.getCachePathFor(context, fontCachePath);
            fontCachePath = CachePaths.getCachedPath(context, fontCachePath);
            if(SafFileUtils.isRecentWithin(context, fontCachePath, 0)) {
                epubItem.getSettings().setFont(context,fontCachePath);
                return true;
            }
            if(epubItem.getRenderer().extractFile(context, fontCachePath,fontPath)) {
                epubItem.getSettings().setFont(context,fontCachePath);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Installs the font for the node the progress dialog reports as current.
     */
    public static boolean installFontForCurrent(Context context, String fontPath) {
        BookItem bookItem = FileOps.getProgressDialog().getCurrentNode();
        return installFont(context, bookItem, fontPath);
    }
    /** Drops what the last page open left on the book: its readiness and the page it rendered. */
    private static void clearState(Context context, BookItem bookNode) {
        BookController settings = bookNode.getSettings();
        if (settings == null) {
            return;
        }
        settings.ready = false;
        settings.displayName = "";
    }

    /**
     * Opens the book's archive (the EPUB, or the EPUB a MOBI was converted to) before its pages
     * are read; false when the file is not an archive that can be read.
     */
    private static boolean openBook(Context context, BookItem opfOwner, String epubPath, String htmlFile, BookItem bookNode) {
        BookEntry entry = BookEntry.parse(epubPath);
        // An unparseable entry leaves the path as given; an empty or unopenable path sets the
        // shared status text and fails.
        String path = entry == null ? epubPath : entry.getSegment(0);
        if (path == null || path.isEmpty() || !opfOwner.getRenderer().openFile(context, path)) {
            BookController.statusText = "invalid file";
            return false;
        }
        return true;
    }
}
