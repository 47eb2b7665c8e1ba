/*
 * Opens an archive file through one ArchiveBase handler and then lists, reads and extracts its
 * entries. open detects the archive type from the path and dispatches to a per-format method. That
 * method tries one or more implementation classes in turn, usually reading from the stream first
 * and then from the path. A missing class moves on to the next attempt, while an exception whose
 * message mentions a password sets needsPassword and ends the chain. The instance fields handler,
 * format, path and needsPassword link opening to the later reads. The static lastPasswordPath and
 * BookController.lastPath record which archive asked for a password, and extractArchive runs the
 * whole flow into a folder while reporting to an ExtractListener.
 */
package app.archive;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.remote.ViewUtils;
import app.cache.CachePaths;
import app.catalog.AppPaths;
import app.catalog.SafFileUtils;
import app.catalog.CacheManager;
import app.remote.StoragePaths;
import app.prefs.ByteBuffer;
import app.book.BookController;

import net.sf.sevenzipjbinding.ArchiveFormat;

/**
 * Only extractFile is synchronized; every other method reads and replaces handler without a lock,
 * so one reader is meant to be driven from one thread at a time or guarded by the caller.
 */
public class ArchiveReader {
    public String label = "";
    /**
     * Stays null until an open attempt succeeds, and open and closeArchive set it back to null.
     * Every public accessor below checks it and returns a neutral value (-1, false, null or "")
     * when nothing is open.
     */
    private ArchiveBase handler = null;
    /**
     * Starts as AUTO, so the first open whose detected type differs calls reset. With a null
     * handler that reset does nothing.
     */
    private ArchiveBase.ArchiveType format = ArchiveBase.ArchiveType.AUTO;
    /**
     * Set by each open call to the path it was given. openDefault reopens it, and isValid,
     * tryPassword, extractFile and extractEntryTo use it as the ArchiveCache key and as the value
     * stored in lastPasswordPath.
     */
    private String path = "";
    /**
     * While true, extractFile retries a failed entry using only its file name, and the flag is
     * handed to the handler before every read.
     */
    private boolean useNameFallback = true;
    /**
     * Cleared at the start of every implementation attempt and after a successful extraction. It
     * is set by handlePasswordError, or after a failed read when the handler's own needsPassword
     * field is true.
     */
    private boolean needsPassword = false;
    /**
     * Static and shared by all readers. It is emptied on a successful open or extraction and on
     * any open error, and it is set to the archive path whenever a password is found to be needed.
     */
    public static String lastPasswordPath = "";
    /**
     * Has effect only for archives detected as SEVEN_ZIP (see isSevenZipMode). For every other
     * type the implementations receive false as their first argument.
     */
    private final boolean sevenZipMode;

    public ArchiveReader(boolean sevenZipMode) {
        this.sevenZipMode = sevenZipMode;
    }

    /**
     * Gives the cache location of one entry of an archive: the archive's folder under the shared
     * cache directory, joined with the entry path from resolveEntryPath.
     */
    public static String resolveEntry(Context context, String archivePath, String entry) {
        String cacheDir = getCacheDir(context, archivePath);
        return resolveEntryPath(context, cacheDir, entry);
    }

    public static String resolveEntryPath(Context context, String dir, String entry) {
        // Entries that do not already start with the app root path get the prefix from
        // CachePaths.getPathPrefix; an empty prefix leaves them as they are. Example: prefix "p"
        // with entry "a/b.jpg" gives "p/a/b.jpg", which is then joined onto dir.
        if (!ViewUtils.startsWith(entry, AppPaths.getRootPath())) {
            String pathPrefix = CachePaths.getPathPrefix(context, entry);
            if (!pathPrefix.isEmpty()) {
                entry = pathPrefix + "/" + entry;
            }
        }
        return ViewUtils.joinPath(dir, entry);
    }

    public static String getAllZipDir(Context context) {
        String defaultCacheDir = CachePaths.getDefaultCacheDir(context);
        // All extracted archives share the subfolder "_all_zip_" under the normalized default
        // cache directory.
        return ViewUtils.joinPath(ViewUtils.normalizePath(defaultCacheDir), "/_all_zip_/");
    }

    public static String getCacheDir(Context context, String archivePath) {
        String allZipDir = getAllZipDir(context);
        // The per-archive folder is named after the last path component of the archive's cache
        // path, and the joined result is mapped once more through CachePaths.getCachedPath.
        String fileName = ViewUtils.getFileName(CachePaths.getCachePathFor(context, archivePath));
        return CachePaths.getCachedPath(context, ViewUtils.joinPath(allZipDir, fileName));
    }

