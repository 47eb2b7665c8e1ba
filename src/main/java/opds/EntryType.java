/*
 * Kinds of feed entry. fromName needs the exact constant name and returns NONE for null, empty or
 * unknown text.
 */
package opds;

public enum EntryType {
    NONE,
    ROOT,
    SEARCH,
    AUTHOR,
    ENTRY;
    public static EntryType fromName(String text) {
        if (text == null || text.isEmpty()) return NONE;
        for (EntryType v : values()) {
            if (text.equals(v.label())) return v;
        }
        return NONE;
    }
    public String label() {
        return name();
    }
}
