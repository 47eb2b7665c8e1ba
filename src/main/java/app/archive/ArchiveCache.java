/*
 * Keeps archive passwords in two process-wide key-value stores, keyed by a normalized form of the
 * archive path. save writes or clears the primary entry. saveSecondary copies a primary value into
 * the secondary store once. The getters look a path up in either store. Every method swallows
 * exceptions, so callers see a null result or no effect rather than an error.
 */
package app.archive;

import app.prefs.KeyValueStore;
import app.remote.StoragePaths;

public abstract class ArchiveCache {
    /**
     * Shared by every caller for the life of the process. save and remove change it, and
     * saveSecondary reads it. The secondary store below is written only by saveSecondary.
     */
    private static final KeyValueStore primaryCache = new KeyValueStore();
    private static final KeyValueStore secondaryCache = new KeyValueStore();

    /**
     * A null or empty password removes the stored entry instead of storing an empty value. If the
     * path normalizes to an empty key, nothing is written.
     */
    public static void save(final String archivePath, final String password) {
        try {
            if (password == null || password.isEmpty()) {
                remove(archivePath);
                return;
            }
            final String key = normalizeKey(archivePath);
            if (key == null || key.isEmpty()) return;
            primaryCache.putString(key, password);
        } catch (final Exception e) {
        }
    }

    /**
     * The copy happens only when a primary value exists and no secondary value is stored yet, so
     * this method never overwrites an earlier secondary value.
     */
    public static void saveSecondary(final String archivePath) {
        try {
            final String primary = getPrimary(archivePath);
            if (primary == null || primary.isEmpty()) return;
            final String existing = getSecondary(archivePath);
            if (existing != null) return;
            final String key = normalizeKey(archivePath);
            if (key == null || key.isEmpty()) return;
            secondaryCache.putString(key, primary);
        } catch (final Exception e) {
        }
    }

    /**
     * Falls back to the unstripped path when stripping yields nothing, then lowercases it. Two
     * paths that differ only in letter case therefore share one entry. An empty string is returned
     * for null or empty input and on any exception, and every caller treats that as "no key".
     */
    private static String normalizeKey(final String archivePath) {
        try {
            if (archivePath == null || archivePath.isEmpty()) return "";
            final String stripped = StoragePaths.stripRootAlias(null, archivePath);
            final String base = stripped == null || stripped.isEmpty() ? archivePath : stripped;
            return base.toLowerCase();
        } catch (final Exception e) {
            return "";
        }
    }

    /**
     * An empty stored string is reported as null, so callers need only a null check.
     */
    public static String getPrimary(final String archivePath) {
        try {
            final String key = normalizeKey(archivePath);
            if (key == null || key.isEmpty()) return null;
            final String found = primaryCache.getString(key);
            if (found == null || found.isEmpty()) return null;
            return found;
        } catch (final Exception e) {
            return null;
        }
    }

    public static char[] getPrimaryChars(final String archivePath) {
        try {
            final String value = getPrimary(archivePath);
            if (value == null || value.isEmpty()) return null;
            return value.toCharArray();
        } catch (final Exception e) {
            return null;
        }
    }

    public static String getSecondary(final String archivePath) {
        try {
            final String key = normalizeKey(archivePath);
            if (key == null || key.isEmpty()) return null;
            final String found = secondaryCache.getString(key);
            if (found == null || found.isEmpty()) return null;
            return found;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Clears only the primary store; any secondary value for the path stays.
     */
    public static void remove(final String archivePath) {
        try {
            final String key = normalizeKey(archivePath);
            if (key == null || key.isEmpty()) return;
            primaryCache.removeKey(key);
        } catch (final Exception e) {
        }
    }
}
