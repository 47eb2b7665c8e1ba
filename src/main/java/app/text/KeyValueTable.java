/*
 * Keeps DictEntry items in a list that is searched by binary search on getText(), loads them from
 * a KeyValueStore read from a file or an asset path, and writes them back through a fresh store.
 * fromBundle decodes each stored value into an entry and fills in its decoded text and display
 * text, while saveToFile encodes masked copies. Lookups assume the list is ordered by getText(),
 * and putValue keeps that order by inserting each new key where insertionIndexOf points. The
 * changed flag is cleared by clear and raised whenever a loaded or scanned entry is enabled.
 */
package app.text;

import android.content.Context;

import app.catalog.SafFileUtils;
import app.prefs.KeyValueStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorted list of DictEntry items backed by an encoded KeyValueStore.
 * Handles searching, insertion, and conversion back to/from KeyValueStore.
 */
public class KeyValueTable {
    /**
     * Raw list of DictEntry objects. getEntries hands out this same list, so callers that add to
     * it directly can break the ordering that the binary searches rely on.
     */
    protected final List entries = new ArrayList();
    /**
     * Starts true, is reset to false by clear, and is set back to true only by fromBundle or
     * mergeFrom when an enabled entry is seen. Puts, removes and setValue leave it unchanged.
     */
    public boolean changed = true;