    /**
     * Makes a single attempt with no separate by-path retry, and passes the stream as given, which
     * may be null. Every failure returns false. A password error leaves needsPassword true, so the
     * caller can tell it apart with isPasswordRequired.
     */
    private boolean openSevenZip(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        try {
            // The cache entry is written before the constructor runs, and each failure branch
            // below removes it again.
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new SevenZipArchive2(sevenZip, stream, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            try {
                // handlePasswordError catches its own exceptions, so the inner catch only covers a
                // failure of ArchiveCache.remove.
                handlePasswordError(path, e);
                if (!this.needsPassword) {
                    ArchiveCache.remove(path);
                    return false;
                }
                return false;
            } catch (Exception inner) {
                ArchiveCache.remove(path);
                return false;
            }
        }
    }

    /**
     * Makes up to two attempts: first from the stream when one was given, then with a null stream
     * so the implementation opens the file by its path. A password error in the stream attempt
     * returns at once, so no by-path attempt is made for an archive that needs a password.
     */
    private boolean openArj(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        if (stream != null) {
            try {
                ArchiveCache.save(path, primary);
                this.needsPassword = false;
                this.handler = new ArjArchive(sevenZip, stream, path, autoLoad);
                return true;
            } catch (NoClassDefFoundError ignored) {
                // fall back to opening the file by path
            } catch (Exception e) {
                handlePasswordError(path, e);
                if (this.needsPassword) {
                    return false;
                }
            }
        }
        // Reached when there was no stream, when the class was missing, or when the stream attempt
        // failed for a reason other than a password.
        try {
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new ArjArchive(sevenZip, null, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            handlePasswordError(path, e);
            if (!this.needsPassword) {
                ArchiveCache.remove(path);
                return false;
            }
            return false;
        }
    }

    /**
     * Follows the same two-step order as openArj with Bzip2Archive. The stream step is skipped
     * whenever open dropped the stream because ArchiveBase.isAvailable() was false.
     */
    private boolean openBzip2(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        if (stream != null) {
            try {
                ArchiveCache.save(path, primary);
                this.needsPassword = false;
                this.handler = new Bzip2Archive(sevenZip, stream, path, autoLoad);
                return true;
            } catch (NoClassDefFoundError ignored) {
                // fall back to opening the file by path
            } catch (Exception e) {
                handlePasswordError(path, e);
                if (this.needsPassword) {
                    return false;
                }
            }
        }
        // The by-path attempt is the last one; after it, failure leaves needsPassword as
        // handlePasswordError set it.
        try {
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new Bzip2Archive(sevenZip, null, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            handlePasswordError(path, e);
            if (!this.needsPassword) {
                ArchiveCache.remove(path);
                return false;
            }
            return false;
        }
    }

    /**
     * Follows the same two-step order with CabArchive: from the stream if present, then from the
     * path, stopping early only on a password error.
     */
    private boolean openCab(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        if (stream != null) {
            try {
                ArchiveCache.save(path, primary);
                this.needsPassword = false;
                this.handler = new CabArchive(sevenZip, stream, path, autoLoad);
                return true;
            } catch (NoClassDefFoundError ignored) {
                // fall back to opening the file by path
            } catch (Exception e) {
                handlePasswordError(path, e);
                if (this.needsPassword) {
                    return false;
                }
            }
        }
        try {
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new CabArchive(sevenZip, null, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            handlePasswordError(path, e);
            if (!this.needsPassword) {
                ArchiveCache.remove(path);
                return false;
            }
            return false;
        }
    }

    /**
     * Follows the same two-step order with ChmArchive. Only the final by-path failure removes the
     * cache entry inside this method; open removes it again on any false result.
     */
    private boolean openChm(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        if (stream != null) {
            try {
                ArchiveCache.save(path, primary);
                this.needsPassword = false;
                this.handler = new ChmArchive(sevenZip, stream, path, autoLoad);
                return true;
            } catch (NoClassDefFoundError ignored) {
                // fall back to opening the file by path
            } catch (Exception e) {
                handlePasswordError(path, e);
                if (this.needsPassword) {
                    return false;
                }
            }
        }
        try {
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new ChmArchive(sevenZip, null, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            handlePasswordError(path, e);
            if (!this.needsPassword) {
                ArchiveCache.remove(path);
                return false;
            }
            return false;
        }
    }

    /**
     * Never uses the stream: the archive is always opened by path through ZipArchive with a null
     * stream.
     */
    private boolean openEgg(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        try {
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new ZipArchive(sevenZip, null, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            handlePasswordError(path, e);
            if (!this.needsPassword) {
                ArchiveCache.remove(path);
                return false;
            }
            return false;
        }
    }

    /**
     * Makes one attempt and passes the stream straight through, so a null stream reaches
     * GzipArchive2 as well, with no separate by-path retry.
     */
    private boolean openGz(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        try {
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new GzipArchive2(sevenZip, stream, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            handlePasswordError(path, e);
            if (!this.needsPassword) {
                ArchiveCache.remove(path);
                return false;
            }
            return false;
        }
    }

    /**
     * Follows the same two-step order with IsoArchive, stream first and then path.
     */
    private boolean openIso(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        if (stream != null) {
            try {
                ArchiveCache.save(path, primary);
                this.needsPassword = false;
                this.handler = new IsoArchive(sevenZip, stream, path, autoLoad);
                return true;
            } catch (NoClassDefFoundError ignored) {
                // fall back to opening the file by path
            } catch (Exception e) {
                handlePasswordError(path, e);
                if (this.needsPassword) {
                    return false;
                }
            }
        }
        try {
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new IsoArchive(sevenZip, null, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            handlePasswordError(path, e);
            if (!this.needsPassword) {
                ArchiveCache.remove(path);
                return false;
            }
            return false;
        }
    }

    /**
     * Follows the same two-step order with LzhArchive, stream first and then path.
     */
    private boolean openLzh(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        if (stream != null) {
            try {
                ArchiveCache.save(path, primary);
                this.needsPassword = false;
                this.handler = new LzhArchive(sevenZip, stream, path, autoLoad);
                return true;
            } catch (NoClassDefFoundError ignored) {
                // fall back to opening the file by path
            } catch (Exception e) {
                handlePasswordError(path, e);
                if (this.needsPassword) {
                    return false;
                }
            }
        }
        try {
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new LzhArchive(sevenZip, null, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            handlePasswordError(path, e);
            if (!this.needsPassword) {
                ArchiveCache.remove(path);
                return false;
            }
            return false;
        }
    }

    /**
     * Makes up to seven attempts in this order. With a stream: JunrarArchive, then RarArchive as
     * RAR5 and then as RAR if RarArchive.isSupported(). By path: RarArchive without a format,
     * JunrarArchive, then RAR5 and RAR again if supported. The first success returns true, and the
     * first password error returns false at once.
     */
    private boolean openRar(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        try {
            if (stream != null) {
                try {
                    ArchiveCache.save(path, primary);
                    this.needsPassword = false;
                    this.handler = new JunrarArchive(sevenZip, stream, path, autoLoad);
                    return true;
                } catch (NoClassDefFoundError ignored) {
                    // try the next implementation
                } catch (Exception e) {
                    handlePasswordError(path, e);
                    if (this.needsPassword) {
                        return false;
                    }
                }
                // The RarArchive attempts run only when isSupported() is true, and RAR5 is tried
                // before the older RAR format each time.
                if (RarArchive.isSupported()) {
                    try {
                        ArchiveCache.save(path, primary);
                        this.needsPassword = false;
                        this.handler = new RarArchive(sevenZip, ArchiveFormat.RAR5, stream, path, autoLoad);
                        return true;
                    } catch (NoClassDefFoundError ignored) {
                        // try the next implementation
                    } catch (Exception e) {
                        handlePasswordError(path, e);
                        if (this.needsPassword) {
                            return false;
                        }
                    }
                    try {
                        ArchiveCache.save(path, primary);
                        this.needsPassword = false;
                        this.handler = new RarArchive(sevenZip, ArchiveFormat.RAR, stream, path, autoLoad);
                        return true;
                    } catch (NoClassDefFoundError ignored) {
                        // fall back to opening the file by path
                    } catch (Exception e) {
                        handlePasswordError(path, e);
                        if (this.needsPassword) {
                            return false;
                        }
                    }
                }
            }
            try {
                ArchiveCache.save(path, primary);
                this.needsPassword = false;
                // This by-path attempt uses the RarArchive constructor without an ArchiveFormat
                // argument, before the JunrarArchive and format-specific retries.
                this.handler = new RarArchive(sevenZip, null, path, autoLoad);
                return true;
            } catch (NoClassDefFoundError ignored) {
                // try the next implementation
            } catch (Exception e) {
                handlePasswordError(path, e);
                if (this.needsPassword) {
                    return false;
                }
            }
            try {
                ArchiveCache.save(path, primary);
                this.needsPassword = false;
                this.handler = new JunrarArchive(sevenZip, null, path, autoLoad);
                return true;
            } catch (NoClassDefFoundError ignored) {
                // try the next implementation
            } catch (Exception e) {
                handlePasswordError(path, e);
                if (this.needsPassword) {
                    return false;
                }
            }
            if (RarArchive.isSupported()) {
                try {
                    ArchiveCache.save(path, primary);
                    this.needsPassword = false;
                    this.handler = new RarArchive(sevenZip, ArchiveFormat.RAR5, null, path, autoLoad);
                    return true;
                } catch (NoClassDefFoundError ignored) {
                    // try the next implementation
                } catch (Exception e) {
                    handlePasswordError(path, e);
                    if (this.needsPassword) {
                        return false;
                    }
                }
                try {
                    ArchiveCache.save(path, primary);
                    this.needsPassword = false;
                    this.handler = new RarArchive(sevenZip, ArchiveFormat.RAR, null, path, autoLoad);
                    return true;
                } catch (NoClassDefFoundError ignored) {
                    // no implementation left
                } catch (Exception e) {
                    handlePasswordError(path, e);
                    if (this.needsPassword) {
                        return false;
                    }
                }
            }
            // Reached only after every attempt failed without a password error. The outer catch
            // gives the same result for exceptions raised outside the inner tries, such as from
            // isSupported.
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            ArchiveCache.remove(path);
            return false;
        }
    }

    /**
     * Follows the same two-step order with TarArchive, stream first and then path.
     */
    private boolean openTar(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        if (stream != null) {
            try {
                ArchiveCache.save(path, primary);
                this.needsPassword = false;
                this.handler = new TarArchive(sevenZip, stream, path, autoLoad);
                return true;
            } catch (NoClassDefFoundError ignored) {
                // fall back to opening the file by path
            } catch (Exception e) {
                handlePasswordError(path, e);
                if (this.needsPassword) {
                    return false;
                }
            }
        }
        try {
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new TarArchive(sevenZip, null, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            handlePasswordError(path, e);
            if (!this.needsPassword) {
                ArchiveCache.remove(path);
                return false;
            }
            return false;
        }
    }

    /**
     * Makes one attempt with the stream as given, including null, in the same way as openGz.
     */
    private boolean openTgz(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        try {
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new TgzArchive(sevenZip, stream, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            handlePasswordError(path, e);
            if (!this.needsPassword) {
                ArchiveCache.remove(path);
                return false;
            }
            return false;
        }
    }

    /**
     * Follows the same two-step order with WimArchive, stream first and then path.
     */
    private boolean openWim(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        if (stream != null) {
            try {
                ArchiveCache.save(path, primary);
                this.needsPassword = false;
                this.handler = new WimArchive(sevenZip, stream, path, autoLoad);
                return true;
            } catch (NoClassDefFoundError ignored) {
                // fall back to opening the file by path
            } catch (Exception e) {
                handlePasswordError(path, e);
                if (this.needsPassword) {
                    return false;
                }
            }
        }
        try {
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new WimArchive(sevenZip, null, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            handlePasswordError(path, e);
            if (!this.needsPassword) {
                ArchiveCache.remove(path);
                return false;
            }
            return false;
        }
    }

    /**
     * Follows the same two-step order with XarArchive, stream first and then path.
     */
    private boolean openXar(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        if (stream != null) {
            try {
                ArchiveCache.save(path, primary);
                this.needsPassword = false;
                this.handler = new XarArchive(sevenZip, stream, path, autoLoad);
                return true;
            } catch (NoClassDefFoundError ignored) {
                // fall back to opening the file by path
            } catch (Exception e) {
                handlePasswordError(path, e);
                if (this.needsPassword) {
                    return false;
                }
            }
        }
        try {
            ArchiveCache.save(path, primary);
            this.needsPassword = false;
            this.handler = new XarArchive(sevenZip, null, path, autoLoad);
            return true;
        } catch (NoClassDefFoundError e) {
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            handlePasswordError(path, e);
            if (!this.needsPassword) {
                ArchiveCache.remove(path);
                return false;
            }
            return false;
        }
    }

    private boolean openZip(boolean sevenZip, InputStream stream, String path, String primary, boolean autoLoad) {
        // open sets handler to null before calling this, and a constructor that throws leaves it
        // null. So every handler == null check below holds until an attempt succeeds, and a
        // success returns at once.
        try {
            // Each implementation is tried in turn until one of them opens the archive
            if (this.handler == null && StoragePaths.isExternalPath(path)) {
                // This first attempt is made only for paths that StoragePaths.isExternalPath
                // accepts, and it passes the stream as given. Its failure does not return, so the
                // chain goes on.
                try {
                    ArchiveCache.save(path, primary);
                    this.needsPassword = false;
                    this.handler = new ZipStreamArchive(sevenZip, stream, path, autoLoad);
                    return true;
                } catch (NoClassDefFoundError ignored) {
                    // try the next implementation
                } catch (Exception e) {
                    handlePasswordError(path, e);
                }
            }
            // The stream-based readers ZipSeekReader and then ZipPlainReader run only when a
            // stream is present.
            if (stream != null) {
                if (this.handler == null) {
                    try {
                        ArchiveCache.save(path, primary);
                        this.needsPassword = false;
                        this.handler = new ZipSeekReader(sevenZip, stream, path, autoLoad);
                        return true;
                    } catch (NoClassDefFoundError ignored) {
                        // try the next implementation
                    } catch (Exception e) {
                        handlePasswordError(path, e);
                    }
                }
                // Stops before the next attempt, which would clear needsPassword at its start and
                // lose the password signal.
                if (this.needsPassword) {
                    return false;
                }
                if (this.handler == null) {
                    try {
                        ArchiveCache.save(path, primary);
                        this.needsPassword = false;
                        this.handler = new ZipPlainReader(sevenZip, stream, path, autoLoad);
                        return true;
                    } catch (NoClassDefFoundError ignored) {
                        // try the next implementation
                    } catch (Exception e) {
                        handlePasswordError(path, e);
                    }
                }
                if (this.needsPassword) {
                    return false;
                }
            }
            // The by-path attempts use a null stream, in the order ZipArchive3, ZipArchive2,
            // SevenZipArchive3 and finally ZipStreamArchive.
            if (this.handler == null) {
                try {
                    ArchiveCache.save(path, primary);
                    this.needsPassword = false;
                    this.handler = new ZipArchive3(sevenZip, null, path, autoLoad);
                    return true;
                } catch (NoClassDefFoundError ignored) {
                    // try the next implementation
                } catch (Exception e) {
                    handlePasswordError(path, e);
                }
            }
            if (this.needsPassword) {
                return false;
            }
            if (this.handler == null) {
                try {
                    ArchiveCache.save(path, primary);
                    this.needsPassword = false;
                    this.handler = new ZipArchive2(sevenZip, null, path, autoLoad);
                    return true;
                } catch (NoClassDefFoundError ignored) {
                    // try the next implementation
                } catch (Exception e) {
                    handlePasswordError(path, e);
                }
            }
            if (this.needsPassword) {
                return false;
            }
            if (this.handler == null) {
                try {
                    ArchiveCache.save(path, primary);
                    this.needsPassword = false;
                    this.handler = new SevenZipArchive3(sevenZip, null, path, autoLoad);
                    return true;
                } catch (NoClassDefFoundError ignored) {
                    // try the next implementation
                } catch (Exception e) {
                    handlePasswordError(path, e);
                }
            }
            if (this.needsPassword) {
                return false;
            }
            if (this.handler == null) {
                try {
                    ArchiveCache.save(path, primary);
                    this.needsPassword = false;
                    this.handler = new ZipStreamArchive(sevenZip, null, path, autoLoad);
                    return true;
                } catch (NoClassDefFoundError ignored) {
                    // no implementation left
                } catch (Exception e) {
                    handlePasswordError(path, e);
                }
            }
            // Reached when all attempts failed; the last one has no password check because the
            // result is false in either case.
            ArchiveCache.remove(path);
            return false;
        } catch (Exception e) {
            ArchiveCache.remove(path);
            return false;
        }
    }

    /**
     * True only when the reader was built with sevenZipMode and the archive type is SEVEN_ZIP.
     * Example: a ZIP opened by a reader built with true still passes false.
     */
    private boolean isSevenZipMode(ArchiveBase.ArchiveType type) {
        return this.sevenZipMode && type == ArchiveBase.ArchiveType.SEVEN_ZIP;
    }

    /**
     * The path is stored in lastPasswordPath and BookController.lastPath so later code can tell which
     * archive asked for a password.
     */
    public static void savePassword(ArchiveBase base, String path) {
        // Unlike checkPasswordError it looks at no error: the given base is always flagged and its
        // cache entry dropped.
        try {
            lastPasswordPath = path;
            BookController.lastPath = path;
            base.needsPassword = true;
            ArchiveCache.remove(path);
        } catch (Exception ignored) {
        }
    }

    /**
     * This is the static twin of handlePasswordError, and it flags the given base instead of this
     * reader. Any error clears lastPasswordPath and the cache entry. Only a message containing "pass"
     * in any letter case marks a password as needed. A null error changes nothing.
     */
    public static void checkPasswordError(ArchiveBase base, String path, Exception error) {
        try {
            String lowerCase;
            if (error != null) {
                String message = error.getMessage();
                if (message != null) {
                    lowerCase = message.toLowerCase();
                } else {
                    lowerCase = null;
                }
                // Any non-null error clears lastPasswordPath, even one that has nothing to do with
                // a password.
                lastPasswordPath = "";
                ArchiveCache.remove(path);
            } else {
                lowerCase = null;
            }
            if (error != null) {
                // Example: "Wrong Password" lowercases to "wrong password", which contains "pass",
                // so the base is flagged. "CRC error" only clears lastPasswordPath and the cache
                // entry. A null message is treated like one without "pass".
                if (lowerCase != null && lowerCase.contains("pass")) {
                    lastPasswordPath = path;
                    BookController.lastPath = path;
                    base.needsPassword = true;
                    ArchiveCache.remove(path);
                    return;
                }
                return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when every item was extracted. Setup failures call onOpenFailed; a
     * rejected or failed entry calls onFailure. An exception anywhere returns false without a
     * final callback.
     */
    public static boolean extractArchive(Context context, String folder, String archivePath, ExtractListener extractListener) {
        try {
            // Folders that StoragePaths.isExternalPath accepts are refused before anything is
            // opened.
            if (StoragePaths.isExternalPath(folder)) {
                if (extractListener != null) {
                    extractListener.onOpenFailed(archivePath);
                }
                return false;
            }
            String baseName = ViewUtils.getBaseName(archivePath);
            // Entries go into a folder named by ViewUtils.getBaseName of the archive, placed
            // inside the absolute form of folder.
            String targetDir = ViewUtils.joinPath(StoragePaths.resolveAbsolute(context, folder), baseName);
            // If SafFileUtils.exists2 reports false for that folder, nothing is opened or
            // extracted.
            if (!SafFileUtils.exists2(context, targetDir)) {
                if (extractListener != null) {
                    extractListener.onOpenFailed(archivePath);
                }
                return false;
            }
            if (extractListener != null) {
                extractListener.onOpened(archivePath);
            }
            // A fresh reader is used, so the caller's readers keep their state. It opens by path
            // with sevenZipMode on and autoLoad true.
            ArchiveReader archiveReader = new ArchiveReader(true);
            if (!archiveReader.openPath(context, archivePath, true)) {
                if (extractListener != null) {
                    extractListener.onOpenFailed(archivePath);
                }
                return false;
            }
            // Items are cast to String below, so a handler list holding anything else throws; the
            // outer catch turns that into false.
            List items = archiveReader.handler.getItems();
            int size = items.size();
            if (extractListener != null) {
                extractListener.onStart(size, archivePath);
            }
            int done = 0;
            for (int index = 0; index < size; index++) {
                String entry = (String) items.get(index);
                // Each entry must resolve inside targetDir. An entry such as "../x" whose
                // canonical path leaves the folder stops the whole extraction with onFailure.
                if (!isInsideDir(targetDir, ViewUtils.joinPath(targetDir, entry))) {
                    if (extractListener != null) {
                        extractListener.onFailure(size, done);
                    }
                    return false;
                }
                String parent = "";
                // Character code 47 is '/'; only entries with a folder part need their parent
                // directories created first.
                if (entry.indexOf(47) >= 0) {
                    parent = ViewUtils.getParentPath(entry);
                }
                // A failure to create directories is reported as onOpenFailed, even after earlier
                // entries were already written.
                if (!parent.isEmpty() && !SafFileUtils.ensureDirectories(context, targetDir, parent)) {
                    if (extractListener != null) {
                        extractListener.onOpenFailed(archivePath);
                    }
                    return false;
                }
                // done is raised before extraction, so progress is 1-based and a failure counts
                // the failing entry. Example: with 3 items and the second failing, the calls are
                // onProgress(3, 2, entry) and then onFailure(3, 2).
                done++;
                String target = ViewUtils.joinPath(targetDir, entry);
                if (extractListener != null) {
                    extractListener.onProgress(size, done, entry);
                }
                if (!archiveReader.extractFile(context, target, entry)) {
                    if (extractListener != null) {
                        extractListener.onFailure(size, done);
                    }
                    return false;
                }
            }
            // Every early return leaves the loop, so done equals size whenever the loop ends
            // normally. An empty archive gives onStart(0), then onComplete(0), and returns true.
            if (done == size) {
                if (extractListener != null) {
                    extractListener.onComplete(size);
                }
                return true;
            }
            if (extractListener != null) {
                extractListener.onFailure(size, done);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps "/a/book" from
     * matching "/a/bookX", since "/a/bookX" does not start with "/a/book/". An IOException counts
     * as outside.
     */
    private static boolean isInsideDir(String dir, String target) {
        try {
            String base = new File(dir).getCanonicalPath();
            String resolved = new File(target).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return resolved.equals(base) || resolved.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns -1 when no archive is open; otherwise it returns the handler's value unchanged.
     */
    public long getFileSize(String entry) {
        ArchiveBase archiveBase = this.handler;
        if (archiveBase != null) {
            return archiveBase.getEntrySize(entry);
        }
        return -1L;
    }

    public ArchiveBase.ArchiveType getFormat() {
        return this.format;
    }

    public boolean isNameFallback() {
        return this.useNameFallback;
    }

    public boolean isEncrypted() {
        ArchiveBase archiveBase = this.handler;
        if (archiveBase != null) {
            return archiveBase.isEncrypted();
        }
        return false;
    }

    public boolean isPasswordRequired() {
        return this.needsPassword;
    }

    public boolean openDefault(Context context) {
        // Reopens the last path with autoLoad. Before any open the path is "", and open returns
        // false for it.
        return openPath(context, this.path, true);
    }

    public boolean open(Context context, InputStream inputStream, String path, boolean autoLoad) {
        // A null or empty path returns false before any field is changed.
        if (path != null) {
            if (!path.isEmpty()) {
                boolean opened = false;
                ArchiveBase.ArchiveType detectType = ArchiveBase.detectType(path);
                // A change of type releases and closes the current handler before the new type and
                // path are stored.
                if (detectType != getFormat()) {
                    reset();
                }
                this.format = detectType;
                this.path = path;
                this.handler = null;
                // The primary value is read once, before any attempt, and then handed to every
                // ArchiveCache.save call.
                String primary = ArchiveCache.getPrimary(path);
                // When ArchiveBase.isAvailable() is false, the stream is dropped. Most formats
                // then go straight to their by-path attempt, while GZ, TGZ and SEVEN_ZIP pass null
                // on.
                if (!ArchiveBase.isAvailable()) {
                    inputStream = null;
                }
                // This is computed from the newly stored format, so it matches the branch chosen
                // below.
                boolean isSevenZipMode = isSevenZipMode(getFormat());
                switch (getFormat()) {
                    case ZIP:
                        opened = openZip(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case RAR:
                        opened = openRar(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case GZ:
                        opened = openGz(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case TGZ:
                        opened = openTgz(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case SEVEN_ZIP:
                        opened = openSevenZip(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case ARJ:
                        opened = openArj(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case TAR:
                        opened = openTar(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case LZH:
                        opened = openLzh(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case ISO:
                        opened = openIso(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case BZIP2:
                        opened = openBzip2(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case XAR:
                        opened = openXar(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case CAB:
                        opened = openCab(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case CHM:
                        opened = openChm(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case WIM:
                        opened = openWim(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    case EGG:
                        opened = openEgg(isSevenZipMode, inputStream, path, primary, autoLoad);
                        break;
                    // AUTO and any type without an open method leave opened false, so the cache
                    // entry is removed below.
                    default:
                        break;
                }
                // A successful open clears the password markers shared by all readers.
                if (opened) {
                    lastPasswordPath = "";
                    BookController.lastPath = "";
                } else {
                    ArchiveCache.remove(path);
                }
                return opened;
            }
        }
        return false;
    }

    public boolean openFile(Context context, String path) {
        return openPath(context, path, true);
    }

    /**
     * Opens without autoLoad and then loads explicitly. A non-empty password goes to tryPassword
     * with mode passed on unchanged; a null or empty one goes to isValid.
     */
    public boolean openWithPassword(Context context, String path, String password, int mode) {
        if (!openPath(context, path, false)) {
            return false;
        }
        if (password != null && !password.isEmpty()) {
            return tryPassword(password, mode);
        }
        return isValid();
    }

    public boolean openPath(Context context, String path, boolean autoLoad) {
        // The stream is null, so each format method takes its by-path route.
        return open(context, null, path, autoLoad);
    }

    public boolean isValid() {
        ArchiveBase archiveBase = this.handler;
        // Any false result, including the case where nothing is open, drops the cache entry for
        // the current path.
        if (archiveBase != null && archiveBase.load()) {
            return true;
        }
        ArchiveCache.remove(this.path);
        return false;
    }

    public boolean tryPassword(String password, int mode) {
        ArchiveBase archiveBase = this.handler;
        // loadEntries receives the password and mode as given; a false result drops the cache
        // entry.
        if (archiveBase != null && archiveBase.loadEntries(password, mode)) {
            return true;
        }
        ArchiveCache.remove(this.path);
        return false;
    }

    public void setNameFallback(boolean useNameFallback) {
        this.useNameFallback = useNameFallback;
    }

    /**
     * Synchronized on this reader, so two extractions through it never overlap.
     */
    public synchronized boolean extractFile(Context context, String target, String entry) {
        ArchiveBase archiveBase = this.handler;
        if (archiveBase != null) {
            archiveBase.setNameFallback(isNameFallback());
            try {
                // The result of this call on the target's parent folder is not used, and any
                // exception from it is ignored so extraction still goes ahead.
                SafFileUtils.exists2(context, ViewUtils.getParentPath(target));
            } catch (Exception ignored) {
            }
            boolean extractTo = this.handler.extractFile(context, target, entry);
            // Example: if "chapter1/p001.jpg" fails, it is retried with the name
            // ViewUtils.getFileName gives. There is no retry when that name equals the entry
            // itself.
            if (!extractTo && isNameFallback()) {
                String fileName = ViewUtils.getFileName(entry);
                if (!fileName.equals(entry)) {
                    extractTo = this.handler.extractFile(context, target, fileName);
                }
            }
            if (extractTo) {
                lastPasswordPath = "";
                this.needsPassword = false;
                File file = new File(target);
                // The permission changes and CacheManager.evictIfImageOrText run only when setting
                // the modification time succeeds.
                if (file.setLastModified(System.currentTimeMillis())) {
                    file.setReadable(true);
                    file.setWritable(true);
                    CacheManager.evictIfImageOrText(context, target, entry);
                }
                // On success the path is recorded with saveSecondary; on failure its cache entry
                // is removed.
                ArchiveCache.saveSecondary(this.path);
            } else {
                // The handler's own needsPassword field decides whether the failure is marked as
                // needing a password, both here and in the shared lastPasswordPath.
                if (this.handler.needsPassword) {
                    lastPasswordPath = this.path;
                    this.needsPassword = true;
                }
                ArchiveCache.remove(this.path);
            }
            return extractTo;
        }
        return false;
    }

    /**
     * Reads an entry into an app.prefs.ByteBuffer rather than a file. There is no file-name retry
     * and no cache update here; a failure only copies the handler's password flag.
     */
    public boolean extractEntryTo(ByteBuffer byteBuffer, String entry) {
        ArchiveBase archiveBase = this.handler;
        if (archiveBase != null) {
            archiveBase.setNameFallback(isNameFallback());
            if (this.handler.readEntryInto(byteBuffer, entry)) {
                return true;
            }
            if (this.handler.needsPassword) {
                lastPasswordPath = this.path;
                this.needsPassword = true;
            }
        }
        return false;
    }

    // Marks the archive as password protected when the error message mentions a password
    public void handlePasswordError(String path, Exception error) {
        try {
            String lowerCase;
            // A null error leaves lowerCase null, and the second check then does nothing.
            if (error != null) {
                String message = error.getMessage();
                if (message != null) {
                    lowerCase = message.toLowerCase();
                } else {
                    lowerCase = null;
                }
                // Any error first clears lastPasswordPath and the cache entry, whether or not it
                // concerns a password.
                lastPasswordPath = "";
                ArchiveCache.remove(path);
            } else {
                lowerCase = null;
            }
            if (error != null) {
                // Example: "Password required" lowercases to "password required" and marks this
                // reader. "Unexpected end" leaves needsPassword as it was, which every attempt has
                // already set to false.
                if (lowerCase != null && lowerCase.contains("pass")) {
                    lastPasswordPath = path;
                    BookController.lastPath = path;
                    this.needsPassword = true;
                    ArchiveCache.remove(path);
                    return;
                }
                return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Calls clear on the handler but keeps the reference, so isOpened stays true until
     * closeArchive runs.
     */
    public void release() {
        ArchiveBase archiveBase = this.handler;
        if (archiveBase != null) {
            archiveBase.clear();
        }
    }

    /**
     * Exceptions from close are ignored; handler ends as null whether or not close succeeded.
     */
    public void closeArchive() {
        try {
            ArchiveBase archiveBase = this.handler;
            if (archiveBase != null) {
                archiveBase.close();
            }
        } catch (Exception ignored) {
        }
        this.handler = null;
    }

    /**
     * Clears the handler before closing it, and ends with no handler.
     */
    public void reset() {
        release();
        closeArchive();
    }

    /**
     * Returns null, not an empty list, when nothing is open; getNestedArchives relies on that null
     * check.
     */
    public List getItems() {
        ArchiveBase archiveBase = this.handler;
        if (archiveBase != null) {
            List items = archiveBase.getItems();
            return items;
        }
        return null;
    }

    public String getArchiveComment() {
        ArchiveBase archiveBase = this.handler;
        if (archiveBase != null) {
            return archiveBase.getArchiveComment();
        }
        // Returns an empty string when nothing is open, so callers need no null check.
        return "";
    }

    public List getEntries() {
        ArchiveBase archiveBase = this.handler;
        if (archiveBase != null) {
            return archiveBase.getEntries();
        }
        // Returns null when no archive is open, like getItems.
        return null;
    }

    /**
     * Every callback is empty, so a subclass overrides only what it needs. In extractArchive the
     * order is onOpened, onStart, then onProgress per entry, ending with onComplete or onFailure.
     * onOpenFailed stands for setup and directory failures.
     */
    public static abstract class ExtractListener {
        public void onComplete(int count) {
        }

        public void onFailure(int count, int done) {
        }

        public void onOpenFailed(String archivePath) {
        }

        public void onOpened(String archivePath) {
        }

        public void onProgress(int count, int done, String entry) {
        }

        public void onStart(int count, String archivePath) {
        }
    }
    /** Names of the entries that are archives themselves (a ZIP inside the ZIP ...). */
    public List getNestedArchives() {
        // Returns null when no archive is open. Otherwise it returns a new list, possibly empty,
        // of the non-null items whose text FileType.isZipName accepts.
        List names = getItems();
        if (names == null) {
            return null;
        }
        List nested = new java.util.ArrayList();
        for (Object name : names) {
            // Items are tested through toString, so the check works on whatever object type the
            // handler's list holds.
            if (name != null && app.catalog.FileType.isZipName(name.toString())) {
                nested.add(name);
            }
        }
        return nested;
    }

    /** Whether an archive is open (a handler was made for it and not released). */
    public boolean isOpened() {
        // A released handler still counts here; only closeArchive, reset or a new open make this
        // false.
        return this.handler != null;
    }

    /** Opens again the archive this reader was last opened with. */
    public boolean openDocument(Context context) {
        // Same as openDefault: reopens the stored path by path with autoLoad on.
        return openDefault(context);
    }

    /** Writes the archive's entry to target (a page of an archive book, shown as a file). */
    public boolean renderPage(Context context, String target, String entry) {
        // Behaves exactly like extractFile, including the file-name retry, the password flagging
        // and the cache updates.
        return extractFile(context, target, entry);
    }
}
