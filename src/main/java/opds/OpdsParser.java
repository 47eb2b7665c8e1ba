package opds;

import app.prefs.TextBuilder;

import app.prefs.KeyValueStore;

import app.catalog.AppPaths;

import app.metadata.parser.BaseParser;

import android.content.Context;

import hangul.HtmlTextUtils;

import html.HtmlRenderer;

import java.util.ArrayList;
import java.util.List;

import app.remote.ViewUtils;

import app.viewer.MimeResolver;

public abstract class OpdsParser {
    public static final List<String> acquisitionExtensions = new ArrayList<>();
    public static MimeResolver imageCache = null;

    public static boolean parseAuthors(Context context, KeyValueStore authorsStore, TextBuilder content, int linkIndex2) {
        try {
            TextBuilder value = new TextBuilder();
            TextBuilder tmp = new TextBuilder();
            String authorTag = "<" + "author";
            String endAuthorTag = "</" + "author" + ">";
            String authorPrefix = "author" + ".";
            int authorCount = 0;
            do {
                // Repeatedly cut one author block and read its fields.
                if (!extractBetween(value, content, linkIndex2, authorTag, endAuthorTag)) {
                    return true;
                }
                String name = BaseParser.extractField(value, tmp, "name");
                String uri = BaseParser.extractField(value, tmp, "uri");
                authorCount++;
                String key1 = authorPrefix + "name." + authorCount;
                String key2 = authorPrefix + "value." + authorCount;
                authorsStore.putString(key1, name);
                authorsStore.putString(key2, uri);
            } while (authorCount <= 30);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String extractContent(TextBuilder content, TextBuilder linkIndex3, String contentTag) {
        TextBuilder value = new TextBuilder();
        String startTag = "<" + contentTag;
        String endTag = "</" + contentTag + ">";
        if (!extractBetween(linkIndex3, content, 0, startTag, endTag)) {
            return "";
        }
        if (!extractBetween(value, linkIndex3, 0, startTag, "</div>")) {
            // No closing div: use the whole content block.
            value.assignFrom(linkIndex3);
        }
        // Strip tags and normalize whitespace.
        value.replaceAllBetween(0, "<", ">", "", false);
        value.removeChar(0, '\r', false);
        value.replaceAllChars(0, '\n', ' ', false, false);
        value.replaceAllText(0, "  ", " ", false, false);
        int sizeBeforeEntities = value.size();
        HtmlTextUtils.unescapeAndTrim(value, false);
        if (sizeBeforeEntities != value.size()) {
            // Entity decoding may reveal new tags, so remove them once more.
            value.replaceAllBetween(0, "<br", ">", "\n", false);
            value.replaceAllBetween(0, "<", ">", "", false);
        }
        value.replaceAllChars(0, (char) 7, '\n', false, false);
        return ViewUtils.cleanString(value.asString().trim());
    }

    public static boolean parseEntry(String feedUrl, Context context, KeyValueStore fields, TextBuilder feedContent, int linkIndex1, String entryTag, String authorPrefix) {
        boolean result = false;
        try {
            String linkKey;
            TextBuilder content = new TextBuilder();
            TextBuilder value = new TextBuilder();
            final String startTag = "<" + entryTag;
            final String endTag = "</" + entryTag + ">";
            if (entryTag.isEmpty()) {
                // No tag given: take over the whole input block.
                content.assignFrom(feedContent);
                feedContent.reset();
            } else if (!extractBetween(content, feedContent, linkIndex1, startTag, endTag)) {
                return false;
            }
            if (!authorPrefix.isEmpty()) {
                authorPrefix = authorPrefix + ".";
            }
            if (authorPrefix.equals("author")) {
                fields.putString(authorPrefix + "name", BaseParser.extractField(content, value, "name"));
                fields.putString(authorPrefix + "uri", resolveUrl(feedUrl, BaseParser.extractField(content, value, "uri")));
            } else {
                fields.putString(authorPrefix + "id", BaseParser.extractField(content, value, "id"));
                String title = BaseParser.extractField(content, value, "title");
                if (title.isEmpty()) {
                    // Look for the title only before the first nested entry.
                    int nextEntry = content.indexOfString(0, "<entry", true);
                    if (nextEntry < 0) {
                        nextEntry = content.size();
                    }
                    TextBuilder firstEntry = new TextBuilder();
                    firstEntry.setCharsRange(content.chars, 0, nextEntry);
                    title = BaseParser.extractField(firstEntry, value, "title");
                    if (title.isEmpty()) {
                        // Drop one title block and try the next one.
                        firstEntry.replaceBetween(0, "<title", "</title>", "", true);
                        title = BaseParser.extractField(firstEntry, value, "title");
                    }
                }
                fields.putString(authorPrefix + "title", title);
                fields.putString(authorPrefix + "content", extractContent(content, value, "content"));
                fields.putString(authorPrefix + "updated", BaseParser.extractField(content, value, "updated"));
                fields.putString(authorPrefix + "summary", BaseParser.extractField(content, value, "summary"));
                fields.putString(authorPrefix + "icon", resolveUrl(feedUrl, BaseParser.extractField(content, value, "icon")));
                fields.putString(authorPrefix + "language", BaseParser.extractField(content, value, "dc:language"));
                parseAuthors(context, fields, content, linkIndex1);
                initAcquisitionExtensions();
                initImageCache(context);
                while (extractBetween(value, content, linkIndex1, "<link ", ">")) {
                    KeyValueStore linkAttrs = new KeyValueStore();
                    if (HtmlRenderer.parseAttributes(value, linkAttrs, false)) {
                        if (authorPrefix.isEmpty()) {
                            linkKey = "link.";
                        } else {
                            linkKey = authorPrefix + "link.";
                        }
                        String rel = linkAttrs.getString("rel");
                        String url = ViewUtils.cleanString(resolveUrl(feedUrl, unescapeAmp(linkAttrs.getString("href"))));
                        switch (rel) {
                            case "start":
                                fields.putString(linkKey + rel + ".type", LinkType.MENU_START.name());
                                fields.putString(linkKey + rel + ".url", url);
                                fields.putString(linkKey + rel + ".title", linkAttrs.getString("title"));
                                break;
                            case "search":
                                fields.putString(linkKey + rel + ".type", LinkType.MENU_SEARCH.name());
                                fields.putString(linkKey + rel + ".url", url);
                                fields.putString(linkKey + rel + ".title", linkAttrs.getString("title"));
                                break;
                            case "self":
                                fields.putString(linkKey + rel + ".type", LinkType.MENU_SELF.name());
                                fields.putString(linkKey + rel + ".url", url);
                                fields.putString(linkKey + rel + ".title", linkAttrs.getString("title"));
                                break;
                            default:
                                LinkType type = LinkType.LINK;
                                String linkType = linkAttrs.getString("rel");
                                String linkRel = ViewUtils.getFileName(ViewUtils.normalizePath(linkType));
                                if (linkRel.isEmpty()) {
                                    linkRel = linkType;
                                }
                                String linkMimeType = linkAttrs.getString("type");
                                int linkParameterSeparator = linkMimeType.indexOf(59);
                                if (linkParameterSeparator > 0) {
                                    // Parameters such as charset are not part of media type matching.
                                    linkMimeType = linkMimeType.substring(0, linkParameterSeparator);
                                }
                                String linkExt;
                                if (linkMimeType.toLowerCase().contains("application/octet-stream")) {
                                    linkExt = "";
                                } else {
                                    linkExt = imageCache.getExtensionFromMime(context, linkMimeType);
                                }
                                if (linkExt.isEmpty()) {
                                    linkExt = ViewUtils.getExtension(ViewUtils.getFileName(url));
                                }
                                if (linkExt.contains("/")) {
                                    linkExt = "";
                                }
                                linkExt = linkExt.toLowerCase();
                                if (!linkType.contains("alternate") && !linkType.contains("related")) {
                                    if (linkType.equals("up")) {
                                        type = LinkType.LINK_UP;
                                    } else if (linkType.equals("first")) {
                                        type = LinkType.LINK_FIRST;
                                    } else if (linkType.equals("last")) {
                                        type = LinkType.LINK_LAST;
                                    } else if (linkType.equals("previous")) {
                                        type = LinkType.LINK_PREV;
                                    } else if (linkType.equals("next")) {
                                        type = LinkType.LINK_NEXT;
                                    } else if (!linkType.contains("/acquisition")) {
                                        if (linkType.contains("image") || linkMimeType.contains("image/") || linkRel.equals("cover") || linkRel.equals("thumbnail")) {
                                            type = LinkType.IMAGE;
                                            if (linkType.contains("thumbnail")) {
                                                type = LinkType.IMAGE_THUMB;
                                            }
                                            if (url.contains("{")) {
                                                url = "";
                                            }
                                        }
                                    } else {
                                        // Only the first acquisition link with a known extension is kept.
                                        String fileExt = linkExt;
                                        if (fileExt.startsWith(".")) {
                                            fileExt = fileExt.substring(1);
                                        }
                                        if (!fileExt.isEmpty() && fields.getString("link.url_file").isEmpty()) {
                                            for (String ext : acquisitionExtensions) {
                                                if (fileExt.equalsIgnoreCase(ext)) {
                                                    fields.putString("link.url_file", url);
                                                    fields.putString("link.url_file_ext", linkExt);
                                                    break;
                                                }
                                            }
                                        }
                                        continue;
                                    }
                                    if (!url.isEmpty()) {
                                        if (type == LinkType.IMAGE) {
                                            fields.putString("link.url_image", url);
                                            fields.putString("link.url_image_ext", linkExt);
                                        } else if (type == LinkType.IMAGE_THUMB) {
                                            fields.putString("link.url_image_thumb", url);
                                            fields.putString("link.url_image_thumb_ext", linkExt);
                                        } else if (type == LinkType.LINK_UP) {
                                            fields.putString("link.url_up", url);
                                        } else if (type == LinkType.LINK_FIRST) {
                                            fields.putString("link.url_first", url);
                                        } else if (type == LinkType.LINK_LAST) {
                                            fields.putString("link.url_last", url);
                                        } else if (type == LinkType.LINK_PREV) {
                                            fields.putString("link.url_prev", url);
                                        } else if (type == LinkType.LINK_NEXT) {
                                            fields.putString("link.url_next", url);
                                        } else {
                                            fields.putString("link.type", type.name());
                                            fields.putString("link.url", url);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
                final String searchStart = "<OpenSearchDescription ";
                final String searchEnd = "</OpenSearchDescription>";
                if (extractBetween(value, content, linkIndex1, searchStart, searchEnd)) {
                    // Take the first search template of an OpenSearch description.
                    while (extractBetween(content, value, linkIndex1, "<Url ", ">")) {
                        KeyValueStore urlAttrs = new KeyValueStore();
                        if (HtmlRenderer.parseAttributes(content, urlAttrs, false)) {
                            if (authorPrefix.isEmpty()) {
                                linkKey = "link.";
                            } else {
                                linkKey = authorPrefix + "link.";
                            }
                            String template = urlAttrs.getString("template");
                            if (!template.isEmpty()) {
                                String searchTemplateUrl = resolveUrl(feedUrl, template);
                                fields.putString(linkKey + "url_search", searchTemplateUrl);
                                fields.putString("title", "Search");
                                break;
                            }
                        }
                    }
                }
            }
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    public static FeedEntry readEntry(String feedUrl, Context context, TextBuilder content, String openTag, int linkIndex) {
        KeyValueStore keyValueStore = new KeyValueStore();
        if (parseEntry(feedUrl, context, keyValueStore, content, linkIndex, openTag, "")) {
            keyValueStore.putString("type", EntryType.ENTRY.name());
            return buildEntry(context, keyValueStore);
        }
        return null;
    }

    public static boolean isOpdsFeed(Context context, TextBuilder root) {
        if (root.indexOfString(0, "<OpenSearchDescription", true) >= 0) {
            return true;
        }
        if (root.indexOfText(0, 100, "<entry", true) >= 0) {
            return true;
        }
        // A feed with a title also counts when it has no entries.
        if (root.indexOfString(0, "<feed", true) < 0) {
            return false;
        }
        return root.indexOfString(0, "<title", true) >= 0;
    }

    public static String entryToString(Context context, FeedEntry value) {
        try {
            KeyValueStore keyValueStore = new KeyValueStore();
            keyValueStore.putString("type", value.kind.name());
            keyValueStore.putString("id", value.entryId);
            keyValueStore.putString("title", value.title);
            keyValueStore.putString("content", value.content.replace("\n", "\u0007"));
            keyValueStore.putString("updated", value.published);
            keyValueStore.putString("language", value.language);
            keyValueStore.putString("summary", value.summary);
            keyValueStore.putString("icon", value.icon);
            if (value.categories != null) {
                int authorIndex = 0;
                while (authorIndex < value.categories.size()) {
                    Author author = value.categories.get(authorIndex);
                    if (author.name.isEmpty()) {
                        break;
                    }
                    int authorIndex2 = authorIndex + 1;
                    keyValueStore.putString("author.name." + authorIndex2, author.name);
                    keyValueStore.putString("author.value." + authorIndex2, author.value);
                    authorIndex = authorIndex2;
                }
            }
            if (value.links != null) {
                for (EntryLink link : value.links) {
                    if (link.type == LinkType.MENU_SELF) {
                        keyValueStore.putString("link.self.type", link.type.name());
                        keyValueStore.putString("link.self.url", link.url);
                        keyValueStore.putString("link.self.title", link.title);
                    } else if (link.type == LinkType.MENU_SEARCH) {
                        keyValueStore.putString("link.search.type", link.type.name());
                        keyValueStore.putString("link.search.url", link.url);
                        keyValueStore.putString("link.search.title", link.title);
                    } else if (link.type == LinkType.MENU_START) {
                        keyValueStore.putString("link.start.type", link.type.name());
                        keyValueStore.putString("link.start.url", link.url);
                        keyValueStore.putString("link.start.title", link.title);
                    }
                }
            }
            keyValueStore.putString("link.type", value.relation.name());
            keyValueStore.putString("link.url", value.href);
            keyValueStore.putString("link.url_file", value.name);
            keyValueStore.putString("link.url_file_ext", value.fileExtension);
            keyValueStore.putString("link.url_up", value.up);
            keyValueStore.putString("link.url_first", value.first);
            keyValueStore.putString("link.url_last", value.last);
            keyValueStore.putString("link.url_prev", value.previous);
            keyValueStore.putString("link.url_next", value.next);
            keyValueStore.putString("link.url_image", value.image);
            keyValueStore.putString("link.url_image_thumb", value.imageThumb);
            return keyValueStore.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static FeedEntry buildEntry(Context context, KeyValueStore source) {
        try {
            if (source.getString("title").isEmpty()) {
                return null;
            }
            FeedEntry result = new FeedEntry();
            result.kind = EntryType.fromName(source.getString("type"));
            result.entryId = source.getString("id");
            result.title = htmlToText(source.getString("title"));
            result.content = htmlToText(source.getString("content"));
            result.published = source.getString("updated");
            result.language = source.getString("language");
            result.summary = htmlToText(source.getString("summary"));
            result.icon = source.getString("icon");
            result.searchUrl = source.getString("link.url_search");
            StringBuilder authorNamesBuilder = new StringBuilder();
            int authorIndex = 1;
            for (int maxAuthors = source.size(); authorIndex <= maxAuthors; maxAuthors = maxAuthors) {
                String authorName = source.getString("author.name." + authorIndex);
                if (authorName.isEmpty()) {
                    break;
                }
                String authorUri = source.getString("author.value." + authorIndex);
                if (result.categories == null) {
                    result.categories = new ArrayList<>();
                    authorNamesBuilder.append(authorName);
                    result.sourceUrl = authorUri;
                } else {
                    if (authorNamesBuilder.length() > 0) {
                        authorNamesBuilder.append(',');
                    }
                    authorNamesBuilder.append(authorName);
                }
                result.categories.add(new Author(authorName, authorUri));
                authorIndex++;
            }
            // Comma-separated author names.
            result.author = authorNamesBuilder.toString();
            if (LinkType.fromName(source.getString("link.self.type")) != LinkType.NONE) {
                if (result.links == null) {
                    result.links = new ArrayList<>();
                }
                EntryLink entryLink = new EntryLink();
                entryLink.type = LinkType.fromName(source.getString("link.self.type"));
                entryLink.url = source.getString("link.self.url");
                entryLink.title = source.getString("link.self.title");
                result.links.add(entryLink);
            }
            if (LinkType.fromName(source.getString("link.search.type")) != LinkType.NONE) {
                if (result.links == null) {
                    result.links = new ArrayList<>();
                }
                EntryLink entryLink = new EntryLink();
                entryLink.type = LinkType.fromName(source.getString("link.search.type"));
                entryLink.url = source.getString("link.search.url");
                entryLink.title = source.getString("link.search.title");
                result.links.add(entryLink);
            }
            if (LinkType.fromName(source.getString("link.start.type")) != LinkType.NONE) {
                if (result.links == null) {
                    result.links = new ArrayList<>();
                }
                EntryLink entryLink = new EntryLink();
                entryLink.type = LinkType.fromName(source.getString("link.start.type"));
                entryLink.url = source.getString("link.start.url");
                entryLink.title = source.getString("link.start.title");
                result.links.add(entryLink);
            }
            result.relation = LinkType.fromName(source.getString("link.type"));
            result.href = source.getString("link.url");
            result.name = source.getString("link.url_file");
            result.fileExtension = source.getString("link.url_file_ext");
            result.up = source.getString("link.url_up");
            result.first = source.getString("link.url_first");
            result.last = source.getString("link.url_last");
            result.previous = source.getString("link.url_prev");
            result.next = source.getString("link.url_next");
            result.image = source.getString("link.url_image");
            result.imageThumb = source.getString("link.url_image_thumb");
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static FeedEntry entryFromString(Context context, String loaded) {
        try {
            KeyValueStore values = new KeyValueStore();
            values.loadChars(loaded.toCharArray());
            return buildEntry(context, values);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getBaseUrl(String url) {
        String decoded = ViewUtils.normalizePath(url);
        String decoded2 = ViewUtils.normalizePath(decoded);
        String tail = ViewUtils.getFileName(decoded2);
        if (tail.isEmpty()) {
            return decoded;
        }
        // A last segment with a dot is a file name, so its directory is the base.
        return tail.contains(".") ? ViewUtils.normalizePath(ViewUtils.getDirectory(decoded2)) : decoded2;
    }

    public static String htmlToText(String value) {
        TextBuilder text = new TextBuilder(value);
        int lengthBeforeEntities = text.size();
        HtmlTextUtils.unescapeAndTrim(text, false);
        if (lengthBeforeEntities != text.size()) {
            // Entity decoding may reveal new tags, so remove them once more.
            text.replaceAllBetween(0, "<br", ">", "\n", false);
            text.replaceAllBetween(0, "<", ">", "", false);
        }
        text.removeChar(0, '\r', false);
        text.replaceAllChars(0, (char) 7, '\n', false, false);
        return text.asString().trim();
    }

    public static String getHostUrl(String url) {
        String cleaned = ViewUtils.normalizePath(url);
        int scheme = cleaned.indexOf("//");
        if (scheme < 0) {
            return "";
        }
        int path = cleaned.indexOf("/", scheme + 2);
        if (path < 0) {
            return cleaned;
        }
        return ViewUtils.safeSubstring(cleaned, 0, path);
    }

    public static boolean extractBetween(TextBuilder output, TextBuilder content, int searchFrom, String startTag, String endTag) {
        // Cuts the first startTag..endTag block out of content into output.
        output.reset();
        int start = content.indexOfString(searchFrom, startTag, false);
        if (start < 0) {
            return false;
        }
        int end = content.indexOfString(start + startTag.length(), endTag, false);
        if (end < 0) {
            return false;
        }
        int afterEnd = end + endTag.length();
        output.setCharsRange(content.chars, start, afterEnd - start);
        TextBuilder original = new TextBuilder();
        original.assignFrom(content);
        content.reset();
        if (start > 0) {
            content.appendRange(original.chars, 0, start);
        }
        if (afterEnd < original.size()) {
            int afterLen = original.size() - afterEnd;
            content.appendRange(original.chars, afterEnd, afterLen);
        }
        return true;
    }

    public static void initAcquisitionExtensions() {
        if (!acquisitionExtensions.isEmpty()) {
            return;
        }
        String joined = AppPaths.getAllExtensions(false)
                + ";" + AppPaths.getDocumentExtensions()
                + ";" + AppPaths.getArchiveExtensions()
                + ";" + AppPaths.getComicExtensions()
                + ";" + AppPaths.getImageModeExtensions();
        List<String> unique = ViewUtils.splitToList(joined.toLowerCase(), 59);
        for (int i = unique.size() - 1; i >= 0; i--) {
            try {
                String ext = unique.get(i).trim();
                if (ext.startsWith(".")) {
                    ext = ext.substring(1).trim();
                }
                if (ext.isEmpty()) {
                    unique.remove(i);
                } else {
                    unique.set(i, ext);
                }
            } catch (Exception e) {
                // Ignore malformed extension values.
            }
        }
        acquisitionExtensions.clear();
        acquisitionExtensions.addAll(unique);
        if (acquisitionExtensions.isEmpty()) {
            // Defaults when no extensions are configured.
            acquisitionExtensions.add("txt");
            acquisitionExtensions.add("epub");
            acquisitionExtensions.add("fb2");
            acquisitionExtensions.add("mobi");
            acquisitionExtensions.add("azw");
            acquisitionExtensions.add("azw3");
            acquisitionExtensions.add("azw4");
            acquisitionExtensions.add("pdf");
            acquisitionExtensions.add("zip");
            acquisitionExtensions.add("rar");
            acquisitionExtensions.add("7z");
            acquisitionExtensions.add("arj");
            acquisitionExtensions.add("lzh");
            acquisitionExtensions.add("cbz");
            acquisitionExtensions.add("cbr");
            acquisitionExtensions.add("tif");
            acquisitionExtensions.add("tiff");
        }
    }

    public static void initImageCache(Context context) {
        if (imageCache == null) {
            MimeResolver resolver = new MimeResolver();
            imageCache = resolver;
            resolver.loadMimeTable(context);
        }
    }

    public static List<FeedEntry> parseFeed(Context context, TextBuilder feed, String feedUrl) {
        // Stop before processing a non-feed document.
        if (!isOpdsFeed(context, feed)) {
            return null;
        }
        int linkIndex4 = feed.indexOfString(0, "<entry", true);
        if (linkIndex4 < 0) {
            linkIndex4 = feed.size();
        }
        TextBuilder content = new TextBuilder();
        content.setCharsCount(feed.chars, linkIndex4);
        List<FeedEntry> arrayList = new ArrayList<>();
        FeedEntry entryParentEntry = readEntry(feedUrl, context, content, "", 0);
        if (entryParentEntry != null) {
            entryParentEntry.kind = EntryType.ROOT;
            arrayList.add(entryParentEntry);
        }
        if (feed.size() - linkIndex4 <= 0) {
            return arrayList;
        }
        try {
            content.setCharsRange(feed.chars, linkIndex4, feed.size() - linkIndex4);
            while (content.size() - 1 > 0) {
                FeedEntry nextEntry = parseNextEntry(feedUrl, context, content, 0);
                if (nextEntry == null) {
                    return arrayList;
                }
                nextEntry.kind = EntryType.ENTRY;
                arrayList.add(nextEntry);
            }
        } catch (Exception e) {
            // Keep entries that were already parsed.
        }
        return arrayList;
    }

    public static FeedEntry parseNextEntry(String feedUrl, Context context, TextBuilder content, int offset) {
        return readEntry(feedUrl, context, content, "entry", offset);
    }

    public static String resolveUrl(String base, String link) {
        if (base == null || base.isEmpty() || link == null || link.isEmpty()) {
            return link;
        }
        if (link.contains("://")) {
            return link;
        }
        String baseDir = ViewUtils.normalizePath(getBaseUrl(base));
        String hostPart = ViewUtils.normalizePath(getHostUrl(baseDir));
        if (link.startsWith("./")) {
            link = ViewUtils.removeFirstChars(link, 2);
        }
        if (link.startsWith("/")) {
            return ViewUtils.joinPath(hostPart, link);
        }
        if (link.startsWith("..")) {
            // Each leading ../ moves the base one directory up.
            while (link.startsWith("../")) {
                link = ViewUtils.removeFirstChars(link, 3);
                baseDir = ViewUtils.getParentPath(baseDir);
            }
            String relativeBaseDir = ViewUtils.normalizePath(baseDir);
            if (relativeBaseDir.isEmpty()) {
                return link;
            }
            return ViewUtils.joinPath(relativeBaseDir, link);
        }
        return ViewUtils.joinPath(baseDir, link);
    }

    public static String unescapeAmp(String value) {
        return value.replace("&amp;", "&");
    }
}
