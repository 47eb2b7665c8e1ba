/*
 * Holds string settings as sorted TextBuilder keys with matching values. It adds, replaces and
 * removes entries through binary search, and writes them either as key=value lines to a file or as
 * one string joined by single-byte delimiters. putValue is the write path: it trims the key, turns
 * an empty value into a removal, drops index 0 when the size cap is reached, and then either fills
 * the existing slot or inserts at the sorted position. Nothing here takes a lock.
 */
package app.prefs;

import android.content.Context;

import app.catalog.SafFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps keys and values as two parallel lists of TextBuilder: index i of one always pairs with
 * index i of the other, and keys stay sorted so lookups can use binary search.
 */
public class KeyValueStore2 {
    private final List keys = new ArrayList<>();
    private final List values = new ArrayList<>();

    /**
     * Cap on the entry count, checked by putValue; zero or less means no cap.
     */
    private int maxSize = 0;
    /**
     * When false, putValue treats a null or empty value as a request to remove the key.
     */
    private boolean keepEmptyValues = false;

    /**
     * Fallback target for saveToFile2 when it is given an empty file name.
     */
    private String filePath;

    /**
     * Delimiters used by toString; each is written as a single control character.
     */
    private final byte entrySeparator = (byte) 1;
    private final byte keyValueSeparator = (byte) 2;

    /**
     * TextBuilder.indexOfRest serves as a three-way comparison here: zero means equal, and its
     * sign gives the order of key against the middle element. Returns the match index, or -1 when
     * the key is absent, the list is null, or the key is null or empty.
     */
    private int binarySearch(List list, TextBuilder key) {
        if (list == null) {
            return -1;
        }

        if (key == null) {
            return -1;
        }

        if (key.size() <= 0) {
            return -1;
        }

        int left = 0;
        int right = list.size() - 1;

        while (left <= right) {
            int mid = (left + right) / 2;

            int cmp = key.indexOfRest(0, ((TextBuilder) list.get(mid)).chars, ((TextBuilder) list.get(mid)).size(), false);

            if (cmp == 0) {
                return mid;
            } else if (cmp > 0) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }

        return -1;
    }

    // Returns the position at which the key keeps the list sorted, or -1 to append it.
    private int binarySearchInsert(List list, TextBuilder key) {
        int n = list.size();
        if (n <= 0) {
            return -1;
        }

        int last = n - 1;
        int left = 0;
        int right = last;

        while (left <= right) {
            int mid = (left + right) / 2;

            // The comparison runs from list element to key, the reverse of binarySearch, so cmp <
            // 0 means the middle entry sorts before key.
            int cmp = ((TextBuilder) list.get(mid)).indexOfRest(0, key.chars, key.size(), false);
            if (cmp == 0) {
                return mid;
            }

            // Once the window holds two entries or fewer, the neighbours of mid are checked to
            // find the exact gap. Example: list [b, d] and key c: b sorts below c and c below d,
            // so 1 is returned. Key a returns 0 at mid 0. Key e moves on to mid 1, which is last,
            // so -1 means append.
            if (right - left <= 1) {
                if (cmp < 0) {
                    if (mid == last) {
                        return -1;
                    }
                    if (key.indexOfRest(0, ((TextBuilder) list.get(mid + 1)).chars, ((TextBuilder) list.get(mid + 1)).size(), false) < 0) {
                        return mid + 1;
                    }
                } else {
                    if (mid == 0) {
                        return mid;
                    }
                    if (((TextBuilder) list.get(mid - 1)).indexOfRest(0, key.chars, key.size(), false) < 0) {
                        return mid;
                    }
                }
            }

            if (cmp < 0) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }
        // The caller treats -1 as append.
        return -1;
    }

    private int insertionIndex(TextBuilder key) {
        return binarySearchInsert(getKeys2(), key);
    }

    public void clear() {
        keys.clear();
        values.clear();
    }

    public int entryCount() {
        return size2();
    }

    public int getMaxSize() {
        return maxSize;
    }

    @Override
    protected void finalize() {
        clear();
    }

    /**
     * Returns the live list, not a copy; adding or reordering through it breaks the sorted order
     * and the pairing with values.
     */
    public List getKeys2() {
        return keys;
    }

    /**
     * Returns "" when the key is missing, its value is empty, or the lookup throws.
     */
    public String getStringValue(String key) {
        String result = "";

        try {
            String s = "";
            int idx = indexOfKey(key);
            if (idx >= 0) {
                s = ((TextBuilder) values.get(idx)).toString();
            }

            if ((s == null) || (s.isEmpty())) {
                return result;
            } else {
                return s;
            }
        } catch (Exception exception) {
            return result;
        }
    }

    public int indexOfEntry(TextBuilder key) {
        return binarySearch(getKeys2(), key);
    }

