/*
 * Loads OPDS catalog feeds over the web, caches the parsed entries and discovers the catalog's
 * search URL template. loadFeed answers from readCachedFeed when it can; otherwise it downloads
 * with the current server's credentials, parses through the inherited parseFeed, saves on executor
 * and reports to the FeedCallback. fetchFeed downloads a search description and takes its first
 * entry's searchUrl as the template. searchWithTemplate fills {searchTerms} with the encoded
 * query. baseUrl, searchTemplate and server are instance state that these calls read and
 * overwrite.
 */
package opds;

import app.prefs.TextBuilder;

import app.catalog.FileValidator;
import app.catalog.SafFileUtils;

import android.content.Context;

import com.alvario.easyview.MyApp;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.cache.CacheCleaner;
import app.cache.CachePaths;

import app.download.BackgroundTask;
import app.download.DownloadListener;
import app.download.FileDownloader;
import app.download.SimpleWebDownloader;

import app.remote.StorageType;
import app.remote.ViewUtils;

import app.settings3.AppMessage;

import app.viewer.CacheManager;

public class CatalogLoader extends OpdsParser {

    /**
     * saveEntries reads getLastTouched from this task before building the text and checks
     * isAllowedAt with that marker before writing.
     */
    public final BackgroundTask executor;
    /**
     * Fetches feed text for loadFeed, fetchFeed and searchWithTemplate. Each onComplete reads the
     * downloaded text back from this one object with exportTo.
     */
    private final SimpleWebDownloader downloader;
    /**
     * Downloads entry icons for fetchEntry. setServer gives it the same credentials as downloader.
     */
    private final FileDownloader secondaryDownloader;

    /**
     * Search URL with a {searchTerms} placeholder. Empty means not yet known, and search then
     * routes through fetchFeed to discover it.
     */
    public String searchTemplate;
    /**
     * Normalized form of the last absolute URL passed to setBaseUrl. Relative links are resolved
     * against it, and it stays empty until such a URL arrives.
     */
    private String baseUrl;
    private DictionaryEntry server;

    /**
     * Static, so it is shared by every loader. It is set before the check runs, so a check that
     * throws is not retried.
     */
    private static boolean iconsChecked = false;

    public CatalogLoader() {
        this.executor = new BackgroundTask();
        this.downloader = new SimpleWebDownloader();
        this.secondaryDownloader = new FileDownloader();
        this.searchTemplate = "";
        this.baseUrl = "";
        this.server = null;
    }
    /**
     * Returns empty for a null entry or an empty file name. Otherwise the path is the FTP-type
     * cache directory, then serverKey, then the file name; for example serverKey "cat" and file
     * "war_war.epub" give dir/cat/war_war.epub.
     */
    public static String buildEntryPath(Context context, String serverKey, FeedEntry entry) {
        if (entry == null) return "";

        String fileName = entry.buildFileName();

        if (fileName.isEmpty()) return "";

        String dirPath = ViewUtils.joinPath(CachePaths.getTypeDirPath(context, StorageType.FTP, true), serverKey);

        SafFileUtils.exists2(context, dirPath);

        return ViewUtils.joinPath(dirPath, fileName);
    }

    /**
     * Maps an icon URL to a file under server_icon in the ICON cache directory. The file name is
     * normalizeName of the whole URL plus its extension, or ".ico" when the URL has none. A null
     * or empty URL, or any exception, gives "", which fetchEntry treats as nothing to download.
     */
    public static String getIconPath(Context context, String serverKey, String iconUrl) {
        try {
            if (iconUrl != null && !iconUrl.isEmpty()) {
                String ext = ViewUtils.getExtension(iconUrl);
                if (ext.isEmpty()) ext = ".ico";
                String safeName = ViewUtils.normalizeName(iconUrl) + ext;
                // Once per process, clean up the server_icon folder under the OPDS directory
                if (!iconsChecked) {
                    iconsChecked = true;
                    String dir = ViewUtils.joinPath(CachePaths.getTypeDirPath(context, StorageType.OPDS, false), "server_icon");
                    FileValidator fc = new FileValidator(context, dir);
                    if (fc.isValid()) {
                        Thread thread = new Thread(() -> trimIcons(context, dir));
                        SafFileUtils.deleteFile(context, dir);
                        thread.start();
                    }
                }
                String iconDir = ViewUtils.joinPath(CachePaths.getTypeDirPath(context, StorageType.ICON, true), "server_icon");
                return ViewUtils.joinPath(iconDir, safeName);
            }
        } catch (Exception e) {
        }
        return "";
    }
    private static void trimIcons(Context context, String dir) {
        CacheCleaner.trimDir(context, dir, 100L, 100L, true, 100L);
    }

