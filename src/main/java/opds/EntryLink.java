/*
 * A link's kind, address and title; defaults are NONE and empty strings.
 */
package opds;

public class EntryLink {
    public LinkType type;
    public String url;
    public String title;

    public EntryLink() {
        this.type = LinkType.NONE;
        this.url = "";
        this.title = "";
    }
}
