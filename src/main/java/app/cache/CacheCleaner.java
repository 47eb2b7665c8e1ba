/*
 * Deletes aged or unwanted files from the app's typed cache folders within a per-call time budget,
 * and adds up the bytes freed. trimDir stores the icon age limit and the budget start in static
 * fields, then cleanDirRecursive walks the tree. At each folder it works out the storage type from
 * the path, so each type gets its own age limit. trimAllCaches runs trimDir over each cache root
 * and type folder. computeDirSize and computeTypeSize only measure and delete nothing, and a path
 * outside a recognised type folder counts as zero in both the cleaner and the size count.
 */
package app.cache;

import android.content.Context;

import java.io.File;

import app.remote.ViewUtils;
import app.remote.StorageType;

public abstract class CacheCleaner {
    /**
     * Absolute path of one file that is never deleted, even in forced runs; the match ignores
     * case, and an empty value turns the check off.
     */
    public static String excludePath = "";
    /**
     * Start of the running time budget. trimDir writes it and every step of cleanDirRecursive
     * reads it; being static, it is shared by all callers.
     */
    private static long lastRunTime = 0;
    /**
     * Age limit for icon folders, set by each trimDir call from its two overrides.
     */
    private static long maxAge = 0;

    /**
     * Returns the bytes freed under path, counting deleted files only; emptied subfolders are
     * removed too but add no bytes. Nothing is thrown: a failure on one entry skips that entry,
     * and any other failure returns what was counted so far.
     */
    private static long cleanDirRecursive(Context context, String path, long maxAgeLocal, long iconAgeLocal, boolean forceLocal, long timeLimitLocal) {
        long removedBytes = 0;
        if (path == null || path.isEmpty() || path.equals("/")) return 0;
        // A negative limit means a 1000 ms default; zero means no limit, because both budget
        // checks need interval > 0.
        long interval = timeLimitLocal < 0 ? 1000 : timeLimitLocal;
        try {
            // Unless forced, stop once the time budget since lastRunTime is used up
            if (!forceLocal && interval > 0 && (System.currentTimeMillis() - lastRunTime) >= interval) { return 0; }
            StorageType storageType = StorageType.NONE;
            // The type comes from the folder name that follows the app's cache folder, and the
            // first enum value, in declaration order, whose folder appears wins. Any value whose
            // folder is ftp/ is mapped to FTP, and FILE_OLD and FILE_TEMP share temp/.
            if (path.contains("/ezview/")) {
                for (StorageType anyT : StorageType.values()) {
                    String typeDir = CachePaths.getTypeDirName(anyT);
                    if (path.contains("/ezview/" + typeDir)) {
                        if (typeDir.equals("ftp/")) storageType = StorageType.FTP; else storageType = anyT;
                        break;
                    }
                }
            }
            if (storageType == StorageType.NONE) return 0;
            if (storageType == StorageType.FILE || storageType == StorageType.ICON) {
                String baseDir = ViewUtils.addTrailingSlash(path);
                String filesDir = ViewUtils.addTrailingSlash(CachePaths.getDirPath(context, storageType, false, false));
                String filesPrivateDir = ViewUtils.addTrailingSlash(CachePaths.getDirPath(context, storageType, true, false));
                // Only the public type folder itself and anything under the private subfolder keep
                // the age rules. Any other subfolder of local/ or icon/ is emptied outright, and
                // the force carries into its children.
                if (!baseDir.equalsIgnoreCase(filesDir) && !baseDir.startsWith(filesPrivateDir)) forceLocal = true;
            }
            // ICON uses the maxAge set by trimDir; CACHE, FTP and FILE_TEMP use iconAgeLocal;
            // every other type uses maxAgeLocal.
            long maxAgeMsEffective = maxAgeLocal;
            if (storageType == StorageType.ICON) {
                maxAgeMsEffective = maxAge;
            } else if (storageType == StorageType.CACHE || storageType == StorageType.FTP || storageType == StorageType.FILE_TEMP) {
                maxAgeMsEffective = iconAgeLocal;
            }
            File dir = new File(path);
            File[] files = dir.listFiles();
            if (files == null) return 0;
            for (File file : files) {
                try {
                    // The budget is checked for each entry, so a run can stop partway and report
                    // only what it freed up to that point.
                    if (!forceLocal && interval > 0 && (System.currentTimeMillis() - lastRunTime >= interval)) break;
                    if (file.isDirectory()) {
                        // Children get the two original ages, not the effective one, because each
                        // level detects its own type again.
                        long removed = cleanDirRecursive(context, file.getAbsolutePath(), maxAgeLocal, iconAgeLocal, forceLocal, timeLimitLocal);
                        removedBytes += removed;
                        // File.delete fails on a folder that still has entries, so only folders
                        // emptied by the call above are removed.
                        file.delete();
                    } else if (file.isFile()) {
                        if (!excludePath.isEmpty() && excludePath.equalsIgnoreCase(file.getAbsolutePath())) continue;
                        boolean shouldDelete = true;
                        if (!forceLocal) {
                            long fileAge = System.currentTimeMillis() - file.lastModified();
                            // A limit of zero or less keeps every file. Otherwise a file is
                            // deleted only when strictly older than the limit; for example, a
                            // limit of 1000 ms and an age of 1500 ms deletes it.
                            if (maxAgeMsEffective <= 0 || fileAge <= maxAgeMsEffective) shouldDelete = false;
                        }
                        if (shouldDelete) {
                            long fileSize = file.length();
                            boolean deleted = file.delete();
                            // The size is read before deleting and counted only if the delete
                            // succeeded.
                            if (deleted) removedBytes += fileSize;
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return removedBytes;
    }

    /**
     * Sums file lengths recursively, detecting the type again at each level. A file whose type is
     * not one of the five listed adds 0, and a folder that cannot be listed adds nothing.
     */
    public static long computeDirSize(Context context, String path) {
        long total = 0;
        if (path == null || path.isEmpty()) return 0;
        try {
            StorageType storageType = StorageType.NONE;
            if (path.contains("/ezview/")) {
                for (StorageType anyT : StorageType.values()) {
                    String typeDir = CachePaths.getTypeDirName(anyT);
                    if (path.contains("/ezview/" + typeDir)) {
                        if (typeDir.equals("ftp/")) storageType = StorageType.FTP; else storageType = anyT;
                        break;
                    }
                }
            }
            if (storageType == StorageType.NONE) return 0;
            File dir = new File(path);
            File[] files = dir.listFiles();
            if (files == null) return 0;
            for (File file : files) {
                try {
                    if (file.isDirectory()) {
                        total += computeDirSize(context, file.getAbsolutePath());
                    } else if (file.isFile()) {
                        long size = 0;
                        if (storageType == StorageType.FILE) size = file.length();
                        else if (storageType == StorageType.FILE_TEMP) size = file.length();
                        else if (storageType == StorageType.FTP) size = file.length();
                        else if (storageType == StorageType.CACHE) size = file.length();
                        else if (storageType == StorageType.ICON) size = file.length();
                        total += size;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return total;
    }

    /**
     * Measures the public or private folder of a type without asking for it to exist.
     */
    public static long computeTypeSize(Context context, StorageType storageType, boolean forcePrivate) {
        String dirPath = CachePaths.getDirPath(context, storageType, forcePrivate, false);
        return computeDirSize(context, dirPath);
    }

    public static long trimDir(Context context, String path, long maxAgeOverride, long iconAgeOverride, boolean force, long timeLimitMs) {
        long removed = 0;
        try {
            if (path == null || path.isEmpty() || path.equals("/")) return 0;
            // The default icon age is 14 days (1,209,600,000 ms), raised to the larger override;
            // for example, overrides of 7 and 30 days give 30 days. If either override is 0, the
            // icon age becomes 0, which keeps icons unless the run is forced.
            maxAge = 14 * 24 * 3600 * 1000L;
            maxAge = Math.max(maxAge, maxAgeOverride);
            maxAge = Math.max(maxAge, iconAgeOverride);
            if (maxAgeOverride == 0 || iconAgeOverride == 0) maxAge = 0;
            // The budget starts now; a forced run ignores it, and an unforced run stops once it is used.
            lastRunTime = System.currentTimeMillis();
            removed = cleanDirRecursive(context, path, maxAgeOverride, iconAgeOverride, force, timeLimitMs);
            // Stamped again after the walk; the next trimDir call resets it before its own walk.
            lastRunTime = System.currentTimeMillis();
        } catch (Exception e) {
            // ignore
        }
        return removed;
    }

    /**
     * Sums the bytes freed from the internal and external cache roots and from the public FILE,
     * ICON, FTP and CACHE folders. Each trim has its own try, so a failure in one does not skip
     * the rest, and each trimDir call starts a new time budget.
     */
    public static long trimAllCaches(Context context, long maxAgeOverride, long iconAgeOverride, boolean force, long timeLimitMs) {
        long total = 0;
        try {
            total += trimDir(context, ViewUtils.addTrailingSlash(CachePaths.getCacheDirPath(context)), maxAgeOverride, iconAgeOverride, force, timeLimitMs);
        } catch (Exception e) {
        }
        try {
            // The external root is trimmed only when its path is not empty.
            if (!CachePaths.getExternalCacheDirPath(context).isEmpty()) {
                total += trimDir(context, ViewUtils.addTrailingSlash(CachePaths.getExternalCacheDirPath(context)), maxAgeOverride, iconAgeOverride, force, timeLimitMs);
            }
        } catch (Exception e) {
        }
        try {
            total += trimDir(context, ViewUtils.addTrailingSlash(CachePaths.getDirPath(context, StorageType.FILE, false, false)), maxAgeOverride, iconAgeOverride, force, timeLimitMs);
        } catch (Exception e) {
        }
        try {
            total += trimDir(context, ViewUtils.addTrailingSlash(CachePaths.getDirPath(context, StorageType.ICON, false, false)), maxAgeOverride, iconAgeOverride, force, timeLimitMs);
        } catch (Exception e) {
        }
        try {
            total += trimDir(context, ViewUtils.addTrailingSlash(CachePaths.getDirPath(context, StorageType.FTP, false, false)), maxAgeOverride, iconAgeOverride, force, timeLimitMs);
        } catch (Exception e) {
        }
        try {
            total += trimDir(context, ViewUtils.addTrailingSlash(CachePaths.getDirPath(context, StorageType.CACHE, false, false)), maxAgeOverride, iconAgeOverride, force, timeLimitMs);
        } catch (Exception e) {
        }
        return total;
    }
}
