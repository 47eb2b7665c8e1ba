/*
 * Builds the folder and file paths used for cached data: per-type folders under a base cache
 * folder, hashed file names for cached copies, two-character bucket folders that spread files out,
 * and paths for entries read from inside archives. The internal and external cache roots are
 * looked up once from the Context and kept in static fields. setBaseDir can replace the base
 * folder for all later calls. Cached copies go under the private FILE folder, which
 * getDefaultCacheDir passes to SafFileUtils.exists2 on each call.
 */
package app.cache;

import app.catalog.BookEntry;
import app.catalog.SafFileUtils;

import android.content.Context;

import java.util.List;

import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

public abstract class CachePaths extends CacheCleaner {
    /**
     * Internal cache root with a trailing slash; filled on the first getCacheDirPath call or
     * replaced by setBaseDir.
     */
    private static String internalCacheDir = "";
    /**
     * External cache root, filled on the first getExternalCacheDirPath call.
     */
    private static String externalCacheDir = "";
    /**
     * Base folder for the type folders when set; null means getDirPath derives it from the
     * internal cache root.
     */
    public static String cacheDir = null;


    /**
     * Folder names end with a slash so they can be appended directly. FILE_OLD and FILE_TEMP share
     * one folder, and every other value, NONE included, maps to ftp/.
     */
    public static String getTypeDirName(StorageType storageType) {
        if (storageType == StorageType.FILE) {
            return "local/";
        } else if (storageType == StorageType.FILE_OLD) {
            return "temp/";
        } else if (storageType == StorageType.FILE_TEMP) {
            return "temp/";
        } else if (storageType == StorageType.CACHE) {
            return "cache/";
        } else if (storageType == StorageType.ICON) {
            return "icon/";
        } else {
            return "ftp/";
        }
    }

    /**
     * With base B, FILE or ICON plus isPrivate gives B + local/ (or icon/) joined with the private
     * subfolder, while CACHE gives B + cache/ whatever isPrivate is. NONE gives the base itself,
     * and the result always ends with a slash.
     */
    public static String getDirPath(Context context, StorageType storageType, boolean isPrivate, boolean ensureExists) {
        String cacheBase = cacheDir;
        if (cacheBase == null) {
            cacheBase = ViewUtils.combinePath(getCacheDirPath(context), "/ezview/");
        }
        if (storageType != StorageType.NONE) {
            cacheBase += getTypeDirName(storageType);
            // Local files and icons get their own private subfolder
            if (isPrivate && (storageType == StorageType.FILE || storageType == StorageType.ICON)) {
                cacheBase = ViewUtils.combinePath(cacheBase, "ca240103");
            }
        }
        if (ensureExists) {
            SafFileUtils.exists2(context, cacheBase);
        }
        return ViewUtils.addTrailingSlash(cacheBase);
    }

    /**
     * For example, a/b?c becomes a_b_c.
     */
    public static String toSafeFileName(String str) {
        return sanitizeName(str).replace('/', '_');
    }

    public static String sanitizeName(String str) {
        return str.replace('?', '_');
    }

    public static String getCachedPath(Context context, String path) {
        return buildCachePath(context, path, true);
    }

