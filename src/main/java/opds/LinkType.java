/*
 * Kinds of link on a feed entry. fromName returns the constant whose name matches the text
 * exactly, case included, and NONE for null, empty or unmatched text.
 */
package opds;

public enum LinkType {
    NONE,
    LINK,
    LINK_UP,
    LINK_FIRST,
    LINK_LAST,
    LINK_PREV,
    LINK_NEXT,
    MENU_SELF,
    MENU_SEARCH,
    MENU_START,
    DOWN,
    IMAGE,
    IMAGE_THUMB;
    public static LinkType fromName(String text) {
        if (text == null || text.isEmpty()) return NONE;
        for (LinkType v : values()) {
            if (text.equals(v.label())) return v;
        }
        return NONE;
    }
    public String label() {
        return name();
    }
}