    /**
     * Serializes each entry with entryToString and drops null or empty lines. It writes the joined
     * text through CacheManager under dirPath and filePath, the key pair readCachedFeed reads.
     * Nothing is written when isAllowedAt rejects the marker taken before serializing. Exceptions
     * are swallowed and leave the cache unwritten.
     */
    private void saveEntries(List entries, Context context, String dirPath, String filePath) {
        try {
            long marker = executor.getLastTouched();
            List<String> lines = new ArrayList<>();
            FeedEntry entry;
            String line;
            for (Object obj : entries) {
                entry = (FeedEntry) obj;
                line = entryToString(context, entry);
                if (line != null && !line.isEmpty()) lines.add(line);
            }
            if (!executor.isAllowedAt(marker)) return;
            String text = ViewUtils.joinLines(lines);
            CacheManager.hasEntry(context, dirPath, filePath, text);
        } catch (Exception e) {
        }
    }
    /**
     * Every hook does nothing by default, so callers override only what they need. This class
     * calls onLoaded only with non-empty lists.
     */
    public static abstract class FeedCallback {
        public void onProgressStart(long current, long total) {
        }
        public void onProgress(long current, long total) {
        }
        public void onProgressEnd(long current, long total) {
        }
        public void onError(String text) {
        }
        public void onLoaded(List entries) {
        }
    }
    /**
     * Receives the first entry of the feed loaded by fetchEntry, or an error text.
     */
    public interface EntryCallback {
        void onEntry(FeedEntry entry);
        void onError(String text);
    }
    /**
     * This method and cancelAll act only on downloader; icon downloads on secondaryDownloader keep
     * going.
     */
    public void cancelPending() {
        try { downloader.cancel(); } catch (Exception e) {
        }
    }
    public void cancelAll() {
        try { downloader.abort(); } catch (Exception e) {
        }
    }