    /**
     * Returns the index of an equal key, the index of the first entry that sorts after key, or -1
     * when the list is empty or key sorts after every entry. With texts ["b","d"], key "c"
     * compares against "b" and then "d" and returns 1, key "a" returns 0, and key "e" reaches mid
     * == last and returns -1.
     */
    private int findInsertPosition(List list, String key) {
        int size = list.size();
        if (size <= 0) {
            return -1;
        }
        int last = size - 1;
        int high = last;
        int low = 0;
        while (high >= low) {
            int mid = (low + high) / 2;
            int cmp = ((DictEntry) list.get(mid)).getText().compareTo(key);
            if (cmp == 0) {
                return mid;
            }
            // Once the window is down to one or two slots, the code checks the neighbour of mid to
            // see whether key falls exactly between two entries, so it can return the slot where
            // key would be inserted.
            if (high - low <= 1) {
                if (cmp < 0) {
                    if (mid == last) {
                        return -1;
                    }
                    if (key.compareTo(((DictEntry) list.get(mid + 1)).getText()) < 0) {
                        return mid + 1;
                    }
                } else {
                    if (mid == 0) {
                        return mid;
                    }
                    if (((DictEntry) list.get(mid - 1)).getText().compareTo(key) < 0) {
                        return mid;
                    }
                }
            }
            if (cmp < 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return -1;
    }

    /**
     * A plain binary search on the DictEntry text. A null list, a null key or an empty key all
     * give -1, and so does a key that is absent.
     */
    private int findKeyIndex(List list, String key) {
        if (list == null) {
            return -1;
        }
        if (key == null || key.isEmpty()) {
            return -1;
        }
        int high = list.size() - 1;
        int low = 0;
        while (low <= high) {
            int mid = (low + high) / 2;
            int cmp = key.compareTo(((DictEntry) list.get(mid)).getText());
            if (cmp == 0) {
                return mid;
            }
            if (cmp < 0) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return -1;
    }

    /**
     * Does not copy entries from other. It only scans other's entries and raises changed if any of
     * them is enabled, then reports whether this table has any entries. Any exception yields
     * false.
     */
    public boolean mergeFrom(KeyValueTable other) {
        try {
            for (int i = 0; i < other.size(); i++) {
                if (other.getEntryAt(i).enabled) {
                    this.changed = true;
                }
            }
            return !entries.isEmpty();
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Replaces the whole contents with decoded entries from store, kept in the order the store
     * iterates. Returns true only if at least one entry was loaded. On any exception the table is
     * emptied and false is returned, so a partial load never remains.
     */
    public boolean fromBundle(KeyValueStore store) {
        try {
            clear();
            for (int i = 0; i < store.size(); i++) {
                // The first flag of the raw value is the same flag that putValue stores as
                // entry.enabled, so changed ends up true only when some loaded entry is enabled.
                if (DictEntry.readFirstFlag(store.getValueAt(i))) {
                    this.changed = true;
                }
                DictEntry entry = DictEntry.decode(store.keyAt(i), store.getValueAt(i));
                entry.text = entry.getDecodedText();
                entry.displayText = entry.getDecodedDisplayText();
                entries.add(entry);
            }
            return !entries.isEmpty();
        } catch (Exception unused) {
            clear();
            return false;
        }
    }

    public void clear() {
        this.changed = false;
        entries.clear();
    }

    /**
     * Shares the DictEntry objects with other rather than copying them. Calling mergeFrom(this)
     * afterwards recomputes changed from the copied entries. A null other leaves this table
     * untouched.
     */
    public void copyFrom(KeyValueTable other) {
        if (other == null) {
            return;
        }
        clear();
        entries.addAll(other.entries);
        mergeFrom(this);
    }

    /**
     * Any index outside 0..size()-1 yields null, including the -1 from a failed indexOfKey. That
     * is why getEntryByKey returns null for a missing key.
     */
    public DictEntry getEntryAt(int index) {
        try {
            if (index >= 0 && index < size()) {
                return (DictEntry) entries.get(index);
            }
        } catch (Exception unused) {
        }
        return null;
    }

    public DictEntry getEntryByKey(String key) {
        return getEntryAt(indexOfKey(key));
    }

    public List getEntries() {
        return this.entries;
    }

    public int insertionIndexOf(String key) {
        return findInsertPosition(getEntries(), key);
    }

    /**
     * Returns the entry's text field, which is its key side, not displayText. An out-of-range
     * index gives "".
     */
    public String getValueAt(int index) {
        DictEntry entry = getEntryAt(index);
        if (entry != null) {
            return entry.text;
        }
        return "";
    }

    /**
     * Returns "" both for a missing key and for an entry that is disabled, so callers cannot tell
     * the two cases apart.
     */
    public String getValue(String key) {
        DictEntry entry = getEntryByKey(key);
        if (entry == null) {
            return "";
        }
        if (entry.enabled) {
            return entry.displayText;
        }
        return "";
    }

    public int indexOfKey(String key) {
        return findKeyIndex(getEntries(), key);
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    /**
     * Clears first, so any failure, whether from reading or from fromBundle, leaves the table
     * empty and returns false.
     */
    public boolean loadFromFile(Context context, String fileName) {
        try {
            clear();
            return fromBundle(SafFileUtils.readPropertiesFiltered(context, fileName, true));
        } catch (Exception unused) {
            clear();
            return false;
        }
    }

    public boolean loadFromAssetFile(Context context, String assetName) {
        try {
            clear();
            return fromBundle(SafFileUtils.readPropertiesFromPath(context, assetName, true));
        } catch (Exception unused) {
            clear();
            return false;
        }
    }

    /**
     * Ignores out-of-range indexes, so removeKey on a missing key (index -1) does nothing.
     */
    public void removeAt(int index) {
        try {
            if (index >= 0 && index < size()) {
                entries.remove(index);
            }
        } catch (Exception unused) {
        }
    }

    public void removeKey(String key) {
        removeAt(indexOfKey(key));
    }

    /**
     * Encodes copies so the in-memory entries keep their decoded key and value. A failure returns
     * false and leaves the table as it was.
     */
    public boolean saveToFile(Context context, String fileName) {
        try {
            KeyValueStore store = new KeyValueStore();
            for (DictEntry entry : (List<DictEntry>) this.entries) {
                DictEntry entryCopy = new DictEntry(entry);
                // The store key is the copy's getText() read after text has been replaced by its
                // masked form.
                entryCopy.text = entryCopy.getMaskedText();
                entryCopy.displayText = entryCopy.getMaskedDisplayText();
                store.putString(entryCopy.getText(), entryCopy.getEncoded());
            }
            SafFileUtils.writeProperties(context, fileName, store);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Sends the entry through putValue in encoded form, so a new key is decoded again from that
     * encoding and an existing key takes only its flags and display text.
     */
    public void putEntry(DictEntry entry) {
        if (entry == null || entry.text.isEmpty()) {
            return;
        }
        try {
            putValue(entry.text, entry.getEncoded());
        } catch (Exception unused) {
        }
    }

    /**
     * For a new key, decodes value into an entry, inserts it in sorted position and returns that
     * position. For an existing key, updates the enabled flag, the second flag and displayText
     * from value in place and returns its index, leaving text alone. A null or empty key, a null
     * decode or any exception gives -1.
     */
    public int putValue(String key, String value) {
        try {
            if (key != null) {
                if (!key.isEmpty()) {
                    int index = indexOfKey(key);
                    if (index < 0) {
                        DictEntry entry = DictEntry.decode(key, value);
                        if (entry == null) {
                            return -1;
                        }
                        int position = insertionIndexOf(key);
                        // A negative insertion index means key sorts after every entry or the list
                        // is empty, so appending keeps the order.
                        if (position < 0) {
                            position = entries.size();
                            entries.add(entry);
                        } else {
                            entries.add(position, entry);
                        }
                        return position;
                    }
                    DictEntry entry = getEntryAt(index);
                    if (entry == null) {
                        return -1;
                    }
                    entry.enabled = DictEntry.readFirstFlag(value);
                    entry.flag = DictEntry.readSecondFlag(value);
                    entry.displayText = DictEntry.getSuffix(value);
                    entries.set(index, entry);
                    return index;
                }
            }
        } catch (Exception unused) {
        }
        return -1;
    }

    /**
     * An unknown key goes through putEntry, which encodes and decodes value. A known key has its
     * displayText set to the raw value while its flags stay as they were.
     */
    public void setValue(String key, String value) {
        try {
            int index = indexOfKey(key);
            if (index < 0) {
                putEntry(new DictEntry(key, value));
                return;
            }
            DictEntry entry = getEntryAt(index);
            if (entry != null) {
                entry.displayText = value;
                entries.set(index, entry);
            }
        } catch (Exception unused) {
        }
    }

    public int size() {
        return this.entries.size();
    }

}