    /**
     * Puts a bucket folder between the parent folder and the name; for example, /x/Photo.jpg
     * becomes /x/ph/Photo.jpg. The bucket comes from the name after sanitizing, and any exception
     * returns path unchanged.
     */
    public static String buildCachePath(Context context, String path, boolean ensureExists) {
        try {
            String dir = ViewUtils.getParentDir(path);
            String file = sanitizeName(ViewUtils.getFileName(path));
            String typeDir = ViewUtils.combinePath(dir, getPathPrefix(context, file));
            if (ensureExists) {
                SafFileUtils.exists2(context, typeDir);
            }
            return ViewUtils.combinePath(typeDir, file);
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * Maps a path inside an archive to a file under the default cache folder. It returns an empty
     * string when the path does not parse or on any exception. The whole path is lowercased before
     * parsing, so names that differ only in case share one cache file.
     */
    public static String resolveCachedFile(Context context, String path, boolean ensureExists) {
        String cacheRoot = ViewUtils.addTrailingSlash(getDefaultCacheDir(context));
        String raw = StoragePaths.resolveAbsolute(context, path);
        String uri = ViewUtils.normalizePath(ViewUtils.decodePath(raw));
        String lowerPath = sanitizeName(uri).toLowerCase();
        try {
            BookEntry book = BookEntry.parse(lowerPath);
            if (book == null) {
                return "";
            }
            String firstSegment = ViewUtils.getParentDir(book.getFirstSegment());
            // An archive that already sits under the cache folder is used as it is.
            if (!firstSegment.isEmpty()) {
                if (firstSegment.startsWith(cacheRoot)) {
                    return book.getFirstSegment();
                }
            }
            String zipPath = buildZipPath(context, book.getFirstSegment());
            List<String> extraSegments = book.getSegments();
            // With fewer than two segments, the target is the archive's own cached copy.
            if (extraSegments.size() < 2) {
                if (ensureExists) {
                    SafFileUtils.ensureExists(context, zipPath);
                }
                return zipPath;
            }
            String firstSegLower = ViewUtils.normalizePath(book.getFirstSegment());
            String ext = ViewUtils.getExtension(firstSegLower);
            String fileName = ViewUtils.hashName(firstSegLower) + ext;
            String prefixDir = getPathPrefix(context, fileName);
            String combined = fileName;
            if (!prefixDir.isEmpty()) {
                combined = prefixDir + "/" + fileName;
            }
            // Inner entries go under _all_zip_, then the bucket, then the hashed archive name.
            String basePath = ViewUtils.combinePath(cacheRoot, ViewUtils.combinePath("_all_zip_", combined));
            if (ensureExists) {
                SafFileUtils.exists2(context, basePath);
            }
            String lastSegment = book.getLastName();
            String zipDir = ViewUtils.combinePath(basePath, toSafeFileName(ViewUtils.getFileName(firstSegLower)));
            String base = ViewUtils.getFileName(zipDir);
            int i = extraSegments.size();
            // Walks backwards so that removals do not shift indexes still to be visited. Each kept
            // segment is replaced by its decoded form, and all of them are dropped when the
            // archive file name is empty.
            for (int i2 = i - 1; i2 >= 0; i2--) {
                String segmentName = ViewUtils.decodePath(extraSegments.get(i2));
                if (base.isEmpty()) {
                    extraSegments.remove(i2);
                } else {
                    extraSegments.set(i2, segmentName);
                }
            }
            if (!extraSegments.isEmpty()) {
                String lastInnerName = extraSegments.get(extraSegments.size() - 1);
                String chosenName = lastSegment;
                // When the last name matches the last inner segment, that segment is the file name
                // and the segments before it, from index 1, become _$fd$_ folders. Otherwise every
                // segment from index 1 becomes a folder and the last one also gives the name.
                // Segment 0 never becomes a folder.
                if (lastSegment.isEmpty() || !lastSegment.equals(lastInnerName)) {
                    for (int i3 = 1; i3 < extraSegments.size(); i3++) {
                        basePath = ViewUtils.combinePath(basePath, "_$fd$_" + extraSegments.get(i3));
                    }
                    chosenName = lastInnerName;
                } else {
                    for (int i4 = 1; i4 < extraSegments.size() - 1; i4++) {
                        basePath = ViewUtils.combinePath(basePath, "_$fd$_" + extraSegments.get(i4));
                    }
                }
                zipDir = ViewUtils.combinePath(basePath, chosenName);
                ext = ViewUtils.getExtension(chosenName);
            }
            String outPath = zipDir;
            // When the chosen name has no extension, .jpg is appended; for example, page1 becomes
            // page1.jpg.
            if (ext.isEmpty()) {
                outPath = zipDir + ".jpg";
            }
            if (ensureExists) {
                SafFileUtils.ensureExists(context, outPath);
            }
            return outPath;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Cached copy of a whole archive: the cache root, then the bucket, then a hash of the
     * normalized path plus its extension. Archives ending in .7z, matched ignoring case, sit one
     * level deeper under _all_zip_.
     */
    private static String buildZipPath(Context context, String archivePath) {
        String cacheRoot = ViewUtils.addTrailingSlash(getDefaultCacheDir(context));
        String uri = ViewUtils.normalizePath(archivePath);
        String ext = ViewUtils.getExtension(uri);
        String fileName = ViewUtils.hashName(uri) + ext;
        String prefixDir = getPathPrefix(context, fileName);
        String combined = fileName;
        if (!prefixDir.isEmpty()) {
            combined = prefixDir + "/" + fileName;
        }
        if (ViewUtils.endsWithIgnoreCase(uri, ".7z")) {
            combined = ViewUtils.combinePath("_all_zip_", combined);
        }
        return ViewUtils.combinePath(cacheRoot, combined);
    }

    /**
     * Returns a two-character lowercase bucket name. It returns an empty string for one fixed
     * database name and for names whose base name is shorter than two characters. For example,
     * Ab12.png gives ab, while _x1.png starts with a non-alphanumeric character, so the first two
     * characters of its hash are used. Names with the _$psd$_ prefix share that folder.
     */
    public static String getPathPrefix(Context context, String fileName) {
        if (fileName.equalsIgnoreCase("ezview_sync.db")) {
            return "";
        }
        String safeName = ViewUtils.getBaseName(fileName);
        if (safeName.length() < 2) {
            return "";
        }
        if (fileName.startsWith("_$psd$_")) {
            return "_$psd$_";
        }
        String prefix = ViewUtils.substring(fileName, 0, 2).toLowerCase();
        char[] chars = prefix.toCharArray();
        if (chars != null && chars.length >= 2) {
            if (!ViewUtils.isLetterOrDigit(chars[0]) || !ViewUtils.isLetterOrDigit(chars[1])) {
                return ViewUtils.substring(ViewUtils.hashName(fileName), 0, 2).toLowerCase();
            }
            return prefix;
        }
        return "";
    }

    /**
     * Looked up once; later calls return the stored value, which setBaseDir may have replaced.
     */
    public static String getCacheDirPath(Context context) {
        if (internalCacheDir == null || internalCacheDir.isEmpty()) {
            if (internalCacheDir == null || internalCacheDir.isEmpty()) {
                internalCacheDir = context.getCacheDir().getAbsolutePath();
            }
            if (internalCacheDir != null && !internalCacheDir.isEmpty()) {
                internalCacheDir = ViewUtils.addTrailingSlash(internalCacheDir);
            }
        }
        return internalCacheDir;
    }

    public static String getExternalCacheDirPath(Context context) {
        if (externalCacheDir == null || externalCacheDir.isEmpty()) {
            externalCacheDir = context.getExternalCacheDir().getAbsolutePath();
            if (externalCacheDir != null && !externalCacheDir.isEmpty()) {
                externalCacheDir = ViewUtils.addTrailingSlash(externalCacheDir);
            }
        }
        return externalCacheDir;
    }

    /**
     * The path is decoded and normalized, then slashes and question marks become underscores and
     * the result is lowercased before hashing. The extension of the cleaned path is appended, and
     * the file sits directly in the default cache folder.
     */
    public static String getCachePathFor(Context context, String original) {
        String cleaned = ViewUtils.normalizePath(ViewUtils.decodePath(original));
        String cacheRoot = ViewUtils.addTrailingSlash(getDefaultCacheDir(context));
        String ext = ViewUtils.getExtension(cleaned);
        String baseName = ViewUtils.hashName(cleaned.replace('/', '_').replace('?', '_').toLowerCase()) + ext;
        return cacheRoot + baseName;
    }

    public static String getCachePath(Context context, String original, long originalLength) {
        return getCachePathFor(context, original);
    }

    /**
     * The private FILE folder; ensureExists is true, so each call passes the folder to
     * SafFileUtils.exists2.
     */
    public static String getDefaultCacheDir(Context context) {
        return getTypeDirPath(context, StorageType.FILE, true);
    }

    public static String getTypeDir(Context context, StorageType storageType) {
        return getTypeDirPath(context, storageType, true);
    }

    public static String getTypeDirPath(Context context, StorageType storageType, boolean ensureExists) {
        return getDirPath(context, storageType, true, ensureExists);
    }

    /**
     * True when path, after stripping a root alias, starts with the private FILE folder. The match
     * is case-sensitive, and any exception gives false.
     */
    public static boolean isInCacheDir(Context context, String path) {
        try {
            String pathAbs = StoragePaths.stripRootAlias(context, path);
            String cacheDir = ViewUtils.addTrailingSlash(getTypeDir(context, StorageType.FILE));
            return pathAbs.startsWith(cacheDir);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Sets both the base folder and the stored internal root, so getDirPath and getCacheDirPath
     * use the new folder from then on. trimAllCaches then trims that folder as its internal root.
     */
    public static void setBaseDir(Context context, String rootDir) {
        if (rootDir == null) {
            rootDir = context.getCacheDir().getAbsolutePath();
        }
        String cacheDir = ViewUtils.combinePath(rootDir, "/ezview/");
        internalCacheDir = cacheDir;
        CachePaths.cacheDir = cacheDir;
        SafFileUtils.exists2(context, cacheDir);
    }

    public static boolean isCacheDir(Context context, String path) {
        return isInCacheDir(context, path);
    }

    /**
     * The cache file for a file derived from path (such as one strip of a tall image): the hashed
     * name in the default cache folder, placed in its two-character bucket folder.
     */
    public static String getCacheFile(Context context, String path, boolean ensureExists) {
        // The bucket comes from the hashed name, so it is the name's first two characters
        // lowercased, or two characters of a further hash when those are not letters or digits.
        return buildCachePath(context, getCachePathFor(context, path), ensureExists);
    }
}