    /**
     * Returns true when cached entries were delivered synchronously, otherwise the result of
     * startDownload, and false after any exception. Results can also arrive later through callback
     * from the downloader's listener.
     */
    public boolean loadFeed(Context context, String parentPath, String url, boolean indeterminate, FeedCallback callback) {
        try {
            if (indeterminate) {
                MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY, new String[0]);
            }
            // Links taken from XML may still carry "&amp;", so it is unescaped before resolving.
            url = url.replace("&amp;", "&");
            // setBaseUrl ignores non-absolute text. An absolute url therefore becomes the base,
            // while a relative one resolves against the previous base. The resolved URL then
            // becomes the base for this feed.
            setBaseUrl(url);
            String resolvedUrl = resolveUrl(url);
            setBaseUrl(resolvedUrl);

            try {
                // A non-empty cached list skips the network entirely. A cache error or miss falls
                // through to the download.
                List cached = readCachedFeed(context, parentPath, resolvedUrl);
                if (cached != null && !cached.isEmpty()) {
                    MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
                    callback.onLoaded(cached);
                    // This may start fetchFeed to discover the search template, and fetchFeed
                    // reports through the same callback.
                    handleSearchEntries(context, parentPath, cached, callback);
                    return true;
                }
            } catch (Exception e) {
            }

            if (server != null) {
                downloader.setCredentials(server.getAccount(), server.getToken(), server.isPinned());
            } else {
                downloader.setCredentials("", "", true);
            }

            return downloader.startDownload(context, resolvedUrl, new DownloadListener() {

                // Each listener method runs the DownloadListener default and then forwards to
                // callback. Exceptions thrown by the callback are swallowed there and do not reach
                // the downloader.
                @Override
                public void onProgressStart(long current, long total) {
                    try {
                        super.onProgressStart(current, total);
                        callback.onProgressStart(current, total);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onProgress(long current, long total) {
                    try {
                        super.onProgress(current, total);
                        callback.onProgress(current, total);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onProgressEnd(long current, long total) {
                    try {
                        super.onProgressEnd(current, total);
                        callback.onProgressEnd(current, total);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(String error) {
                    try {
                        // The delayed-progress message is closed on error and on completion,
                        // whether or not indeterminate opened it.
                        MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
                        super.onError(error);
                        callback.onError(error);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
                        super.onComplete();
                        TextBuilder tb = new TextBuilder();
                        // Copies the downloaded text from downloader into tb, then parses it with
                        // the resolved URL.
                        getDownloader(CatalogLoader.this).exportTo(context, tb);
                        List entries = parseFeed(context, tb, resolvedUrl);
                        // A null or empty parse is reported as an error, and nothing is cached.
                        if (entries == null || entries.isEmpty()) {
                            callback.onError("Sever error");
                            return;
                        }
                        // Caching is queued on executor, so callback.onLoaded does not wait for
                        // the write.
                        saveEntriesAsync(context, parentPath, resolvedUrl, entries);
                        callback.onLoaded(entries);
                        handleSearchEntries(context, parentPath, entries, callback);
                    } catch (Exception e) {
                        callback.onError("Sever error");
                    }
                }

            });

        } catch (Exception e) {
            MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
        }
        // Reached only after an exception, because every path inside the try returns.
        return false;
    }

    /**
     * URLEncoder turns "war & peace" into "war+%26+peace". Without a known template the url is
     * downloaded to discover one; otherwise the template is used directly.
     */
    public boolean search(Context context, String parentPath, String url, String query, boolean indeterminate, FeedCallback callback) {
        try {
            if (indeterminate) {
                MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY, new String[0]);
            }
            url = url.replace("&amp;", "&");
            String resolvedUrl = resolveUrl(url);
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            return searchTemplate.isEmpty()
                    ? fetchFeed(context, parentPath, resolvedUrl, encodedQuery, callback)
                    : searchWithTemplate(context, parentPath, searchTemplate, encodedQuery, indeterminate, callback);
        } catch (Exception e) {
            MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
        }
        return false;
    }

    /**
     * Loads through loadFeed, always with the progress message, and reports only the first entry.
     * It then downloads the icon with secondaryDownloader to the path getIconPath gives, unless
     * that path is empty or SafFileUtils.isRecent accepts the existing file.
     */
    public boolean fetchEntry(final Context context, final String parentPath, String url, final EntryCallback callback) {
        try {
            url = url.replace("&amp;", "&");
            setBaseUrl(url);
            String resolvedUrl = resolveUrl(url);
            return loadFeed(context, parentPath, resolvedUrl, true, new FeedCallback() {
                @Override
                public void onError(String error) {
                    try {
                        super.onError(error);
                        callback.onError("Server error");
                    } catch (Exception e) {
                    }
                }
                @Override
                public void onLoaded(List entries) {
                    try {
                        super.onLoaded(entries);
                        // loadFeed calls onLoaded only with non-empty lists, so index 0 exists.
                        FeedEntry entry = (FeedEntry) entries.get(0);
                        callback.onEntry(entry);
                        String iconUrl = entry.icon;
                        String iconPath = getIconPath(context, parentPath, entry.href);
                        if (iconPath.isEmpty() || SafFileUtils.isRecent(context, iconPath)) return;
                        getSecondaryDownloader(CatalogLoader.this).download(iconUrl, iconPath, new DownloadListener(){
                            @Override
                            public void onComplete() {
                                super.onComplete();
                            }
                        });
                    } catch (Exception e) {
                        callback.onError("Server error");
                    }
                }
            });
        } catch (Exception e) {
            MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
        }
        return false;
    }

    /**
     * Returns a new FileDownloader with the current server's credentials, or empty ones and the
     * flag true when no server is set. Later setServer calls do not update it.
     */
    public FileDownloader createAuthenticatedClient() {
        FileDownloader secondaryClient = new FileDownloader();
        if (server != null) {
            secondaryClient.setCredentials(server.getAccount(), server.getToken(), server.isPinned());
        } else {
            secondaryClient.setCredentials("", "", true);
        }
        return secondaryClient;
    }
    static SimpleWebDownloader getDownloader(CatalogLoader parser) {
        return parser.downloader;
    }
    static FileDownloader getSecondaryDownloader(CatalogLoader parser) {
        return parser.secondaryDownloader;
    }

    public void setBaseUrl(String url) {
        // Only text containing "://" replaces the base. Relative URLs leave it unchanged, so
        // resolveUrl keeps resolving against the last absolute URL.
        if (!url.contains("://")) return;
        baseUrl = ViewUtils.normalizeUrl(url);
    }
    public String resolveUrl(String url) {
        // Resolves through the inherited two-argument resolveUrl. Before any absolute URL has been
        // set, the base is empty.
        return resolveUrl(baseUrl, url);
    }
    /**
     * Applies the entry's account, token and pinned flag to both downloaders; null sets empty
     * strings with the flag true. loadFeed and createAuthenticatedClient read the same field
     * later.
     */
    public void setServer(DictionaryEntry entry) {
        this.server = entry;
        if (server != null) {
            downloader.setCredentials(server.getAccount(), server.getToken(), server.isPinned());
            secondaryDownloader.setCredentials(server.getAccount(), server.getToken(), server.isPinned());
        } else {
            downloader.setCredentials("", "", true);
            secondaryDownloader.setCredentials("", "", true);
        }
    }

    /**
     * The URL actually fetched comes from the searchTemplate field, not the template argument. The
     * argument is resolved only to pass to parseFeed, and it goes to fetchFeed unresolved when the
     * field is empty.
     */
    protected boolean searchWithTemplate(Context context, String parentPath, String template, String query, boolean indeterminate, FeedCallback callback) {
        try {
            if (indeterminate) {
                MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY, new String[0]);
            }
            template = template.replace("&amp;", "&");
            String resolved = resolveUrl(template);
            if (searchTemplate.isEmpty()) {
                return fetchFeed(context, parentPath, template, query, callback);
            }
            // The resolved template is written back to the field. With query "war+%26+peace",
            // "...q={searchTerms}" becomes "...q=war+%26+peace".
            searchTemplate = resolveUrl(searchTemplate);
            String fullUrl = searchTemplate.replace("{searchTerms}", query);
            return downloader.startDownload(context, fullUrl, new DownloadListener() {

                @Override
                public void onProgressStart(long current, long total) {
                    try {
                        super.onProgressStart(current, total);
                        callback.onProgressStart(current, total);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onProgress(long current, long total) {
                    try {
                        super.onProgress(current, total);
                        callback.onProgress(current, total);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onProgressEnd(long current, long total) {
                    try {
                        super.onProgressEnd(current, total);
                        callback.onProgressEnd(current, total);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(String error) {
                    try {
                        MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
                        super.onError(error);
                        callback.onError(error);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
                        super.onComplete();
                        TextBuilder tb = new TextBuilder();
                        getDownloader(CatalogLoader.this).exportTo(context, tb);
                        List entries = parseFeed(context, tb, resolved);
                        if (entries == null || entries.isEmpty()) {
                            callback.onError("Sever error");
                            return;
                        }
                        // Search results are delivered without being cached, unlike loadFeed.
                        callback.onLoaded(entries);
                    } catch (Exception e) {
                        callback.onError("Sever error");
                    }
                }

            });
        } catch (Exception e) {
            MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
        }
        return false;
    }
    /**
     * Always shows the delayed-progress message. The first parsed entry's searchUrl, resolved
     * against the current base, becomes searchTemplate and is saved for parentPath through
     * saveOpdsSearchKey. A query of two or more characters is then run through searchWithTemplate;
     * a successful discovery never calls onLoaded itself.
     */
    protected boolean fetchFeed(final Context context, final String parentPath, String url, final String query, final FeedCallback callback) {
        try {
            MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY, new String[0]);
            url = url.replace("&amp;", "&");
            final String resolvedUrl = resolveUrl(url);

            return downloader.startDownload(context, resolvedUrl, new DownloadListener() {

                @Override
                public void onProgressStart(long current, long total) {
                    try {
                        super.onProgressStart(current, total);
                        callback.onProgressStart(current, total);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onProgress(long current, long total) {
                    try {
                        super.onProgress(current, total);
                        callback.onProgress(current, total);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onProgressEnd(long current, long total) {
                    try {
                        super.onProgressEnd(current, total);
                        callback.onProgressEnd(current, total);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(String error) {
                    try {
                        MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
                        super.onError(error);
                        callback.onError(error);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onComplete() {
                    try {
                        MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
                        super.onComplete();
                        TextBuilder tb = new TextBuilder();
                        getDownloader(CatalogLoader.this).exportTo(context, tb);
                        List entries = parseFeed(context, tb, resolvedUrl);

                        if (entries == null || entries.isEmpty()) {
                            callback.onError("Sever error");
                            return;
                        }
                        FeedEntry firstEntry = (FeedEntry) entries.get(0);
                        searchTemplate = firstEntry.searchUrl;
                        searchTemplate = resolveUrl(searchTemplate);
                        if (searchTemplate == null || searchTemplate.isEmpty()) {
                            callback.onError("Sever error");
                            return;
                        }

                        MyApp.instance.saveOpdsSearchKey(context, parentPath, searchTemplate);
                        // An empty or one-character query, such as the "" handleSearchEntries
                        // passes, stops after discovering the template.
                        if (query.isEmpty() || query.length() <= 1) return;
                        searchWithTemplate(context, parentPath, searchTemplate, query, true, callback);

                    } catch (Exception e) {
                        callback.onError("Sever error");
                    }
                }

            });

        } catch (Exception e) {
            MyApp.instance.showMessage(AppMessage.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
        }
        return false;
    }

    // Without a known search template, loads it from the feed's search entry
    public boolean handleSearchEntries(Context context, String parentPath, List entries, FeedCallback callback) {
        if (entries == null || entries.isEmpty()) return false;
        try {
            if (searchTemplate.isEmpty()) {
                searchTemplate = MyApp.instance.getFtpOpdsSearchList(context).getString(parentPath);
            }
            if (!searchTemplate.isEmpty()) return false;
            FeedEntry firstEntry = (FeedEntry) entries.get(0);
            String nextUrl = firstEntry.next;
            if (nextUrl != null && !nextUrl.isEmpty()) return false;
            String lastUrl = firstEntry.last;
            if (lastUrl != null && !lastUrl.isEmpty()) return false;
            FeedEntry entry;
            for (Object obj : entries) {
                entry = (FeedEntry) obj;
                if (entry.kind == EntryType.SEARCH) {
                    return fetchFeed(context, parentPath, entry.href, "", callback);
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Rebuilds entries from the lines saveEntries wrote, skipping lines entryFromString rejects.
     * Returns null, never an empty list, when nothing usable is cached or on any exception.
     */
    public List readCachedFeed(Context context, String parentPath, String filePath) {
        try {
            String text = CacheManager.readCacheEntryByKey(context, parentPath, filePath);
            if (text == null || text.isEmpty()) return null;
            List lines = ViewUtils.parseLines(text);
            if (lines == null || lines.isEmpty()) return null;
            List entries = new ArrayList();
            String line;
            for (Object obj : lines) {
                line = (String) obj;
                FeedEntry entry = entryFromString(context, line);
                if (entry != null) entries.add(entry);
            }
            if (entries.isEmpty()) return null;
            return entries;
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * Returns at once. A null list is ignored, and a failure to queue the save is swallowed.
     */
    public void saveEntriesAsync(Context context, String parentPath, String filePath, List entries) {
        if (entries == null) return;
        try {
            executor.execute(() -> saveEntries(entries, context, parentPath, filePath));
        } catch (Exception e) {
        }
    }

    public void setCatalog(DictionaryEntry entry) {
        setServer(entry);
    }

    public boolean fetch(Context context, String parentPath, String url, EntryCallback callback) {
        return fetchEntry(context, parentPath, url, callback);
    }
}
