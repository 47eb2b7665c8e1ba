/*
 * Opens a CHM archive through a node's renderer and reads its index.hhc, or stslist.hhc if that is
 * missing. It parses the file's UL, LI and OBJECT entries into numbered topic links and labels,
 * then adds one child BookItem per topic. The call chain is loadChmFile, then loadIndex, then
 * parseHhcIndex, then addTopics. Throughout that chain, node.normalCache maps each lowercased
 * topic url to its label. ensureLoaded rebuilds the topics only when the renderer's label no
 * longer matches the node name. loadDocument renders a topic child: it reopens the parent's
 * archive if needed, reuses cache files that are recent enough, and otherwise concatenates the
 * text topics into one source before running text processing and saving the page index.
 */
package app.book;

import android.content.Context;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.prefs.ByteBuffer;
import app.prefs.KeyValueStore;
import app.prefs.KeyValueStore2;
import app.prefs.PairList;
import app.prefs.TextBuilder;
import app.remote.ViewUtils;

import com.alvario.easyview.MyApp;

import hangul.HtmlTextUtils;

import html.HtmlRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.layout.Direction;

/**
 * CHM file loader: parses the {@code .hhc} table of contents and builds the topic list,
 * then renders topic pages into the HTML cache.
 */
public abstract class ChmLoader extends BaseHandler
{
    // =====================================================================
    //  Add topics as BookItem children from TOC entries
    // =====================================================================

    public static boolean addTopics(Context context, BookItem node, PairList entries, KeyValueStore levelCache)
    {
        // Builds one child per entry, where each entry value is a resolved topic url. The label is
        // looked up by lowercased url in normalCache, which parseHhcIndex filled with the same
        // lowercased keys.
        if (node == null) return false;
        try
        {
            for (int i = 0; i < entries.size(); i++)
            {
                String target = entries.getValue(i);
                String label = node.normalCache.getValueOf(target.toLowerCase());
                // The replacements run in a single pass, so four spaces become two rather than
                // one.
                label = label.replace("&nbsp;", " ").replace("\n", " ").replace("  ", " ");
                // For the first entry only, an empty label combined with a positive thumb height
                // inserts a pair at index 0. That pair uses the thumb height as a string resource
                // id. This child's tag still stays empty.
                if (i == 0 && label.isEmpty() && BookController.getThumbHeight() > 0)
                    node.normalCache.insertPair(0, target, ViewUtils.getStringRes(context, BookController.getThumbHeight()));
                BookItem child = new BookItem(node);
                child.open(context, target, false);
                child.parent = node;
                child.settings = node.settings;
                // The root's activeChild is overwritten on every pass, so after the loop it points
                // at the last child added.
                node.getRoot().activeChild = child;
                child.tag = label;
                child.direction = node.direction;
                child.mode = node.direction;
                // A true flag for the target in levelCache forces horizontal mode; otherwise mode
                // copies the parent's direction.
                if (levelCache != null && levelCache.getBoolean(target))
                    child.mode = Direction.HORZ;
                node.getChildren().add(child);
            }
            // The result counts children that were already present, so a node with earlier
            // children returns true even when entries is empty.
            return !node.getChildren().isEmpty();
        }
        catch (Exception e) {
            // Children added before the exception stay attached to the node.
            return false;
        }
    }

    // =====================================================================
    //  Parse .hhc index file
    // =====================================================================