    /**
     * Wraps the string in a TextBuilder so the lookup uses the same comparison as insertion.
     */
    public int indexOfKey(String key) {
        return indexOfEntry(new TextBuilder(key));
    }


    /**
     * Out-of-range indexes are ignored; removing at the same index from both lists keeps keys and
     * values paired.
     */
    public void removeAt2(int index) {
        try {
            if ((index >= 0) && (index < keys.size())) {
                keys.remove(index);
                values.remove(index);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Null or empty keys are ignored before any lookup; an unknown key leaves the store unchanged.
     */
    public void removeKey(String key) {
        try {
            if ((key == null) || key.isEmpty()) {
                return;
            }

            int i = indexOfKey(key);
            if (i >= 0) {
                keys.remove(i);
                values.remove(i);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Returns false when file creation or writing throws.
     */
    public boolean saveToFile2(Context context, String fileName) {
        String s = fileName;

        if (s.isEmpty()) {
            s = this.filePath;
        }

        try {
            StringBuilder sb = new StringBuilder();

            // With no entries, the file is created only if missing, an existing file keeps its
            // contents, and nothing is written through SafFileUtils.
            if (keys.isEmpty()) {
                File file = new File(s);
                if (!file.exists()) {
                    file.createNewFile();
                }
                return true;
            }

            // Each entry becomes one key=value line ending in a newline, in sorted key order.
            for (int i = 0; i < keys.size(); i++) {
                sb.append(((TextBuilder) keys.get(i)).chars, 0, ((TextBuilder) keys.get(i)).size());
                sb.append("=");
                sb.append(((TextBuilder) values.get(i)).chars, 0, ((TextBuilder) values.get(i)).size());
                sb.append("\n");
            }

            SafFileUtils.ensureExists(context, s);
            return SafFileUtils.writeTextWriter(context, s,
                    sb.toString());
        } catch (Exception exception) {
            return false;
        }

    }

    public KeyValueStore2 put(String key, String value) {
        return putValue(key, value, false);
    }

    public KeyValueStore2 putValue(String key, String value, boolean keepSpace) {
        try {
            // The key is always trimmed, so " a " and "a" address the same entry.
            key = key.trim();

            // The value is trimmed only when keepSpace is true; put passes false and keeps the
            // value as given.
            if (keepSpace && (value != null) && !value.isEmpty()) {
                value = value.trim();
            }

            if (keepEmptyValues || ((value != null) && !value.isEmpty())) {
                // The cap removes index 0, the lowest key in sorted order, before the lookup, even
                // when key already exists. Example: maxSize 2 and keys [a, c]; putting b drops a
                // and then inserts b, giving [b, c].
                if ((getMaxSize() > 0) && (entryCount() >= getMaxSize())) {
                    removeAt2(0);
                }

                TextBuilder x = new TextBuilder(key);
                TextBuilder y = new TextBuilder(value);

                // An existing key gets both its TextBuilder and its value replaced; otherwise the
                // pair goes in at the sorted insertion point, or at the end when that returns -1.
                int i = indexOfEntry(x);
                if (i >= 0) {
                    keys.set(i, x);
                    values.set(i, y);
                } else {
                    int idx = insertionIndex(x);
                    if (idx < 0) {
                        keys.add(x);
                        values.add(y);
                    } else {
                        keys.add(idx, x);
                        values.add(idx, y);
                    }
                }
            } else {
                // Reached when keepEmptyValues is false and the value is null or empty: the key is
                // deleted.
                removeKey(key);
            }
        } catch (Exception exception) {
        }

        // Returns this for chaining, including after a swallowed exception.
        return this;
    }

    public int size2() {
        return keys.size();
    }

    /**
     * Every entry, the last included, ends with entryDelimiter, so two entries give key1, kv,
     * value1, e, key2, kv, value2, e. Returns "" if anything throws.
     */
    public String serialize(byte entryDelimiter, byte keyValueDelimiter) {
        try {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < keys.size(); i++) {
                sb.append(((TextBuilder) keys.get(i)).chars, 0, ((TextBuilder) keys.get(i)).size());
                // Each delimiter is cast to char so it is written as a control character, not as
                // its decimal digits.
                sb.append((char) keyValueDelimiter);
                sb.append(((TextBuilder) values.get(i)).chars, 0, ((TextBuilder) values.get(i)).size());
                sb.append((char) entryDelimiter);
            }

            return sb.toString();
        } catch (Exception exception) {
            return "";
        }
    }

    @Override
    public String toString() {
        // Uses the fixed separator bytes, so this output differs from the key=value lines of
        // saveToFile2.
        return serialize(entrySeparator, keyValueSeparator);
    }

    public KeyValueStore2 putEntry(String key, String value) {
        return put(key, value);
    }
}
