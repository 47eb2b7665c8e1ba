/*
 * Holds INI-style settings in an in-memory key-value store and can mirror each write into
 * SharedPreferences. loadFromFile reads and decodes a file, and parseText and parseLines fill the
 * store; toString rebuilds INI text from the store, and saveToFile writes that text out. Ordinary
 * pairs are keyed "section.key". Sections whose name starts with '@' hold raw text under a single
 * "@name" key. Typed getters go through getString, which looks in memory first and then in prefs.
 * Prefs mirroring and fallback only work after setFileName and openPrefs; until then prefs is null
 * and both are skipped.
 */
package app.remote;

import android.content.Context;
import android.content.SharedPreferences;

import app.catalog.SafFileUtils;
import app.charset.TextDecoder;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsStore {
    private final KeyValueStore entries = new KeyValueStore();
    /**
     * Set true only by a successful loadFromFile; isLoaded also requires at least one entry.
     */
    public boolean loaded = false;
    /**
     * Names the prefs file in openPrefs and is the fallback target of saveToFile.
     */
    private String fileName = "";


    /**
     * Stays null until openPrefs succeeds; saveToPrefs and getPrefString check for that before
     * use.
     */
    private SharedPreferences prefs = null;


    /**
     * Chooses whether toString writes content sections as they are or passes them through
     * encodeText.
     */
    private boolean usesPlainValues() {
        return ViewUtils.isPlainTextEnabled();
    }

    /**
     * Clears entries first, so a null list leaves the store empty and returns false. Lines before
     * the first header are ignored. Any error, including OutOfMemoryError, returns false, and
     * whatever was stored before the error stays stored.
     */
    private boolean parseLines(List lines) {
        try {
            entries.clear();
            if (lines == null) {
                return false;
            }
            StringBuilder sbSectionContent = new StringBuilder();
            boolean sectionStart = false;
            String sectionName = "";
            for (int i = 0; i < lines.size(); i++) {
                String line = ((String) lines.get(i)).trim();
                if (!line.isEmpty()) {
                    if (line.startsWith("[")) {
                        // A new header ends the previous '@' section, so its collected text is
                        // decoded and stored before the state is reset.
                        if (sectionStart && !sectionName.isEmpty() && !sbSectionContent.toString().isEmpty()) {
                            String sRedirectIds = ViewUtils.decodeText(sbSectionContent.toString());
                            putEntry(sectionName, sRedirectIds);
                        }
                        // Every '[' and ']' is removed, not only the outer pair; for example "[
                        // view ]" becomes "view".
                        sectionName = line.replace("[", "");
                        String replace = sectionName.replace("]", "");
                        sectionName = replace.trim();
                        // sections whose name starts with '@' hold raw content instead of key=value pairs
                        sectionStart = sectionName.startsWith("@");
                        sbSectionContent = new StringBuilder();
                    } else if (!sectionName.isEmpty()) {
                        if (sectionStart) {
                            sbSectionContent.append(line).append("\n");
                        } else {
                            // 61 is the char code of '='. A value greater than 0 rejects lines
                            // that lack '=' or start with it. For example, "width=640" under
                            // [view] is stored as "view.width" = "640".
                            int eqIndex = line.indexOf(61);
                            if (eqIndex > 0) {
                                String key = ViewUtils.safeSubstring(line, 0, eqIndex);
                                int valueStart = eqIndex + 1;
                                String value = ViewUtils.safeSubstringFrom(line, valueStart);
                                // Pairs with an empty key or value are dropped here, although
                                // putString itself would store an empty value.
                                if (!key.isEmpty() && !value.isEmpty()) {
                                    putString(sectionName, key, value);
                                }
                            }
                        }
                    }
                }
            }
            // The last '@' section has no following header to flush it, so it is flushed here.
            // Both branches return true.
            String sContent = sbSectionContent.toString();
            if (sectionStart && !sectionName.isEmpty() && !sContent.isEmpty()) {
                String sRedirectIds2 = ViewUtils.decodeText(sContent);
                putEntry(sectionName, sRedirectIds2);
                return true;
            }
            return true;
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
    }

    /**
     * Trailing empty pieces from split are dropped, and any '\r' left on a line is removed by the
     * trim in parseLines.
     */
    private boolean parseText(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        String[] lines = text.split("\\n");
        List lineList = new ArrayList();
        Collections.addAll(lineList, lines);
        return parseLines(lineList);
    }

    @Override
    protected void finalize() {
    }

    public void attachContext(Context context) {
    }

    public void setSyncEnabled(boolean enable) {
    }


    /**
     * Call this before openPrefs, because the prefs file name is derived from this value.
     */
    public void setFileName(String str) {
        fileName = str;
    }

    public boolean putEntry(String key, String value) {
        key = key.trim();
        value = value.trim();
        if (key.isEmpty()) {
            return false;
        }
        if (!key.startsWith("@")) {
            key = "@" + key;
        }
        entries.putString(key, value);
        saveToPrefs(key, value);
        return true;
    }

    /**
     * Does nothing until openPrefs has run. apply() commits in the background, and errors are
     * swallowed, so callers get no sign of failure.
     */
    public void saveToPrefs(String key, String value) {
        if (prefs == null) {
            return;
        }
        try {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit == null) {
                return;
            }
            edit.putString(key, value);
            edit.apply();
        } catch (Exception unused) {
        }
    }

    public void putInMemory(String key, String value) {
        entries.putString(key, value);
    }

    /**
     * Merges the other store's entries into this one; prefs are not written.
     */
    public void copyFrom(SettingsStore other) {
        if (other == null) {
            return;
        }
        try {
            entries.putAll(other.entries);
        } catch (Exception unused) {
        }
    }

    public int getCount() {
        return entries.count();
    }

    /**
     * Returns true at once if prefs are already open, so repeated calls reuse the first instance.
     * The prefs name is the file-name part of fileName, lowercased.
     */
    public boolean openPrefs(Context context) {
        if (context == null) {
            return false;
        }
        if (prefs != null) {
            return true;
        }
        boolean opened = false;
        try {
            String name = ViewUtils.getFileName(getFileName());
            prefs = context.getSharedPreferences(name.toLowerCase(), Context.MODE_PRIVATE);
            if (prefs != null) {
                opened = true;
            }
        } catch (Exception unused) {
        }
        return opened;
    }

    /**
     * putBoolean stores "1" or "0". If filterDigits leaves the value unchanged, it is taken as
     * digits and anything but "0" is true, so "2" reads as true. Otherwise Boolean.parseBoolean
     * decides: "TRUE" gives true and "yes" gives false. The result is written back as "1" or "0",
     * which normalises the stored form.
     */
    public boolean getBoolean(String section, String key, boolean defValue) {
        String str = getString(section, key, "");
        if (str.isEmpty()) {
            return defValue;
        }
        String plain = ViewUtils.filterDigits(str);
        if (plain.equals(str)) {
            return !str.equals("0");
        }
        try {
            boolean value = Boolean.parseBoolean(str);
            putBoolean(section, key, value);
            return value;
        } catch (Exception unused) {
            return defValue;
        }
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * An empty or unparsable value gives defValue. getInt and getLong below follow the same rule.
     */
    public float getFloat(String section, String key, float defValue) {
        String str = getString(section, key, "");
        if (str.isEmpty()) {
            return defValue;
        }
        try {
            return Float.parseFloat(str);
        } catch (Exception unused) {
            return defValue;
        }
    }

    public int getInt(String section, String key, int defValue) {
        String str = getString(section, key, "");
        if (str.isEmpty()) {
            return defValue;
        }
        try {
            return Integer.parseInt(str);
        } catch (Exception unused) {
            return defValue;
        }
    }

    public long getLong(String section, String key, long defValue) {
        String str = getString(section, key, "");
        if (str.isEmpty()) {
            return defValue;
        }
        try {
            return Long.parseLong(str);
        } catch (Exception unused) {
            return defValue;
        }
    }

    /**
     * Returns the raw lines of a content section from memory only, without consulting prefs. The
     * '@' prefix is added when missing, and an empty section gives null.
     */
    public String[] getSectionLines(String section) {
        section = section.trim();
        if (section.isEmpty()) {
            return null;
        }
        if (!section.startsWith("@")) {
            section = "@" + section;
        }
        String content = entries.getString(section);
        content = content.trim();
        if (content.isEmpty()) {
            return null;
        }
        return content.split("\\n");
    }

    /**
     * An out-of-range index gives "" rather than throwing.
     */
    public String getKeyAt(int index) {
        try {
            if (index >= 0) {
                if (index < getCount()) {
                    return entries.keyAt(index);
                }
            }
            return "";
        } catch (Exception unused) {
            return "";
        }
    }

    /**
     * With prefs not open this returns "", not defaultValue; getString then falls back to its own
     * default. A stored empty string counts as absent.
     */
    public String getPrefString(String key, String defaultValue) {
        if (prefs == null) {
            return "";
        }
        try {
            String value = prefs.getString(key, defaultValue);
            return value == null ? defaultValue : (value.isEmpty() ? defaultValue : value);
        } catch (Exception unused) {
            return defaultValue;
        }
    }

    public String getValueAt(int index) {
        try {
            if (index >= 0) {
                if (index < getCount()) {
                    return entries.getValueAt(index);
                }
            }
            return "";
        } catch (Exception unused) {
            return "";
        }
    }

    public String getString(String section, String key, String defaultValue) {
        try {
            section = section.trim();
            key = key.trim();
            if (section.isEmpty() || key.isEmpty()) {
                return defaultValue;
            }
            section = section.startsWith("@") ? ViewUtils.safeSubstringFrom(section, 1) : section;
            key = section + "." + key;
            String value = entries.getString(key);
            if (value.isEmpty()) {
                value = getPrefString(key, defaultValue);
            }
            return !value.isEmpty() ? value : defaultValue;
        } catch (Exception unused) {
            return "";
        }
    }

    public boolean isLoaded() {
        return loaded && entries.count() > 0;
    }

    /**
     * True only when more than three entries are present.
     */
    public boolean isPopulated() {
        return entries.count() > 3;
    }

    /**
     * Exceptions raised while reading are swallowed and the builder is still checked, so text read
     * before a failure can still be parsed. An empty result returns before parseText runs, so
     * existing entries survive. The whole text is decoded here, and parseLines decodes '@' section
     * content a second time.
     */
    public boolean loadFromFile(Context context, String filename) {
        if (filename.isEmpty()) {
            return false;
        }
        try {
            TextBuilder builder = new TextBuilder(65536);
            try {
                builder.setChunkSize(2097152);
                if (!TextDecoder.readFileInto(context, builder, filename)) {
                    return false;
                }
            } catch (Exception unused) {
            }
            String text = builder.asString();
            if (text == null || text.isEmpty()) {
                return false;
            }
            text = ViewUtils.decodeText(text);
            if (!parseText(text)) {
                return false;
            }
            loaded = true;
            return true;
        } catch (Exception unused2) {
            return false;
        }
    }

    /**
     * Returns false for an out-of-range index instead of throwing.
     */
    public boolean removeAt(int idx) {
        try {
            if (idx >= 0) {
                if (idx < getCount()) {
                    entries.removeAt(idx);
                    return true;
                }
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    @Override
    public String toString() {
        // Expects toLines() to give "key=value" strings. A header is written whenever the section
        // differs from the previous line's section, with a blank line before each header except
        // the first. For example, "view.width=640" followed by "view.h=480" becomes "[view]",
        // "width=640", "h=480".
        StringBuilder builder = new StringBuilder();
        try {
            String[] lines = entries.toLines();
            if (lines == null) {
                return "";
            }
            String prevSection = "";
            for (String str : lines) {
                if (!str.isEmpty()) {
                    boolean isContent = str.startsWith("@");
                    String sectionName;
                    String value;
                    String key;
                    if (isContent) {
                        // "@name=content" splits at the first '=', so the section header keeps its
                        // '@' and the content follows under it.
                        int eqIndex = str.indexOf('=');
                        if (eqIndex <= 0) {
                            continue;
                        }
                        sectionName = str.substring(0, eqIndex);
                        value = str.substring(eqIndex + 1);
                        key = "";
                    } else {
                        int dotIndex = str.indexOf('.');
                        if (dotIndex <= 0) {
                            continue;
                        }
                        sectionName = str.substring(0, dotIndex);
                        // This index is relative to the text after the first '.'; 0 means an empty
                        // key, and that line is skipped.
                        int eqIndex = str.substring(dotIndex + 1).indexOf('=');
                        if (eqIndex <= 0) {
                            continue;
                        }
                        key = str.substring(dotIndex + 1).substring(0, eqIndex);
                        value = str.substring(dotIndex + 1).substring(eqIndex + 1).trim();
                        if (key.isEmpty()) {
                            continue;
                        }
                    }
                    if (!sectionName.isEmpty() && !value.isEmpty()) {
                        if (prevSection.isEmpty() || !prevSection.equals(sectionName)) {
                            if (!prevSection.isEmpty()) {
                                builder.append("\n");
                            }
                            isContent = sectionName.startsWith("@");
                            builder.append("[").append(sectionName).append("]").append("\n");
                            prevSection = sectionName;
                        }
                        if (isContent) {
                            if (usesPlainValues()) {
                                builder.append(value).append("\n");
                            } else {
                                String coded = ViewUtils.encodeText(value);
                                builder.append(coded).append("\n");
                            }
                        } else {
                            builder.append(key).append("=").append(value).append("\n");
                        }
                    }
                }
            }
            return builder.toString();
        } catch (OutOfMemoryError | Exception unused) {
            return "";
        }
    }

    /**
     * An empty filename falls back to fileName. The file-name part is lowercased, in the same way
     * openPrefs lowercases the prefs name. The text comes from toString, and getBytes() uses the
     * platform default charset. A null stream or a failed write returns false.
     */
    public boolean saveToFile(Context context, String filename) {
        if (filename.isEmpty()) {
            filename = fileName;
        }
        if (filename.isEmpty()) {
            return false;
        }
        String dir = ViewUtils.getParentPath(filename);
        String name = ViewUtils.getFileName(filename).toLowerCase();
        String path = ViewUtils.combinePath(dir, name);
        String content = toString();
        try {
            OutputStream fd = SafFileUtils.openOutputStream2(context, path);
            try {
                OutputStream bos = new BufferedOutputStream(fd);
                if (fd == null) {
                    return false;
                }
                try {
                    if (!SafFileUtils.writeBytes(context, bos, content.getBytes())) {
                        return false;
                    }
                    return true;
                } finally {
                    // The buffered wrapper is closed first and the raw stream second, on success
                    // and on failure alike.
                    bos.close();
                }
            } finally {
                if (fd != null) {
                    fd.close();
                }
            }
        } catch (Exception unused) {
            return false;
        }
    }

    public void putFloat(String section, String key, float value) {
        putString(section, key, String.valueOf(value));
    }

    public void putInt(String section, String key, int value) {
        putString(section, key, String.valueOf(value));
    }

    public void putLong(String section, String key, long value) {
        putString(section, key, String.valueOf(value));
    }

    /**
     * Written as "1" or "0" so that getBoolean takes its digit branch when reading back.
     */
    public void putBoolean(String section, String key, boolean value) {
        putString(section, key, value ? "1" : "0");
    }

    /**
     * A leading '@' is removed from the section, and the value is stored as "section.key", both in
     * memory and in prefs. An empty section or key returns false. An empty value is still stored,
     * which getString then treats as missing.
     */
    public boolean putString(String section, String key, String value) {
        try {
            section = section.trim();
            key = key.trim();
            value = value.trim();
            if (!section.isEmpty()) {
                if (key.isEmpty()) {
                    return false;
                }
                section = section.startsWith("@") ? ViewUtils.safeSubstringFrom(section, 1) : section;
                key = section + "." + key;
                entries.putString(key, value);
                saveToPrefs(key, value);
                return true;
            }
            return false;
        } catch (Exception unused) {
            return true;
        }
    }
}