    public static boolean parseHhcIndex(Context context, BookItem node, TextBuilder hhcContent, PairList urlList)
    {
        // Fills urlList with zero-padded index tags mapped to resolved, lowercased urls, then
        // rebuilds normalCache from url to display label. It returns false on a missing list, on
        // no usable entries, or on any exception.
        if (node == null) return false;
        try
        {
            node.items.clear();
            node.getSettings().pathList.clear();
            TextBuilder itemContent = new TextBuilder();
            TextBuilder tagContent = new TextBuilder();
            TextBuilder inner = new TextBuilder();
            // Only the text from the first <UL> up to </HTML> is scanned; without that span the
            // index is rejected.
            int innerPos = hhcContent.extractBetweenText(inner, 0, "<UL>", "</HTML>", true);
            if (innerPos < 0) return false;

            PairList testList = new PairList(false);
            KeyValueStore params = new KeyValueStore();
            String baseURI = node.getSettings().baseDir;
            int pos = 0;
            int index = 0;
            int nestLevel = 0;

            while (pos < inner.size() && pos < inner.size())
            {
                int startPos = pos;
                int endPos;
                // Text outside tags is skipped one character at a time.
                if (inner.chars[pos] != '<')
                {
                    startPos++;
                    pos = startPos;
                    continue;
                }
                // Opening and closing lists track nesting depth; the depth at each LI is later
                // passed on to format the display name's prefix.
                if (inner.indexOfStringCount(pos, "<UL>", 4, true) == 0)
                {
                    startPos += 4;
                    nestLevel++;
                    pos = startPos;
                    continue;
                }
                if (inner.indexOfStringCount(pos, "</UL>", 5, true) == 0)
                {
                    startPos += 5;
                    nestLevel--;
                    pos = startPos;
                    continue;
                }
                if (inner.indexOfStringCount(pos, "<LI>", 4, true) == 0)
                {
                    startPos += 4;
                    // An item spans from just after <LI> through </OBJECT>, and the 9 added to
                    // endPos is the length of that closing tag. An LI with no closing tag only
                    // skips the four characters of <LI>.
                    endPos = inner.indexOfString(startPos, "</OBJECT>", true);
                    if (endPos < 0)
                    {
                        pos = startPos;
                        continue;
                    }
                    endPos += 9;
                    itemContent.setCharsRange(inner.chars, startPos, endPos - startPos);
                    int cnt = itemContent.size();
                    if (cnt <= 0)
                    {
                        pos = startPos;
                        continue;
                    }
                    String target = "";
                    String tooltip = "";
                    int i = 0;
                    while (i < cnt)
                    {
                        // Each tag inside the item is parsed for name and value attributes: the
                        // value of a Name param becomes the label, and the value of a Local param
                        // becomes the link. i advances by the length of each extracted tag.
                        int tagPos = itemContent.extractBetweenText(tagContent, i, "<", ">", false);
                        if (tagPos < 0)
                            break;
                        i += tagContent.size();
                        if (HtmlRenderer.parseAttributes(tagContent, params, false))
                        {
                            String name = params.getStringValue("name");
                            String value = params.getStringValue("value");
                            if (name.equalsIgnoreCase("Name"))
                                tooltip = value;
                            else if (name.equalsIgnoreCase("Local"))
                                target = value;
                        }
                    }
                    // Without a Name param, the label falls back to the item's text with all tags
                    // stripped.
                    if (tooltip.isEmpty())
                    {
                        itemContent.replaceAllBetween(0, "<", ">", "", false);
                        tooltip = itemContent.asString().trim();
                    }
                    // The label is normalised by stripping tags, dropping carriage returns,
                    // turning newlines into spaces and collapsing doubled spaces.
                    itemContent.setText(tooltip);
                    itemContent.replaceAllBetween(0, "<", ">", "", false);
                    itemContent.removeChar(0, '\r', false);
                    itemContent.replaceAllChars(0, '\n', ' ', false, false);
                    itemContent.replaceAllText(0, "  ", " ", false, false);
                    itemContent.normalize();
                    tooltip = itemContent.asString();
                    if (!tooltip.isEmpty())
                    {
                        // nestLevel - 1 is passed as the depth and 99 as the limit for the prefix
                        // put in front of the label.
                        String displayName = EpubLoader.formatSuffix(nestLevel - 1, 99) + tooltip;
                        if (!displayName.isEmpty())
                        {
                            // The link is resolved against the TOC's directory, quotes are
                            // removed, and any #fragment is cut off. The result is then
                            // URL-decoded, resolved again and lowercased. This lets several
                            // entries for one page share a url and matches the lowercased lookup
                            // in addTopics.
                            String url = HtmlRenderer.resolveUrl(baseURI, "", target);
                            if (!url.isEmpty())
                            {
                                itemContent.setText(url);
                                itemContent.replaceAllText(0, "\"", "", false, false);
                                HtmlRenderer.resolveRelative(baseURI, "", ViewUtils.decodeUrl(itemContent.asString()).trim()).toLowerCase();
                                // drop the fragment part of the link
                                int hashPos = itemContent.indexOfString(0, "#", false);
                                if (hashPos >= 0)
                                    itemContent.truncate(hashPos);
                                url = HtmlRenderer.resolveRelative(baseURI, "", ViewUtils.decodeUrl(itemContent.asString()).trim()).toLowerCase();
                            }
                            // The tag is the running entry count, so urlList and this method's
                            // label list stay aligned by position.
                            String tag = formatTopicNumber(index, -1);
                            urlList.put(tag, url);
                            testList.put(tag, displayName);
                            index++;
                            pos = endPos;
                            continue;
                        }
                    }
                    // Entries whose label ends up empty are skipped without consuming an index
                    // number.
                    pos = endPos;
                    continue;
                }
                // Any other tag is skipped up to its closing '>'; an unterminated one advances by
                // a single character.
                endPos = inner.indexOfChar(startPos, '>', false);
                if (endPos >= 0) startPos = endPos + 1;
                else startPos++;
                pos = startPos;
            }

            if (urlList.isEmpty()) return false;

            // entries without a link take the link of the following entry
            int lastValidIdx = urlList.size() - 1;
            String lastValid = "";
            for (int j = lastValidIdx; j >= 0; j--)
            {
                String ref = urlList.getValue(j);
                if (ref.isEmpty())
                    urlList.setValueAt(j, lastValid);
                else
                    lastValid = ref;
            }
            lastValidIdx = 0;
            lastValid = "";
            // normalCache is rebuilt here so that each url holds the label of its entry.
            node.normalCache.clear();
            for (int k = lastValidIdx; k < urlList.size(); k++)
            {
                String ref = urlList.getValue(k);
                if (lastValid.isEmpty())
                    lastValid = ref;
                if (!ref.equalsIgnoreCase(lastValid))
                    lastValid = ref;
                urlList.setValueAt(k, ref);
                String label = testList.getValue(k);
                node.normalCache.update(ref, label);
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // =====================================================================
    //  Load CHM file (open, extract .hhc index)
    // =====================================================================

    public static boolean loadChmFile(Context context, BookItem node, String epubPath)
    {
        if (node == null) return false;
        try
        {
            // All per-book state is cleared before opening, so a load that fails part way leaves
            // the node without topics or children.
            node.getSettings().getStore().resetAll();
            node.normalCache.clear();
            node.getSettings().coverId = "";
            node.getSettings().coverImagePath = "";
            node.items.clear();
            node.getSettings().pathList.clear();
            node.getSettings().getLayoutCache().reset();
            node.getSettings().getStore().clearItems();
            node.getRenderer().setNameFallback(true);
            node.getRenderer().release();
            node.getChildren().clear();
            // The first segment of the parsed path must name a .chm file; anything else is
            // rejected before the archive is touched.
            BookEntry ref = BookEntry.parse(epubPath);
            if (ref == null) return false;
            String exepath = ref.getSegment(0);
            if (!ViewUtils.endsWith(exepath, ".chm")) return false;
            // A failed open sets the status text shown to the user and closes the renderer's
            // archive.
            if (!node.getRenderer().openFile(context, exepath))
            {
                BookController.statusText = "invalid file";
                node.getRenderer().closeArchive();
                return false;
            }
            node.getSettings().setFont(context, "");
            ByteBuffer tocBuf = new ByteBuffer();
            String epubCache = "index.hhc";
            // index.hhc is tried first and stslist.hhc second; if neither entry can be extracted,
            // loading fails.
            if (!node.getRenderer().extractEntryTo(tocBuf, epubCache))
            {
                tocBuf.clear();
                epubCache = "stslist.hhc";
                if (!node.getRenderer().extractEntryTo(tocBuf, epubCache))
                {
                    return false;
                }
            }
            String cssHref = ViewUtils.normalizePath(epubCache);
            // baseDir and coverPath become the TOC's own directory, which is the base every topic
            // link is resolved against.
            node.getSettings().baseDir = ViewUtils.parentDirectory(cssHref);
            node.getSettings().coverPath = node.getSettings().baseDir;
            TextBuilder hhcContent = new TextBuilder(tocBuf.bytes, tocBuf.size());
            new TextBuilder();
            // Backslashes in the TOC are turned into forward slashes so links resolve as archive
            // paths.
            hhcContent.replaceAllText(0, "\\", "/", false, false);
            return loadIndex(context, node, hhcContent);
        }
        catch (OutOfMemoryError e) {
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    // =====================================================================
    //  Load index and build topic list
    // =====================================================================

    public static boolean loadIndex(Context context, BookItem node, TextBuilder hhcContent)
    {
        if (node == null) return false;
        try
        {
            // Every CHM root is laid out horizontally, and each child inherits this direction in
            // addTopics.
            node.direction = Direction.HORZ;
            PairList urlList = new PairList(false);
            PairList testList = new PairList(false);
            node.reverseCache.clear();
            if (!parseHhcIndex(context, node, hhcContent, urlList))
                return false;
            KeyValueStore levelCache = new KeyValueStore();
            // The parsed url list is copied into the list of entries that become children, so each
            // child opens its topic url.
            testList.copyFrom(urlList);
            return addTopics(context, node, testList, levelCache);
        }
        catch (OutOfMemoryError e) {
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Clamps val into range and zero-pads it to five digits. A limit of zero or less means no
     * upper cap. For example, (7, -1) gives "00007", (-3, -1) gives "00000" and (50, 20) gives
     * "00020".
     */
    private static String formatTopicNumber(int val, int limit)
    {
        if (limit > 0 && val > limit)
            val = limit;
        if (val < 0)
            val = 0;
        return String.format(Locale.getDefault(), "%05d", val);
    }

    /**
     * Runs on a background thread and extracts each pending archive entry (key) to its cache path
     * (value). It records the render revision at the start and stops as soon as the settings
     * report that revision as stale. Entries that are tags, and files that already exist, are
     * skipped. A failure on one entry does not stop the rest.
     */
    private static void preloadImages(BookItem node, PairList imgPaths, Context context, BookItem parent)
    {
        try
        {
            long initialRevision = node.getSettings().getRenderRevision();
            for (int i = 0; i < imgPaths.size(); i++)
            {
                try
                {
                    if (node.getSettings().isStale(initialRevision))
                        return;
                    String archivePath = imgPaths.getKey(i);
                    String cachePath = imgPaths.getValue(i);
                    if (!HtmlRenderer.isTag(archivePath))
                    {
                        if (!SafFileUtils.isRecentWithin(context, cachePath, 0))
                            parent.getRenderer().extractFile(context, cachePath, archivePath);
                    }
                }
                catch (Exception e) {}
            }
        }
        catch (Exception e) {}
    }

    public static boolean ensureLoaded(Context context, BookItem node)
    {
        if (node == null) return false;
        try
        {
            // Only archives whose name is typed CHM are handled here.
            FileType ext = FileType.typeOfArchive(node.getName());
            if (ext != FileType.CHM) return false;
            try
            {
                // The renderer's label records which book its archive belongs to. A missing or
                // different label closes the archive and clears the children, which forces a
                // reload.
                if (node.getRenderer().label == null || node.getRenderer().label.isEmpty() ||
                    !node.getRenderer().label.equalsIgnoreCase(node.getName()))
                {
                    node.getRenderer().closeArchive();
                    node.getChildren().clear();
                }
            }
            catch (Exception e) {}
            // Existing children mean the topics are already built, so the archive is not reopened.
            if (!node.getChildren().isEmpty()) return true;
            try
            {
                String cachePath = BookItem.getDisplayPath(context, node);
                if (!loadChmFile(context, node, cachePath)) return false;
            }
            catch (Exception e) {}
            // After a successful load, the label ties the open archive to this node's name.
            node.getRenderer().label = node.getName();
            return true;
        }
        catch (Exception e) { return false; }
    }

    // =====================================================================
    //  Render a topic page (CHM → HTML cache → HTML parse)
    // =====================================================================

    public static boolean loadDocument(Context context, BookItem node, String outputPath, String filePath, String resource)
    {
        if (node == null) return false;
        EpubLoader.CacheInfo cache;
        BookItem parentNode;
        List<String> files;
        String htmlSuffix;
        TextBuilder inlineCss;
        TextBuilder htmlContent;
        String unzipDir;
        KeyValueStore2 imgCacheStore;
        try
        {
            // The cache age limit is clamped to at most one day. For example, a timeout of 0, or
            // of two days (172800000 ms), becomes 86400000 ms.
            long resourceAgeMs = MyApp.instance.getCacheTimeout();
            if (resourceAgeMs <= 0 || resourceAgeMs > 86400000L) resourceAgeMs = 86400000L;
            String fileName = ViewUtils.toFileName(resource);
            cache = EpubLoader.CacheInfo.create(context, node, outputPath);
            parentNode = node.getParentNode();
            // A topic node must have a parent, because the parent owns the CHM archive and the
            // topic list.
            if (parentNode == null) return false;
            String epubSrcPath = parentNode.getName();
            FileType ext = FileType.typeOfArchive(epubSrcPath);
            if (ext != FileType.CHM) return false;
            try
            {
                // If the parent's archive belongs to another book, it is closed and a cache load
                // is tried first. Otherwise the CHM is reopened from filePath.
                if (parentNode.getRenderer().label == null || parentNode.getRenderer().label.isEmpty() ||
                    !parentNode.getRenderer().label.equalsIgnoreCase(parentNode.getName()))
                {
                    parentNode.getRenderer().closeArchive();
                    if (BaseHandler.loadFromCache(context, parentNode, filePath, fileName, node))
                        return false;
                    if (!loadChmFile(context, parentNode, filePath)) return false;
                }
            }
            catch (Exception e) {}
            if (node.getSettings().baseDir.isEmpty())
                EpubLoader.findOpfPath(context, node.getSettings().findEpubNode(), "");
            // For an HTML resource, an output file that is recent enough is only touched and
            // reused. Failing that, the method tries to load it from the parent's cache.
            if (ViewUtils.hasExtension(fileName, AppPaths.getHtmlNameExts()))
            {
                String resourceCachePath = HtmlRenderer.resolveUrl(node.getSettings().baseDir, "", fileName);
                node.getSettings().displayName = outputPath;
                if (SafFileUtils.isRecentWithin(context, outputPath, resourceAgeMs))
                {
                    SafFileUtils.touchFile(context, outputPath);
                    return true;
                }
                if (BaseHandler.loadFromCache(context, parentNode, outputPath, resourceCachePath, parentNode))
                {
                    SafFileUtils.touchFile(context, outputPath);
                    return true;
                }
            }
            // The settings are reset; if the archive holds any HTML entry, they are marked
            // finished and the store loaded.
            node.getSettings().reset();
            files = parentNode.getRenderer().getItems();
            htmlSuffix = AppPaths.getHtmlNameExts();
            for (String file : files)
            {
                if (ViewUtils.hasExtension(file, htmlSuffix))
                {
                    node.getSettings().markFinished();
                    node.getSettings().getStore().setLoaded(true);
                    break;
                }
            }
            ByteBuffer bytes = new ByteBuffer();
            boolean queueImageRefresh = false;
            inlineCss = new TextBuilder();
            htmlContent = new TextBuilder();
            node.getSettings().getStore().resetAll();
            node.getSettings().getStore().resetAnchors();
            node.getSettings().getStore().resetLine();
            // Three cache files are checked against the age limit: cache.bookKey holds the
            // rendered HTML, cache.epubSrcPath the concatenated source, and cache.imgCachePath the
            // page index.
            boolean bookValid = SafFileUtils.isCacheValid(context, cache.bookKey, resourceAgeMs);
            boolean srcValid = SafFileUtils.isCacheValid(context, cache.epubSrcPath, resourceAgeMs);
            boolean anchorValid = SafFileUtils.isCacheValid(context, cache.imgCachePath, resourceAgeMs);
            if (bookValid)
                SafFileUtils.touchFile(context, cache.bookKey);
            // Without any HTML entries, an existing page index is deleted and treated as missing.
            if (!node.getSettings().isFinished() && anchorValid)
            {
                SafFileUtils.deleteFile(context, cache.imgCachePath);
                anchorValid = false;
            }
            // flow means the source must be rebuilt from the topics. It is set when colours are
            // inverted and the rendered cache is missing; otherwise the missing cache only queues
            // a refresh.
            boolean flow = false;
            if (node.getSettings().invertColors)
            {
                flow = !bookValid;
            }
            else
            {
                queueImageRefresh = !bookValid;
            }
            // the page index has to be rebuilt
            boolean indexMissing = !anchorValid;
            // A missing page index only counts when the archive contains HTML entries.
            if (!node.getSettings().isFinished())
                indexMissing = false;
            if (bookValid)
            {
                // A readable rendered cache cancels both the rebuild and the refresh; an
                // unreadable one forces the rebuild.
                if (SafFileUtils.readTextInto(context, htmlContent, cache.bookKey))
                {
                    SafFileUtils.touchFile(context, cache.bookKey);
                    flow = false;
                    queueImageRefresh = false;
                }
                else
                {
                    queueImageRefresh = !node.getSettings().invertColors;
                    flow = true;
                }
            }
            if (srcValid)
            {
                if (SafFileUtils.readTextInto(context, inlineCss, cache.epubSrcPath))
                {
                    SafFileUtils.touchFile(context, cache.epubSrcPath);
                }
                else
                    srcValid = false;
            }
            unzipDir = BookItem.getPathWithSeparator(context, parentNode, "/", false);
            List<BookItem> topics = parentNode.getChildren();
            EpubLoader.indexFragments(context, parentNode);
            // With no cached source and no inverted colours, the requested entry itself is
            // extracted as the source and a refresh is queued.
            if (!srcValid && !node.getSettings().invertColors && inlineCss.size() <= 0)
            {
                if (parentNode.getRenderer().extractEntryTo(bytes, fileName))
                    inlineCss.setBytes(bytes.bytes, bytes.size());
                queueImageRefresh = true;
            }
            node.getSettings().getStore().resetAnchors();
            imgCacheStore = new KeyValueStore2();
            // Each HTML entry in the archive gets a cache path under the parent's directory, which
            // is stored in the settings and added to the page index. Any such entry clears
            // indexMissing.
            for (String iconItem : files)
            {
                if (!ViewUtils.hasExtension(iconItem, htmlSuffix)) continue;
                String zipPath = iconItem;
                String unzipFile = EpubLoader.cachePathFor(context, parentNode, iconItem, unzipDir);
                String cacePath = node.getSettings().resolveAndStore(iconItem, unzipFile);
                EpubLoader.addIndexEntry(context, imgCacheStore, zipPath, cacePath, iconItem, unzipFile);
                indexMissing = false;
            }
            String epubPath = "";
            PairList imagePath = EpubLoader.readPageIndex(context, parentNode, cache.imgCachePath);
            if (imagePath != null)
            {
                SafFileUtils.touchFile(context, cache.imgCachePath);
                indexMissing = false;
            }
            // Each TEXT topic is extracted again. When flow is set, a topic without a '#' is
            // preceded by an empty section whose id is "@@~" plus its lowercased path, so
            // "Intro.htm" gets id "@@~intro.htm". After the first topic, each section is separated
            // by five newlines.
            if (flow || indexMissing)
            {
                if (flow) inlineCss.reset();
                boolean isInCover = false;
                for (int j = 0; j < topics.size(); j++)
                {
                    BookItem topic = topics.get(j);
                    if (epubPath.isEmpty())
                        epubPath = topic.getName();
                    String zipPath = topic.getName();
                    FileType docType = FileType.typeOfName(zipPath);
                    if (docType == FileType.TEXT)
                    {
                        bytes.clear();
                        if (parentNode.getRenderer().extractEntryTo(bytes, topic.getName()) && flow)
                        {
                            int hashPos = zipPath.indexOf('#');
                            if (hashPos < 0)
                            {
                                if (isInCover)
                                {
                                    inlineCss.appendChar('\n').appendChar('\n').appendChar('\n').appendChar('\n').appendChar('\n');
                                }
                                // anchor marking the start of each topic
                                String appPathSeparator = "@@~";
                                String cssFragment = appPathSeparator + zipPath.toLowerCase();
                                inlineCss.appendString("<section id=\"" + cssFragment + "\"></section><BR>\n");
                                isInCover = true;
                            }
                            if (bytes.size() > 0)
                                inlineCss.appendBytes(bytes.bytes, bytes.size());
                        }
                    }
                }
            }
            // The source cache is written even when it is empty.
            SafFileUtils.writeTextWriter(context, cache.epubSrcPath, inlineCss.toString());
            // The method stops with false when a refresh or a rebuild is pending and no source
            // text was gathered.
            if (!queueImageRefresh && !flow || inlineCss.size() > 0)
            {
                htmlContent.reset();
                if (htmlContent.size() > 0) return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        try
        {
            node.getSettings().getStore().getIds().clear();
            node.getSettings().getStore().getNames().clear();
            node.getSettings().getStore().building = false;
            // Speed mode applies when the book is not a single file and already has pages.
            boolean speedMode = !node.getSettings().singleFile && node.getSettings().getPageCount() > 0;
            PairList entries = new PairList();
            int skipCount = 0;
            for (String imgNode : files)
            {
                if (!ViewUtils.hasExtension(imgNode, htmlSuffix)) continue;
                String name = EpubLoader.cachePathFor(context, parentNode, imgNode, unzipDir);
                if (speedMode && !HtmlRenderer.isTag(imgNode) && !SafFileUtils.isRecentWithin(context, name, 0))
                {
                    // extract the first few files now, the rest in the background
                    if (skipCount < 10)
                    {
                        parentNode.getRenderer().extractFile(context, name, imgNode);
                        skipCount++;
                    }
                    else
                    {
                        entries.put(imgNode, name);
                    }
                }
            }
            if (speedMode && !entries.isEmpty())
            {
                new Thread(() -> preloadImages(node, entries, context, parentNode)).start();
            }
            EpubLoader.loadStylesheets(context, parentNode, inlineCss, cache.fontCachePath);
            // The default caption for hidden oversize images is replaced by a string resource when
            // the thumb width is positive.
            String oversizeText = "(Hide image)";
            if (BookController.getThumbWidth() > 0)
                oversizeText = ViewUtils.getStringRes(context, BookController.getThumbWidth());
            HtmlRenderer.TextTracker tracker = new HtmlRenderer.TextTracker();
            // Full text processing runs over htmlContent and the collected source in inlineCss,
            // using coverPath as the base for relative paths.
            HtmlTextUtils.processTextFull(
                context, node.getSettings(), tracker, false, false,
                htmlContent, inlineCss, node.getSettings().coverPath, "", oversizeText
            );
            htmlContent.normalize();
            if (node.getSettings().getStore().needsImageList())
                HtmlRenderer.countLeadingImages(htmlContent);
            if (node.getSettings().getStore().needsImageList())
            {
                // Page paths that are tags are added to the page index alongside the HTML entries.
                List<String> paths = new ArrayList<>();
                for (int j = 0; j < node.getSettings().getPageCount(); j++)
                {
                    String iconItem = node.getSettings().getPathAt(j);
                    if (HtmlRenderer.isTag(iconItem))
                        paths.add(iconItem);
                }
                for (String zipPath : paths)
                {
                    String unzipFile = EpubLoader.cachePathFor(context, parentNode, zipPath, unzipDir);
                    String cacePath = node.getSettings().resolveAndStore(zipPath, unzipFile);
                    EpubLoader.addIndexEntry(context, imgCacheStore, zipPath, cacePath, zipPath, unzipFile);
                }
            }
            // An empty result becomes a single newline, so a rendered cache file is still written.
            if (htmlContent.getLength() <= 0)
                htmlContent.appendChar('\n');
            if (htmlContent.getLength() > 0)
                SafFileUtils.writeTextWriter(context, cache.bookKey, htmlContent.toString());
            // The page index is saved so that the next call can find it through readPageIndex.
            imgCacheStore.saveToFile2(context, cache.imgCachePath);
        }
        catch (Exception e) {}
        // Exceptions in the rendering stage are swallowed, so reaching this point always reports
        // success.
        return true;
    }
}
