/*
 * Maps between file extensions and MIME type strings. Lookups ask Android's MimeTypeMap first and
 * fall back to a key=value table decoded from an app asset, which loadMimeTable parses into two
 * KeyValueStore fields kept on the object. The instance methods load that table on demand, while
 * the static mimeFromPath uses only the system map. Every failure path returns an empty string
 * rather than null.
 */
package app.viewer;

import app.catalog.AssetText;
import app.catalog.BookEntry;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;
import app.remote.ViewUtils;

import android.content.Context;
import android.webkit.MimeTypeMap;

public class MimeResolver {

    /**
     * Both stores stay null until the asset table decodes; lookups treat null as no table and
     * return "".
     */
    private KeyValueStore extensionMap = null;
    private KeyValueStore mimeMap = null;

    public MimeResolver() {
    }

    /**
     * Loads the table eagerly; the no-argument constructor leaves loading to the first lookup.
     */
    public MimeResolver(Context context) {
        loadMimeTable(context);
    }

    /**
     * Takes the lower-cased extension of the path's first segment and asks only the system map, so
     * an unknown extension "abc" gives "application/abc". Null, empty or unparsable paths, an
     * empty extension or any exception give "".
     */
    public static String mimeFromPath(String path) {
        if (path != null) {
            if (!path.isEmpty()) {
                BookEntry entry = BookEntry.parse(path);
                if (entry == null) return "";
                String fileName = entry.getFirstSegment();
                String extension = ViewUtils.getFileExtension(fileName);
                if ((extension = extension.toLowerCase()).isEmpty()) {
                    return "";
                }
                try {
                    MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                    String mimeType = mimeMap.getMimeTypeFromExtension(extension);
                    if (mimeType == null || mimeType.isEmpty()) {
                        return "application/" + extension;
                    } else {
                        return mimeType;
                    }
                } catch (Exception e) {
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * Tries the system map, then the asset table, then substring guesses for office formats, and
     * prefixes the result with a dot, so "pdf" becomes ".pdf". Returns "" for a null or empty mime
     * or when the table failed to load.
     */
    public String getExtensionFromMime(Context context, String mime) {
        if (mime == null || mime.isEmpty()) return "";
        loadMimeTable(context);
        if (extensionMap == null) return "";
        MimeTypeMap systemMap = MimeTypeMap.getSingleton();
        String ext = systemMap.getExtensionFromMimeType(mime);
        if (ext == null || ext.isEmpty()) {
            if ((ext = extensionMap.getString(mime)) == null || ext.isEmpty()) {
                // A mime ending in "presentationml.presentation" contains ".presentation" and
                // gives ".pptx"; the checks run in this order, so the first marker found wins.
                if (mime.contains(".presentation")) {
                    ext = ".pptx";
                } else if (mime.contains(".sheet")) {
                    ext = ".xlsx";
                } else if (mime.contains(".document")) {
                    ext = ".docx";
                } else {
                    ext = "";
                }
            }
        }
        if (!ext.isEmpty()) {
            if (!ext.startsWith(".")) {
                ext = "." + ext;
            }
        }
        return ext;
    }

    /**
     * When the system map has no type, consults the asset table under the dotted extension before
     * falling back to "application/" plus the extension; returns "" if the table could not be
     * loaded.
     */
    public String getMimeForFile(Context context, String path) {
        if (path != null) {
            if (!path.isEmpty()) {
                BookEntry entry = BookEntry.parse(path);
                if (entry == null) return "";
                String fileName = entry.getFirstSegment();
                String extension = ViewUtils.getFileExtension(fileName);
                if ((extension = extension.toLowerCase()).isEmpty()) {
                    return "";
                }
                loadMimeTable(context);
                if (mimeMap == null) return "";
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                if (mimeType == null || mimeType.isEmpty()) {
                    if ((mimeType = mimeMap.getString("." + extension)) == null || mimeType.isEmpty()) {
                        mimeType = "application/" + extension;
                    }
                }
                return mimeType;
            }
        }
        return "";
    }

    public void loadMimeTable(Context context) {
        // Skips decoding only when both stores exist, so a failed load is retried on every later
        // call.
        if (extensionMap != null) {
            if (mimeMap != null) {
                return;
            }
        }
        // Cleared first, so a failed decode leaves both stores null rather than half a table.
        extensionMap = null;
        mimeMap = null;
        TextBuilder buffer = new TextBuilder();
        if (!AssetText.decodeAssetInto(context, "han/type.eza", buffer)) return;
        extensionMap = new KeyValueStore();
        mimeMap = new KeyValueStore();
        // Each '\n'-separated line is split at '=' into a key and a value.
        extensionMap.parseCharsRange(buffer.toCharArray(), buffer.size(), '\n', '=');
        // Fills the second store with every parsed pair reversed, the value becoming the key.
        for (int i = 0; i < extensionMap.count(); i++) {
            String ext = extensionMap.keyAt(i);
            String mime = extensionMap.getValueAt(i);
            mimeMap.putString(mime, ext);
        }
    }
}
